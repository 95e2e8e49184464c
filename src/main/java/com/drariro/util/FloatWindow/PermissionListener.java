package com.drariro.util.FloatWindow;

/**
 * Answer of FloatActivity.request: whether the app may draw over other apps.
 */
public interface PermissionListener {
    void onSuccess();

    void onFail();
}
