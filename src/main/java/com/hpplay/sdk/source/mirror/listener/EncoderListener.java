/*
 * Callbacks the mirror sender raises about its link: a slower or recovered link judged by frame
 * write times, and a session broken when a heartbeat gets no answer.
 */
package com.hpplay.sdk.source.mirror.listener;

/**
 * What the mirror sender tells the screen cast thread about the link to the receiver.
 */
public interface EncoderListener {

    /**
     * Frames go out slower than they come; level 1 and up, higher is worse.
     */
    void onBandwidthReduce(int level);

    void onBandwidthRise();

    void onBroken();

    void blockCodec();

    void unlockCodec();
}
