/*
 * Operations a client exposes: the init and unInit lifecycle, device discovery and lookup,
 * connecting to a device, starting and stopping a show, and photo display, zoom, rotation and
 * slideshow. MiracastClient implements it by forwarding each call to a bound remote service.
 */
package com.xiaomi.miplay.client.sdk;

import com.xiaomi.miplay.client.MiPlayDevice;

import java.util.List;

public interface MiPlayClientInterface {

    int getDeviceInfo(int deviceInfoType);

    List<MiPlayDevice> getMiPlayDeviceList(int deviceType);

    boolean initAsync(MiPlayClientCallback miPlayClientCallback);

    boolean isDiscovering();

    boolean isSupportPhoto();

    int requestService(MiPlayDevice miPlayDevice);

    int rotatePhoto(String mediaPath, boolean rotate, float degree);

    int showPhoto(String mediaPath);

    void startDiscovery(int type);

    int startShow();

    int startSlideshow(int mediaType, boolean alInOne);

    void stopDiscovery();

    int stopShow();

    int stopSlideshow();

    void unInit();

    int zoomPhoto(String mediaPath, int zoomLength, int scaleState,
                  int displayWidth, int displayHeight, int offsetX, int offsetY, float moveRatio);
}
