package com.hpplay.sdk.source;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

interface LelinkServiceInfoListener {
    void onResult(int resultCode, in List<LelinkServiceInfo> serviceInfos);
}
