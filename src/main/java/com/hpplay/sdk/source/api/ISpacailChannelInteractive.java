/*
 * Controls a mirror audio encoder. The transport is chosen with setChannel or setServerInfo,
 * startTask and stopTask bracket its run, and mute, pause and resume act in between. The state
 * listener hears when the encoder starts and when it exits.
 */
package com.hpplay.sdk.source.api;

import java.io.OutputStream;

/**
 * A mirror audio encoder: it sends its packets by UDP to the server info, or over the channel
 * stream when one is set.
 */
public interface ISpacailChannelInteractive {

    void setChannel(OutputStream out);

    void setServerInfo(String host, int port);

    /**
     * PCM pushed by the app, for encoders that do not capture their own: len bytes of data from
     * offset.
     */
    void updatePCMData(int sampleRate, int channels, int sampleBits, byte[] data, int offset, int len);

    void setStateListener(AudioStateListener listener);

    void startTask();

    void stopTask();

    void audioMute(boolean mute);

    void audioPause();

    void audioResume();
}
