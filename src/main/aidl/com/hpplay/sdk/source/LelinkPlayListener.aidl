package com.hpplay.sdk.source;

// The binder side of api.ILelinkPlayerListener; onInfo(int, String) is onInfo2 here, since AIDL
// does not overload.
interface LelinkPlayListener {
    void onStart();
    void onLoading();
    void onPause();
    void onCompletion();
    void onStop();
    void onError(int what, int extra);
    void onInfo(int what, int extra);
    void onSeekComplete(int position);
    void onPositionUpdate(long duration, long position);
    void onVolumeChanged(float percent);
    void onInfo2(int what, String extra);
}
