package com.drariro.api.v1.aidl;

// Outcome of asking a TV to open its Miracast sink (BonjourAdmin.connect).
interface IMcsOpenMiracastListener {
    void onResult(boolean success, int errorCode);
}
