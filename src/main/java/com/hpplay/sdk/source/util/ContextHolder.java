/*
 * Keeps one application context for the whole process: init reduces whatever context it is given
 * to its application context, and any thread then reads it through the shared instance and the
 * volatile field.
 */
package com.hpplay.sdk.source.util;

import android.content.Context;

/**
 * The SDK service's context, for the parts that are not handed one.
 */
public class ContextHolder {

    private static final ContextHolder INSTANCE = new ContextHolder();

    private volatile Context mContext;

    public static ContextHolder getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * The application context; null before init.
     */
    public Context getContext() {
        return mContext;
    }
}
