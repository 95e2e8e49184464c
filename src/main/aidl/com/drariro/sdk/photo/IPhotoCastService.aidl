package com.drariro.sdk.photo;

import com.drariro.sdk.photo.IPhotoCastCallback;
import com.drariro.sdk.photo.IPhotoCastDataSource;

// Binder of PhotoCastService: photo casting over the running MiPlay mirror.
interface IPhotoCastService {
    int checkAccess();
    String getCastingDeviceName();
    int[] getCastingDeviceSize();
    int init(IPhotoCastCallback callback);
    int release(IPhotoCastCallback callback);
    int rotate(String url, float degrees);
    int setDataSource(IPhotoCastDataSource dataSource);
    int show(String url);
    int startSlide();
    int stop();
    int stopSlide();
    int zoom(String url, int left, int top, int right, int bottom, int width, int height, float scale);
}
