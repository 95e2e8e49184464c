package com.drariro.api.v1.aidl;

interface IMcsDeviceListener {
    void onDeviceFound2(String key, String name, String type, String p2pMac, String wifiMac, String connectTime);
    void onDeviceLost(String key);
}
