/*
 * Public entry point of the SDK: each call is forwarded unchanged to one MiracastClient built from
 * the given context, which binds the remote service and does the work. Call initAsync first and
 * wait for the callback's onInitSuccess before discovery or connection calls, because until a
 * service is bound those calls return -1, false or 0, or do nothing; unInit ends the binding.
 */
package com.xiaomi.miplay.client.sdk;

import android.content.Context;

import com.xiaomi.miplay.client.MiPlayDevice;

import java.util.List;

public class MiPlayClient {
    /**
     * 设备类型
     */
    public static final int DEVICE_TYPE_COMPUTER = 1;
    public static final int DEVICE_TYPE_PHONE = 2;
    public static final int DEVICE_TYPE_TV = 3;

    /**
     * 手机信息-宽度
     */
    public static final int DEVICE_INFO_WIDTH = 1;

    /**
     * 手机信息-高度
     */
    public static final int DEVICE_INFO_HEIGHT = 2;

    /**
     * Play and control type codes; MIRROR_PHOTO_CONTROL is the media type of a photo slideshow.
     */
    public static final int PLAY_TYPE_MIRROR = 1;
    public static final int PLAY_TYPE_MEDIA = 2;
    public static final int PAUSE_TYPE_CONTROL = 3;
    public static final int STOP_TYPE_CONTROL = 4;
    public static final int MIRROR_PHOTO_CONTROL = 5;
    /**
     * Created once in the constructor; it holds the bound service proxy, the app callback and the
     * discovered device list.
     */
    private MiracastClient mMiracastClient;

    public MiPlayClient(Context context) {
        mMiracastClient = new MiracastClient(context);
    }

    public static int getSDKVersion() {
        // Constant SDK version number; it does not come from the bound service.
        return 3;
    }

    public static boolean isSupportLebo() {
        return false;
    }

    /**
     * Pass DEVICE_INFO_WIDTH or DEVICE_INFO_HEIGHT; the answer is -1 unless the V2 service is
     * bound.
     */
    public int getDeviceInfo(int deviceInfoType) {
        return mMiracastClient.getDeviceInfo(deviceInfoType);
    }

    /**
     * deviceType is ignored by the delegate, which returns its own live list, updated on the main
     * thread and cleared by each startDiscovery that reaches the service.
     */
    public List<MiPlayDevice> getMiPlayDeviceList(int deviceType) {
        return mMiracastClient.getMiPlayDeviceList(deviceType);
    }

    /**
     * True only means a bind request was accepted; readiness arrives later through the callback.
     */
    public boolean initAsync(MiPlayClientCallback miPlayClientCallback) {
        return mMiracastClient.initAsync(miPlayClientCallback);
    }

    public boolean isDiscovering() {
        return mMiracastClient.isDiscovering();
    }

    public boolean isSupportPhoto() {
        return mMiracastClient.isSupportPhoto();
    }

    public int requestService(MiPlayDevice miPlayDevice) {
        return mMiracastClient.requestService(miPlayDevice);
    }

    public int rotatePhoto(String mediaPath, boolean rotate, float degree) {
        return mMiracastClient.rotatePhoto(mediaPath, rotate, degree);
    }

    public int showPhoto(String mediaPath) {
        return mMiracastClient.showPhoto(mediaPath);
    }

    public void startDiscovery(int deviceType) {
        mMiracastClient.startDiscovery(deviceType);
    }

    public int startShow() {
        return mMiracastClient.startShow();
    }

    public int startSlideshow(int mediaType, boolean alInOne) {
        return mMiracastClient.startSlideshow(mediaType, alInOne);
    }

    public void stopDiscovery() {
        mMiracastClient.stopDiscovery();
    }

    public int stopShow() {
        return mMiracastClient.stopShow();
    }

    public int stopSlideshow() {
        return mMiracastClient.stopSlideshow();
    }

    public void unInit() {
        mMiracastClient.unInit();
    }

    public int zoomPhoto(String mediaPath, int zoomLength, int scaleState,
                         int displayWidth, int displayHeight, int offsetX, int offsetY, float moveRatio) {
        return mMiracastClient.zoomPhoto(mediaPath, zoomLength, scaleState, displayWidth, displayHeight, offsetX, offsetY, moveRatio);
    }
}
