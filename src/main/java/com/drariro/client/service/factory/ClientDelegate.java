/*
 * Receives connection, playback-state, track-skip and volume events; Client hands it to each
 * IClient through setDelegate and forwards setStartPlay straight to it.
 */
package com.drariro.client.service.factory;

/**
 * A callback for firing events caused by client.
 * */
public interface ClientDelegate {
    void onConnected();
    void onConnectedFailed();
    void onDisconnected();

    void onLoading();
    void onPlaying();
    void onPaused();
    void onStopped();

    void onNextAudio(boolean isUser);
    void onPrevAudio(boolean isUser);

    void onVolume(int volume);

    void setStartPlay(boolean isStartPlay);
}
