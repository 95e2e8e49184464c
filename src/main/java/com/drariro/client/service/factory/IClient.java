/*
 * Sets the contract that each protocol implementation built by IClientFactory fulfils, so Client
 * can forward calls without knowing whether DLNA or AirKan is in use. Most operations return an
 * int status. Client itself returns -4 when no implementation exists, and -2, -6 or -7 when
 * connect fails before reaching this interface.
 */
package com.drariro.client.service.factory;

/**
 * Define client's interface.
 * */
public interface IClient {
    /**
     * Client passes a UPnP device id with port 0 for DLNA receivers and a Bonjour IP and port for
     * AirKan ones, so ip is not always a network address.
     */
    public int connect(String ip, int port, int timeout);
    public int disconnect();

    public int getPlaybackDuration();
    public int getPlaybackProgress();
    public int getPlaybackRate();
    public int getVolume();

    public boolean isConnected();
    public boolean isConnected(String ip);

    public int rotatePhoto(
            String photoId,
            boolean smoothly,
            float rotateDegree);

    /**
     * Client calls these right after creation and before connect; setDeviceName is called only
     * when a name was set.
     */
    public void setDataSource(ClientDataSource dataSource);
    public void setDelegate(ClientDelegate delegate);
    public void setDeviceName(String name);

    public int setPlaybackProgress(int pos);
    public int setPlaybackRate(int rate);
    public int setVolume(int volume);

    public int show(String photoRemoteIp);
    public int startPlayAudio(
            String url,
            String type,
            int seekPos,
            double length);
    public int startPlayAudio(
            String url,
            String type,
            String imgUrl,
            int seekPos,
            double length);
    public int startPlayVideo(
            String url,
            String type,
            int seekPos,
            double length);
    public int startPlayVideo(
            String url,
            String type,
            String imgUrl,
            int seekPos,
            double length);
    public int startShow();
    public int startSlideshow(int interval, boolean smoothly);
    public int stopPlay();
    public int stopShow();
    public int stopSlideshow();

    public int zoomPhoto(
            String photoId,
            int startBitWidth,
            int startBitHeight,
            int bitWidth,
            int bitHeight,
            int leftPos,
            int topPos,
            float zoomDegree);
}
