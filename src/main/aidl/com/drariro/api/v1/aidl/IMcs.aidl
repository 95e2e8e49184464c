package com.drariro.api.v1.aidl;

import com.drariro.api.v1.aidl.IMcsDataSource;
import com.drariro.api.v1.aidl.IMcsDelegate;
import com.drariro.api.v1.aidl.IMcsDeviceListener;
import com.drariro.api.v1.aidl.IMcsMiracastConnectCallback;
import com.drariro.api.v1.aidl.IMcsOpenMiracastListener;
import com.drariro.api.v1.aidl.IMcsScanListCallback;

// Binder of the Mcs service, in the order of Mcs.McsImpl's methods.
interface IMcs {
    void setDeviceName(String deviceName);
    int setVolume(int which);
    int getVolume();
    int startPlayAudio(String url, String extraInfo, int newID, double speed);
    int startPlayVideo(String url, String extraInfo, int newID, double speed);
    int startSlideshow(int duration, boolean isShuffle);
    int stopSlideshow();
    int stopPlay();
    int setPlaybackProgress(int newONsec);
    int setPlaybackRate(int speed);
    int getPlaybackRate();
    int getPlaybackDuration();
    int getPlaybackProgress();
    int startShow();
    int stopShow();
    int show(String url);
    int startPlayVideoEx(String url, String poster_url, String desc, int newOnsec, double speed);
    int startPlayAudioEx(String url, String poster_url, String desc, int newOnsec, double speed);
    int connect(String ip, int port);
    int disconnect();
    int rotatePhoto(String poster_url, boolean right, float pitch);
    int zoomPhoto(String poster_url, int s_x, int s_y, int e_x, int e_y, int pitch_x, int pitch_y, float s);
    void setDelegate(IMcsDelegate delegate);
    void unsetDelegate(IMcsDelegate delegate);
    void setDataSource(IMcsDataSource dataSource);
    void unsetDataSource(IMcsDataSource datSource);
    void setDeviceListener(IMcsDeviceListener listener);
    void unsetDeviceListener(IMcsDeviceListener listener);
    void showScanList(IMcsScanListCallback deviceScanListCallback, int displayFlag);
    void dismissScanList();
    boolean startWifiDisplayScan();
    boolean stopWifiDisplayScan();
    void selectDevice(String deviceId, String ip, String extraInfo);
    int connectWifiDisplay(String ip, String p2pMac, String wifiMac, IMcsMiracastConnectCallback callback);
    int disconnectWifiDisplay();
    int startTvMiracast(String name, String ip, String p2pMac, String wifiMac, String miracastType, IMcsOpenMiracastListener listener);
}
