/*
 * Wraps android.util.Log with a static level threshold: each e, w, i, d and v overload forwards to
 * the matching Android call only when the current level is at least that method's severity
 * constant. The level is process-wide static state, WARNING by default, and only setLevel changes
 * it.
 */
package com.drariro.airkan.protocol.duokanpacket.common;

/**
 * 按日志级别过滤的Log封装
 *
 */
public final class Log {
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int INFO = 3;
    public static final int DEBUG = 4;
    public static final int VERBOSE = 5;

    /**
     * Set to true here and changed by no method in this class, so isRelease returns true.
     */
    private static boolean mIsRelease = true;

    /**
     * The default WARNING (2) passes e and w and drops i, d and v.
     */
    private static int mLogLevel = WARNING;

    public static boolean isRelease() {
        return mIsRelease;
    }

    /**
     * No range check is done: setLevel(INFO) passes e, w and i and drops d and v, any value below
     * 1 silences every method, and 5 or more passes all.
     */
    public static void setLevel(int level) {
        Log.mLogLevel = level;
    }

    public static int getLevel() {
        return Log.mLogLevel;
    }

    public static void e(String tag, String msg) {
        if (mLogLevel >= ERROR) {
            android.util.Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (mLogLevel >= ERROR) {
            android.util.Log.e(tag, msg, tr);
        }
    }

    public static void w(String tag, String msg) {
        if (mLogLevel >= WARNING) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (mLogLevel >= WARNING) {
            android.util.Log.w(tag, msg, tr);
        }
    }

    public static void i(String tag, String msg) {
        if (mLogLevel >= INFO) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (mLogLevel >= INFO) {
            android.util.Log.i(tag, msg, tr);
        }
    }

    public static void d(String tag, String msg) {
        if (mLogLevel >= DEBUG) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (mLogLevel >= DEBUG) {
            android.util.Log.d(tag, msg, tr);
        }
    }

    public static void v(String tag, String msg) {
        if (mLogLevel >= VERBOSE) {
            android.util.Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (mLogLevel >= VERBOSE) {
            android.util.Log.v(tag, msg, tr);
        }
    }
}
