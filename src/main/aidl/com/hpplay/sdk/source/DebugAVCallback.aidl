package com.hpplay.sdk.source;

interface DebugAVCallback {
    void onAudioCallback(long pts, int a, int b, int c, in byte[] data);
    void onVideoCallback(long pts, int a, int b, int c, in byte[] data);
}
