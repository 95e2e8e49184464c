package com.hpplay.sdk.source;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

interface ParceResultCallback {
    void onParceResult(int resultCode, in LelinkServiceInfo serviceInfo);
}
