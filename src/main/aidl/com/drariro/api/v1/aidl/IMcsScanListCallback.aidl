package com.drariro.api.v1.aidl;

// Picker events, reported to the app that opened the picker.
interface IMcsScanListCallback {
    void onSelectDevice(String deviceId, String ip, String extraInfo);
    void onConnectSuccess(String key, String name);
    void onConnectFail(String key, String name);
}
