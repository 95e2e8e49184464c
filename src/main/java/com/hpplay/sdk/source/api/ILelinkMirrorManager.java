package com.hpplay.sdk.source.api;

import android.content.Intent;

import com.hpplay.sdk.source.bean.MirrorInfoBean;
import com.hpplay.sdk.source.browse.data.BrowserInfo;

/**
 * The screen mirror of a player: what Player and its subclasses ask of it.
 */
public interface ILelinkMirrorManager {
    void enforceEncodeParams(int width, int height, int bitRate);

    void mirrorPause();

    void release();

    void restartEncoder();

    void setBitrateLevel(int level);

    void setMute(boolean mute);

    void setPlayerListener(ILelinkPlayerListener listener);

    void setResolutionLevel(int level);

    void startMirror(Intent data, BrowserInfo browserInfo, MirrorInfoBean info);

    void stopMirror();

    void updatePCMData(int sampleRate, int channel, int bits, byte[] data, int dataLen, int timestamp);
}
