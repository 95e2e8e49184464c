package com.drariro.util;

import com.drariro.ui.DrariRoApplication;

/**
 * The app's logger over android.util.Log. f marks the steps of a cast flow and is always written;
 * p writes its private part (addresses, device details) only in the log debug mode.
 */
public class Log {
    private static final String DEFAULT_TAG = "ML::DrariRo";

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void i(String msg) {
        android.util.Log.i(DEFAULT_TAG, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    public static void e(String msg) {
        android.util.Log.e(DEFAULT_TAG, msg);
    }

    public static void f(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void p(String tag, String publicMsg, String privateMsg) {
        android.util.Log.i(tag, DrariRoApplication.isLogDebugMode() ? publicMsg + privateMsg : publicMsg);
    }
}
