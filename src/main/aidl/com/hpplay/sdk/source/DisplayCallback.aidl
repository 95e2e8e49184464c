package com.hpplay.sdk.source;

interface DisplayCallback {
    void onPaused();
    void onResumed();
    void onStopped();
}
