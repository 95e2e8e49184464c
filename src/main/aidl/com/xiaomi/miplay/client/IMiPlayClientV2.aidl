package com.xiaomi.miplay.client;

import com.xiaomi.miplay.client.IMiPlayClientCallback;
import com.xiaomi.miplay.client.MiPlayDevice;

// The MiPlay service's V2 binder (action ..._SERVICE_V2): clients are told apart by id, and it
// adds the device size and the photo calls.
interface IMiPlayClientV2 {
    void init(String id, int type, IMiPlayClientCallback callback);
    void unInit(String id);
    void startDiscovery(String id, int deviceType);
    void stopDiscovery(String id);
    boolean isDiscovering(String id);
    int requestService(String id, in MiPlayDevice device);
    int getDeviceInfo(int deviceInfoType);
    boolean isSupportPhoto();
    int startShow();
    int showPhoto(String mediaPath);
    int rotatePhoto(String mediaPath, boolean rotate, float degree);
    int zoomPhoto(String mediaPath, int zoomLength, int scaleState, int displayWidth, int displayHeight, int offsetX, int offsetY, float moveRatio);
    int startSlideshow(int mediaType, boolean vice);
    int stopSlideshow();
    int stopShow();
}
