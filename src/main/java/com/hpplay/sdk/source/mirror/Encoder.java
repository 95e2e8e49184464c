/*
 * Lets the screen cast thread control its video encoder the same way on every API level.
 * LegacyEncoder polls the codec on its own thread and passes each call on to a callback-based
 * output, so lock, quit, heartbeat and release behave alike whichever implementation is in use.
 */
package com.hpplay.sdk.source.mirror;

/**
 * What the screen cast thread drives on its video encoder, whichever way the encoder gets the
 * codec's output.
 */
public interface Encoder {

    void start();

    void lockCodec();

    void unlockCodec();

    /**
     * Told once the encoder finished a quit or a resize.
     */
    void setWriteListener(WriteCompleteListener listener);

    /**
     * A resize follows: the write listener hears when the screen width changed.
     */
    void resizeQuit();

    /**
     * The encoder stops after its next write, which the write listener hears.
     */
    void encoderQuit();

    /**
     * Frames are dropped and only an empty header keeps the link alive.
     */
    void enableHardBeat();

    boolean isHardBeat();

    boolean isEnabled();

    void release();

    void sendHeartbeat();
}
