/*
 * Two callbacks marking when the mirror audio encoder starts and when it has exited.
 */
package com.hpplay.sdk.source.api;

/**
 * Start and end of the mirror audio encoder, which post and remove the SDK service's
 * notification.
 */
public interface AudioStateListener {
    void onStartEncoder();

    void onAudioEncoderExit();
}
