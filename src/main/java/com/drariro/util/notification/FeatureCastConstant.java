/*
 * Keeps one process-wide package name for the virtual cast app, held by a singleton that
 * getInstance creates lazily with double-checked locking on a volatile field. The value starts as
 * null, and the setter logs it and stores it as given, null included.
 */
package com.drariro.util.notification;

import android.util.Log;

import androidx.annotation.Nullable;

public class FeatureCastConstant {
    private static final String TAG = "ML::FeatureCastConstant";

    private static volatile FeatureCastConstant sInstance;

    public static FeatureCastConstant getInstance() {
        if (sInstance == null) {
            synchronized (FeatureCastConstant.class) {
                if (sInstance == null) {
                    sInstance = new FeatureCastConstant();
                }
            }
        }
        return sInstance;
    }

    private String mVirtualCastApp;

    private FeatureCastConstant() {
    }

    public String getVirtualCastApp() {
        return mVirtualCastApp;
    }

    public void setVirtualCastApp(@Nullable String pkg) {
        Log.i(TAG, "set virtual cast app: " + pkg);
        mVirtualCastApp = pkg;
    }
}
