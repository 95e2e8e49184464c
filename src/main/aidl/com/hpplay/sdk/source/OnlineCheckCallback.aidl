package com.hpplay.sdk.source;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

// The devices of an online check (setOption 65539), with their online state brought up to date.
interface OnlineCheckCallback {
    void onResult(int state, in List<LelinkServiceInfo> serviceInfos);
}
