/*
 * Wraps android.util.Log behind two volatile switches that are read on every call. Every public
 * method funnels into print, which builds the text, decides whether to emit it, and returns "tag:
 * text" either way. The switches can be flipped from any thread, and volatile makes the change
 * visible to later calls on other threads. The two fields are still written one after the other,
 * so a concurrent call may briefly see one of them updated and the other not.
 */
package com.hpplay.common.utils;

import android.util.Log;

/**
 * The SDK's printer under LogBridge. Each call returns the line it made, which LogBridge hands on
 * to the log file and the app's log callback whether or not it was printed. The lower-case calls
 * print by the trace switches (info and up by default, every level after enableAllTrace); the
 * upper-case ones always print.
 */
public class LeLog {

    /**
     * Gates the info, warn and error levels of the lower-case calls.
     */
    private static volatile boolean sTrace = true;
    /**
     * Gates the verbose and debug levels of the lower-case calls. Only enableAllTrace sets it to
     * true.
     */
    private static volatile boolean sAllTrace = false;

    public static void enableTrace(boolean enable) {
        sTrace = enable;
        // Resetting this flag means enableTrace(true) after enableAllTrace narrows output back to
        // info and above.
        sAllTrace = false;
    }

    public static void enableAllTrace() {
        sTrace = true;
        sAllTrace = true;
    }

    public static String v(String tag, String msg) {
        return print(Log.VERBOSE, tag, msg, null, false);
    }

    public static String v(String tag, String msg, Throwable tr) {
        return print(Log.VERBOSE, tag, msg, tr, false);
    }

    public static String d(String tag, String msg) {
        return print(Log.DEBUG, tag, msg, null, false);
    }

    public static String d(String tag, String msg, Throwable tr) {
        return print(Log.DEBUG, tag, msg, tr, false);
    }

    public static String i(String tag, String msg) {
        return print(Log.INFO, tag, msg, null, false);
    }

    public static String i(String tag, String msg, Throwable tr) {
        return print(Log.INFO, tag, msg, tr, false);
    }

    public static String w(String tag, String msg) {
        return print(Log.WARN, tag, msg, null, false);
    }

    public static String w(String tag, String msg, Throwable tr) {
        return print(Log.WARN, tag, msg, tr, false);
    }

    public static String w(String tag, Throwable tr) {
        return print(Log.WARN, tag, null, tr, false);
    }

    public static String e(String tag, String msg) {
        return print(Log.ERROR, tag, msg, null, false);
    }

    public static String e(String tag, String msg, Throwable tr) {
        return print(Log.ERROR, tag, msg, tr, false);
    }

    public static String V(String tag, String msg) {
        return print(Log.VERBOSE, tag, msg, null, true);
    }

    public static String V(String tag, String msg, Throwable tr) {
        return print(Log.VERBOSE, tag, msg, tr, true);
    }

    public static String D(String tag, String msg) {
        return print(Log.DEBUG, tag, msg, null, true);
    }

    public static String D(String tag, String msg, Throwable tr) {
        return print(Log.DEBUG, tag, msg, tr, true);
    }

    public static String I(String tag, String msg) {
        return print(Log.INFO, tag, msg, null, true);
    }

    public static String I(String tag, String msg, Throwable tr) {
        return print(Log.INFO, tag, msg, tr, true);
    }

    public static String W(String tag, String msg) {
        return print(Log.WARN, tag, msg, null, true);
    }

    public static String W(String tag, String msg, Throwable tr) {
        return print(Log.WARN, tag, msg, tr, true);
    }

    public static String W(String tag, Throwable tr) {
        return print(Log.WARN, tag, null, tr, true);
    }

    public static String E(String tag, String msg) {
        return print(Log.ERROR, tag, msg, null, true);
    }

    public static String E(String tag, String msg, Throwable tr) {
        return print(Log.ERROR, tag, msg, tr, true);
    }

    private static String print(int level, String tag, String msg, Throwable tr, boolean always) {
        // A null message becomes an empty string, so a throwable alone fills the text.
        StringBuilder text = new StringBuilder(msg == null ? "" : msg);
        if (tr != null) {
            // The newline is added only when a message exists. For example, w(tag, tr) yields just
            // the stack trace.
            text.append(text.length() > 0 ? "\n" : "").append(Log.getStackTraceString(tr));
        }
        // Log levels run from VERBOSE 2 to ERROR 6, so level >= INFO selects sTrace for info, warn
        // and error, and sAllTrace for verbose and debug. Example: d() with the default switches
        // checks sAllTrace, which is false, so nothing is printed, but the line is still returned.
        if (always || (level >= Log.INFO ? sTrace : sAllTrace)) {
            Log.println(level, tag, text.toString());
        }
        // The line is returned whether or not it was printed, so callers can forward it elsewhere.
        return tag + ": " + text;
    }
}
