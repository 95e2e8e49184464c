/*
 * Receives presenter events: connect status codes with a reason, sorted device lists, change
 * signals, scanning state, and requests to enable Bluetooth and Wi-Fi.
 */
package com.drariro.device;

import com.drariro.client.service.type.DrariRoDevice;

import java.util.ArrayList;

public interface UpdateListener {
    void onUpdateConnectStatus(int type, String code);
    void onUpdateDeviceList(ArrayList<DrariRoDevice> deviceList);
    void onFoundUpdate();
    void onScanning();
    void onOpenBtAndWifi(OpenBtAndWifiCallback callback);
}
