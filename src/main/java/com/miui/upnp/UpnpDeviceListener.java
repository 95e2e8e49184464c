/*
 * Receives each UpnpDevice when it is found and again when it is lost.
 */
package com.miui.upnp;

public interface UpnpDeviceListener {

    void onDeviceFound(UpnpDevice device);

    void onDeviceLost(UpnpDevice device);
}
