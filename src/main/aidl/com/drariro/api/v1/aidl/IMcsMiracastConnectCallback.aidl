package com.drariro.api.v1.aidl;

interface IMcsMiracastConnectCallback {
    void onConnecting(String mac);
    void onConnectSuccess(String p2pMac);
    void onConnectFail(String p2pMac);
}
