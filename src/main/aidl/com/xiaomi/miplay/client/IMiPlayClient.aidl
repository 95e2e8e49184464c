package com.xiaomi.miplay.client;

import com.xiaomi.miplay.client.IMiPlayClientCallback;
import com.xiaomi.miplay.client.MiPlayDevice;

// The MiPlay service's first binder (action com.xiaomi.miplay.action.MIPLAY_CLIENT_SERVICE).
interface IMiPlayClient {
    void init(int type, IMiPlayClientCallback callback);
    void unInit();
    void startDiscovery(int deviceType);
    void stopDiscovery();
    boolean isDiscovering();
    int requestService(in MiPlayDevice device);
}
