package com.hpplay.sdk.source;

import com.hpplay.sdk.source.browse.api.AdInfo;

interface InteractiveCallback {
    void onAdLoaded(in AdInfo adInfo);
}
