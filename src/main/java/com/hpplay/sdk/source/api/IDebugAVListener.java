/*
 * Debug hooks that deliver each audio or video buffer with a timestamp; the audio callback also
 * carries its format and length.
 */
package com.hpplay.sdk.source.api;

/**
 * Raw mirror frames for debugging; the mirror encoders fill in the three ints.
 */
public interface IDebugAVListener {
    void onAudioCallback(long timestamp, int sampleRate, int channelCount, int length, byte[] data);

    void onVideoCallback(long timestamp, int arg1, int arg2, int arg3, byte[] data);
}
