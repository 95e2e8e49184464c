/*
 * Keeps two string ids in a private SharedPreferences file behind a lazily created, process-wide
 * singleton. Reads return an empty string for a key that was never written. Writes use apply, so
 * later reads see them at once while the disk write happens asynchronously.
 */
package com.hpplay.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The device ids that DeviceUtil found once and keeps across runs.
 */
public class Preference {

    private static final String NAME = "common_device_ids";
    private static final String KEY_DEVICE_MAC = "device_mac";
    private static final String KEY_PERMISSION_DID = "permission_did";

    private static Preference sInstance;

    private final SharedPreferences mPrefs;

    private Preference(Context context) {
        // Holding the application context stops the singleton from keeping an activity alive.
        mPrefs = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Preference getInstance(Context context) {
        // Only the first caller's context is used; contexts passed on later calls are ignored.
        if (sInstance == null) {
            sInstance = new Preference(context);
        }
        return sInstance;
    }

    public String getDeviceMac() {
        return mPrefs.getString(KEY_DEVICE_MAC, "");
    }

    public void setDeviceMac(String mac) {
        mPrefs.edit().putString(KEY_DEVICE_MAC, mac).apply();
    }

    public String getPermissionDid() {
        return mPrefs.getString(KEY_PERMISSION_DID, "");
    }

    public void setPermissionDid(String did) {
        mPrefs.edit().putString(KEY_PERMISSION_DID, did).apply();
    }
}
