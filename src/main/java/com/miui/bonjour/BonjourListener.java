/*
 * BonjourAdmin calls these outside its lock and reports a loss with the same object it reported
 * found.
 */
package com.miui.bonjour;

import com.miui.bonjour.serviceinfo.BonjourServiceInfo;

/**
 * Reports the state of a Bonjour admin and the services that its discoveries find or lose.
 */
public interface BonjourListener {

    void onStarted();

    void onStartFailed();

    void onStopped();

    void onServiceFound(BonjourServiceInfo serviceInfo);

    void onServiceLost(BonjourServiceInfo serviceInfo);
}
