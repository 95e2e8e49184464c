/*
 * Playback callbacks, with onInfo in two forms: one with an int extra and one with a string.
 * LelinkSourceSDK delivers the string form from the remote onInfo2.
 */
package com.hpplay.sdk.source.api;

/**
 * Playback and mirroring events of the SDK's player.
 */
public interface ILelinkPlayerListener {
    void onLoading();

    void onStart();

    void onPause();

    void onCompletion();

    void onStop();

    void onSeekComplete(int position);

    void onInfo(int what, int extra);

    void onInfo(int what, String extra);

    void onError(int what, int extra);

    void onVolumeChanged(float percent);

    void onPositionUpdate(long duration, long position);
}
