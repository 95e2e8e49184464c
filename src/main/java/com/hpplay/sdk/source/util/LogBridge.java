/*
 * Routes every log call of the SDK through LeLog and then into one shared LogUploader. Each
 * logging method hands its tag, message and throwable to a LeLog method, takes the string that
 * method returns and passes it with a level number to uploader.onCastLog. The other methods
 * forward worker control, the upload query and the file upload to the same static uploader, so
 * they all act on one shared instance. The short-named methods at the end only delegate to the
 * level methods.
 */
package com.hpplay.sdk.source.util;

import android.content.Context;

import com.hpplay.common.log.UploadLogCallback;
import com.hpplay.common.utils.LeLog;
import com.hpplay.sdk.source.api.IUploadLogQueryListener;

/**
 * 打印log、保存log、上传log到服务器的静态方法<br>
 */
public class LogBridge {

    /**
     * Created when the class is initialized and shared by every caller; no method here replaces
     * it.
     */
    private static LogUploader uploader = new LogUploader();

    /**
     * Only calls the uploader's pauseWorker; nothing is written or flushed by this class itself.
     */
    public static void flushLogs() {
        uploader.pauseWorker();
    }

    /**
     * Both arguments are passed to the uploader unchanged.
     */
    public static void queryLogUpload(Context context, IUploadLogQueryListener listener) {
        uploader.queryUploadLog(context, listener);
    }

    /**
     * Of the identity arguments, only uploadid reaches the uploader, as its third argument; appId,
     * sdkVersion and uid are not read here, and null is passed in their places.
     */
    public static void uploadLogFiles(Context context, String uploadUrl,
                                      String appId, String sdkVersion, String uid, String uploadid,
                                      UploadLogCallback callback) {
        // LogUploader reads the app id, sdk version and uid from the session; the upload id is
        // its event id.
        uploader.uploadLogFile(context, uploadUrl, uploadid, null, null, null, callback);
    }

    /**
     * Every log method takes the same two steps: the LeLog call gets the arguments and returns a
     * string, and that string goes to the uploader with a level fixed per family: verbose 2, debug
     * 3, info 4, warning 5, error 6.
     */
    public static void logVerbose(String tag, String msg) {
        String copy = LeLog.v(tag, msg);
        uploader.onCastLog(2, copy);
    }

    public static void logVerbose(String tag, String msg, Throwable tr) {
        String copy = LeLog.v(tag, msg, tr);
        uploader.onCastLog(2, copy);
    }

    /**
     * Warning with only a throwable; it still uses level 5, like the other warning methods.
     */
    public static void logWarning(String tag, Throwable tr) {
        String copy = LeLog.w(tag, tr);
        uploader.onCastLog(5, copy);
    }

    public static void resetLogs() {
        // Starting the writer first stops the one that runs.
        uploader.startWorker();
    }

    /**
     * The Tagged variants call the upper-case LeLog methods (V, D, I, W, E) instead of the
     * lower-case ones; their level numbers are the same as the plain ones.
     */
    public static void logVerboseTagged(String tag, String msg) {
        String copy = LeLog.V(tag, msg);
        uploader.onCastLog(2, copy);
    }

    public static void logVerboseTagged(String tag, String msg, Throwable tr) {
        String copy = LeLog.V(tag, msg, tr);
        uploader.onCastLog(2, copy);
    }

    public static void logWarningTagged(String tag, Throwable tr) {
        String copy = LeLog.W(tag, tr);
        uploader.onCastLog(5, copy);
    }

    public static void logDebug(String tag, String msg) {
        String copy = LeLog.d(tag, msg);
        uploader.onCastLog(3, copy);
    }

    public static void logDebug(String tag, String msg, Throwable tr) {
        String copy = LeLog.d(tag, msg, tr);
        uploader.onCastLog(3, copy);
    }

    public static void logDebugTagged(String tag, String msg) {
        String copy = LeLog.D(tag, msg);
        uploader.onCastLog(3, copy);
    }

    public static void logDebugTagged(String tag, String msg, Throwable tr) {
        String copy = LeLog.D(tag, msg, tr);
        uploader.onCastLog(3, copy);
    }

    public static void logInfo(String tag, String msg) {
        String copy = LeLog.i(tag, msg);
        uploader.onCastLog(4, copy);
    }

    public static void logInfo(String tag, String msg, Throwable tr) {
        String copy = LeLog.i(tag, msg, tr);
        uploader.onCastLog(4, copy);
    }

    public static void logInfoTagged(String tag, String msg) {
        String copy = LeLog.I(tag, msg);
        uploader.onCastLog(4, copy);
    }

    public static void logInfoTagged(String tag, String msg, Throwable tr) {
        String copy = LeLog.I(tag, msg, tr);
        uploader.onCastLog(4, copy);
    }

    public static void logWarning(String tag, String msg) {
        String copy = LeLog.w(tag, msg);
        uploader.onCastLog(5, copy);
    }

    public static void logWarning(String tag, String msg, Throwable tr) {
        String copy = LeLog.w(tag, msg, tr);
        uploader.onCastLog(5, copy);
    }

    public static void logWarningTagged(String tag, String msg) {
        String copy = LeLog.W(tag, msg);
        uploader.onCastLog(5, copy);
    }

    public static void logWarningTagged(String tag, String msg, Throwable tr) {
        String copy = LeLog.W(tag, msg, tr);
        uploader.onCastLog(5, copy);
    }

    public static void logError(String tag, String msg) {
        String copy = LeLog.e(tag, msg);
        uploader.onCastLog(6, copy);
    }

    public static void logError(String tag, String msg, Throwable tr) {
        String copy = LeLog.e(tag, msg, tr);
        uploader.onCastLog(6, copy);
    }

    public static void logErrorTagged(String tag, String msg) {
        String copy = LeLog.E(tag, msg);
        uploader.onCastLog(6, copy);
    }

    public static void logErrorTagged(String tag, String msg, Throwable tr) {
        String copy = LeLog.E(tag, msg, tr);
        uploader.onCastLog(6, copy);
    }

    /**
     * Passes an empty message, so LeLog.e gets "" together with the tag and the throwable, and the
     * uploader gets level 6.
     */
    public static void logError(String tag, Throwable tr) {
        logError(tag, "", tr);
    }

    // The callers name error logging three ways; all are logError.
    public static void logException(String tag, Throwable tr) {
        logError(tag, tr);
    }

    /**
     * The Exception goes on as a Throwable through logError(tag, tr), so it takes the same path to
     * LeLog.e and level 6.
     */
    public static void error(String tag, Exception e) {
        logError(tag, e);
    }

    /**
     * Short form of logInfo; the entry reaches the uploader at level 4.
     */
    public static void i(String tag, String msg) {
        logInfo(tag, msg);
    }

}
