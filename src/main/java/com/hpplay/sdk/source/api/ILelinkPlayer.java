/*
 * The contract for pushing media to a receiver. Callers connect to receivers and query what each
 * one can play, pick media with setDataSource, then drive playback with start, pause, resume,
 * seekTo, stop and the volume calls. Listeners deliver connection, playback, ad and relevant-info
 * events, and release ends the player.
 */
package com.hpplay.sdk.source.api;

import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;

import java.util.List;

/**
 * The push side of the SDK: connect to receivers, hand them media and control its playback.
 */
public interface ILelinkPlayer {
    void addVolume();

    boolean canPlayLocalAudio(LelinkServiceInfo info);

    boolean canPlayLocalPhoto(LelinkServiceInfo info);

    boolean canPlayLocalVideo(LelinkServiceInfo info);

    boolean canPlayOnlieAudio(LelinkServiceInfo info);

    boolean canPlayOnliePhoto(LelinkServiceInfo info);

    boolean canPlayOnlieVideo(LelinkServiceInfo info);

    boolean canPlayScreen(LelinkServiceInfo info);

    void connect(LelinkServiceInfo info);

    boolean disConnect(LelinkServiceInfo info);

    List<LelinkServiceInfo> getConnectLelinkServiceInfos();

    void onAdClosed(AdInfo adInfo, int duration, int closeType);

    void onAdShow(AdInfo adInfo, int showTime);

    void pause();

    void release();

    void resume();

    void seekTo(int position);

    /**
     * An integer type followed by a varargs payload; no fixed shape is required by this signature.
     */
    void sendRelevantInfo(int type, Object... info);

    void setConnectListener(IConnectListener listener);

    void setDataSource(LelinkPlayerInfo info);

    void setInteractiveAdListener(InteractiveAdListener listener);

    /**
     * Takes an option code with varargs values, like setOption, but also returns a boolean to the
     * caller.
     */
    boolean setLelinkServiceInfoOption(int option, Object... info);

    void setOption(int option, Object... values);

    void setPlayerListener(ILelinkPlayerListener listener);

    void setRelevantInfoListener(IRelevantInfoListener listener);

    void setVolume(int volume);

    void start();

    void stop();

    void subVolume();
}
