package com.xiaomi.miplay.client;

import android.os.Bundle;
import com.xiaomi.miplay.client.IMiPlayConnection;
import com.xiaomi.miplay.client.MiPlayDevice;

// Events from the MiPlay service; the photo queries pull the next or previous photo back.
interface IMiPlayClientCallback {
    void onInitSuccess();
    void onDeviceFound(in MiPlayDevice device);
    void onDeviceUpdate(in MiPlayDevice device);
    void onDeviceLost(int reason);
    void onConnectSuccess(IMiPlayConnection connection, in Bundle bundle);
    void onConnectFail(int code);
    void onDisplaySuccess(IMiPlayConnection connection, in Bundle bundle);
    void onDisconnect();
    String getPrevPhoto(String path, boolean isPrev);
    String getNextPhoto(String path, boolean isPrev);
}
