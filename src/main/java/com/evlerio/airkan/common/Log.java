/*
 * Wraps android.util.Log so that each call is passed on only when the static level is at least the
 * call's own level: errors need 1, warnings 2, info 3, debug 4 and verbose 5. The level is shared
 * by the whole process and starts at 2, so only e and w reach the system log until setLevel raises
 * it.
 */
package com.evlerio.airkan.common;

public final class Log {
    public static final int DEBUG = 4;
    public static final int ERROR = 1;
    public static final int INFO = 3;
    public static final int VERBOSE = 5;
    public static final int WARNING = 2;
    private static boolean mIsRelease = true;
    /**
     * The default of 2 is WARNING: w and e pass, while i, d and v are dropped.
     */
    private static int mLogLevel = 2;

    public static void d(String tag, String msg)
    {
        if (mLogLevel >= 4)
            android.util.Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr)
    {
        if (mLogLevel >= 4)
            android.util.Log.d(tag, msg, tr);
    }

    public static void e(String tag, String msg)
    {
        if (mLogLevel >= 1)
            android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr)
    {
        if (mLogLevel >= 1)
            android.util.Log.e(tag, msg, tr);
    }

    public static int getLevel()
    {
        return mLogLevel;
    }

    public static void i(String tag, String msg)
    {
        if (mLogLevel >= 3)
            android.util.Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr)
    {
        if (mLogLevel >= 3)
            android.util.Log.i(tag, msg, tr);
    }

    public static boolean isRelease()
    {
        return mIsRelease;
    }

    /**
     * No range check. A level of 0 or below silences every method, and 5 or above lets every call
     * through.
     */
    public static void setLevel(int level)
    {
        mLogLevel = level;
    }

    public static void v(String tag, String msg)
    {
        if (mLogLevel >= 5)
            android.util.Log.v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr)
    {
        if (mLogLevel >= 5)
            android.util.Log.v(tag, msg, tr);
    }

    public static void w(String tag, String msg)
    {
        if (mLogLevel >= 2)
            android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr)
    {
        if (mLogLevel >= 2)
            android.util.Log.w(tag, msg, tr);
    }
}
