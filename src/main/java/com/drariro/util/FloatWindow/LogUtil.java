package com.drariro.util.FloatWindow;

import com.drariro.util.Log;

/**
 * Logging of the small window code under one tag.
 */
public class LogUtil {
    private static final String TAG = "ML::FloatWindow";

    private LogUtil() {
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
