/*
 * Callbacks through which an AirKanClient reports its link state, player state changes, start-play
 * results, requests for the next or previous item, volume and playback readings, and photo
 * requests and display results. Every method receives the reporting client, so one listener can
 * serve several clients.
 */
package com.drariro.airkan.protocol;

/**
 * Events an AirKanClient reports about its control link, playback and photo display.
 */
public interface AirKanClientListener {
    void didConnected(AirKanClient client);

    void didConnectedFailed(AirKanClient client);

    void didDisconnect(AirKanClient client);

    /**
     * The category tells whether the video player or the photo player changed state; the same
     * holds for onPaused, onStopped and onLoading.
     */
    void onPlaying(AirKanClient client, AirKanEventCategory category);

    void onPaused(AirKanClient client, AirKanEventCategory category);

    void onStopped(AirKanClient client, AirKanEventCategory category);

    void onLoading(AirKanClient client, AirKanEventCategory category);

    void didStartPlay(AirKanClient client);

    void didStartPlayFailed(AirKanClient client);

    void didRequestNextItem(AirKanClient client, boolean loop);

    void didRequestPrevItem(AirKanClient client, boolean loop);

    void didGetVolume(AirKanClient client, int volume);

    void didGetPlaybackProgress(AirKanClient client, int progress);

    void didGetPlaybackDuration(AirKanClient client, int duration);

    void didGetPlaybackRate(AirKanClient client, int rate);

    /**
     * The photo id is a short, the same type the two display results below carry.
     */
    void didRequestPhoto(AirKanClient client, short id);

    void didDisplayedPhoto(AirKanClient client, short id);

    void didDisplayedPhotoFailed(AirKanClient client, short id);
}
