/*
 * Callbacks that WifiStateReceiver fires, one for each Wi-Fi connection or enable state it
 * recognises.
 */
package com.drariro.client.service.wifi;

public interface WifiStateReceiverDelegate {
    void onWifiSuspended();
    void onWifiDisconnected();
    void onWifiConnected();
    void onWifiDisconnecting();
    void onWifiConnecting();
    void onWifiEnabled();
    void onWifiDisabled();
}
