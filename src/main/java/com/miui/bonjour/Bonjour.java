/*
 * Declares a service-discovery contract: start and stop, one listener, register or unregister
 * services, discovery by type, and stopping all discovery.
 */
package com.miui.bonjour;

import com.miui.bonjour.serviceinfo.BonjourServiceInfo;

public interface Bonjour {

    void start();

    void stop();

    void setListener(BonjourListener listener);

    void registerService(BonjourServiceInfo serviceInfo);

    void unregisterService(BonjourServiceInfo serviceInfo);

    void startDiscovery(String type);

    void stopAllDiscovery();
}
