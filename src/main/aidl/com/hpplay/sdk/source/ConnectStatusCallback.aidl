package com.hpplay.sdk.source;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

interface ConnectStatusCallback {
    void onConnect(in LelinkServiceInfo serviceInfo, int extra);
    void onDisconnect(in LelinkServiceInfo serviceInfo, int what, int extra);
}
