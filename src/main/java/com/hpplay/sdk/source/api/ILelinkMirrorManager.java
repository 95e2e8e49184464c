/*
 * The control surface of a mirror session. It starts with a capture consent and a receiver, then
 * adjusts encoder quality, audio and state, and ends with stop or release. enforceEncodeParams
 * takes raw values, while setBitrateLevel and setResolutionLevel take level codes.
 */
package com.hpplay.sdk.source.api;

import android.content.Intent;

import com.hpplay.sdk.source.bean.MirrorInfoBean;
import com.hpplay.sdk.source.browse.data.BrowserInfo;

/**
 * Screen mirroring of a player: what Player and its controls call on the mirror part.
 */
public interface ILelinkMirrorManager {

    /**
     * Sizes of 0 change only the bit rate, live.
     */
    void enforceEncodeParams(int bitRate, int width, int height);

    void mirrorPause();

    void release();

    /**
     * Restarts the encoder without ending the mirror session.
     */
    void restartEncoder();

    void setBitrateLevel(int level);

    void setMute(boolean mute);

    void setPlayerListener(ILelinkPlayerListener listener);

    void setResolutionLevel(int level);

    /**
     * data is the screen capture consent's result Intent.
     */
    void startMirror(Intent data, BrowserInfo browserInfo, MirrorInfoBean info);

    void stopMirror();

    /**
     * Feeds PCM supplied by the app as mirror audio: dataLen bytes of data, with the timestamp
     * given as an int.
     */
    void updatePCMData(int sampleRate, int channel, int bits, byte[] data, int dataLen, int timestamp);
}
