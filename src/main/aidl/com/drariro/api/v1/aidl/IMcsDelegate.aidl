package com.drariro.api.v1.aidl;

// Playback events of a client's cast, reported to the app that started it.
interface IMcsDelegate {
    void onConnected();
    void onConnectedFailed();
    void onDisconnected();
    void onLoading();
    void onPlaying();
    void onPaused();
    void onStopped();
    void onNextAudio(boolean preload);
    void onPrevAudio(boolean preload);
    void onVolume(int volume);
}
