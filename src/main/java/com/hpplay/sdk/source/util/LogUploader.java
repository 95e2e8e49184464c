/*
 * Collects SDK cast logs and ships them to a server. onCastLog passes each message to the
 * session's log callback and, while a LogWriterThread is held, to that thread. uploadLogFile
 * builds a parameter map and queues one background task per given id; each task copies the two log
 * files named in Preference into a staging folder, zips it into the worker's log directory and
 * posts the zip, reporting a status code to the UploadLogCallback. startWorker must run before an
 * upload, since zipping reads the directory from the worker; queryUploadLog is a separate request
 * that only relays the server's answer.
 */
package com.hpplay.sdk.source.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.common.asyncmanager.AsyncRunnableListener;
import com.hpplay.common.asyncmanager.AsyncUploadFileListener;
import com.hpplay.common.asyncmanager.AsyncUploadFileParameter;
import com.hpplay.common.asyncmanager.HttpMethod;
import com.hpplay.common.log.UploadLogCallback;
import com.hpplay.common.utils.ContextPath;
import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.common.utils.FileUtil;
import com.hpplay.sdk.source.api.ILogCallback;
import com.hpplay.sdk.source.api.IUploadLogQueryListener;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LogUploader implements ILogCallback {
    private final String tag = "LogDispatcher";
    /**
     * Null until startWorker and again after stopWorker; onCastLog, pauseWorker and
     * archiveAndShareLogs skip their work while it is null.
     */
    private LogWriterThread logWorker;
    /**
     * Set only while an upload task runs; uploadLogFile reads it to turn away a new request with
     * status 6.
     */
    private boolean uploading;

    public LogUploader() {

    }

    /**
     * Wraps zip-then-upload for one id in a Runnable so uploadLogFile can hand it to
     * AsyncManager.exeRunnable instead of doing the file work itself.
     */
    private Runnable createUploadTask(final String url, final String id, final Map<String, String> params, final UploadLogCallback uploadCallback) {
        return new Runnable() {
            @Override
            public void run() {
                // The flag is cleared as soon as uploadFiles returns, which is when the POST has
                // been handed to AsyncManager, not necessarily when its response has come back.
                uploading = true;
                String zipFilePath = zipLogs(id, false);
                if (!TextUtils.isEmpty(zipFilePath))
                    uploadFiles(url, new String[]{zipFilePath}, params, uploadCallback);
                else {
                    // Status 5 means no zip was produced, for example when zipLogs caught an
                    // exception because startWorker was never called and logWorker is null.
                    if (uploadCallback != null) uploadCallback.uploadStatus(5);
                }
                uploading = false;
            }
        };
    }

    /**
     * Works in fixed steps: recreate an empty "logs" staging folder under the worker's log
     * directory, copy in whichever of the two preference-named log files exist, delete older zips,
     * zip the staging folder to taskId_2004.zip, then delete the staging folder. Example: taskId
     * "11" gives 11_2004.zip. Any exception, including one from a null logWorker, is logged and
     * yields null instead of a path.
     */
    private String zipLogs(String taskId, boolean shouldCopySdcard) {
        Log.i(tag, "start baleLogs --------");
        try {
            File printDir = new File(ContextPath.jointPath(logWorker.getLogDirPath(), "logs"));
            // Clearing the staging folder first keeps copies from an earlier run out of this
            // archive.
            if (printDir.exists()) FileUtil.deleteFile(printDir);
            printDir.mkdirs();
            String logPath1 = Preference.getInstance().get("key_log_path");
            String logPath2 = Preference.getInstance().get("key_log2_path");
            File file1 = new File(logPath1);
            if (file1.exists()) {
                File targetFile = new File(printDir, file1.getName());
                FileUtil.copyFile(file1, targetFile);
            }
            File file2 = new File(logPath2);
            if (file2.exists()) {
                File targetFile2 = new File(printDir, file2.getName());
                FileUtil.copyFile(file2, targetFile2);
            }

            // Old archives are removed before the new one is written, so the new zip is not caught
            // by this sweep and earlier ones are not left beside it.
            deleteZipFiles(logWorker.getLogDirPath());

            StringBuilder sb = new StringBuilder();
            sb.append(taskId);
            sb.append("_");
            // The same 2004 code is sent as parameter "a" in uploadLogFile.
            sb.append("2004");
            sb.append(".zip");
            String outputName = sb.toString();
            Log.i(tag, "baleLogs: filename =" + outputName);
            File zipFile = new File(logWorker.getLogDirPath(), outputName);

            FileUtil.zipFile(printDir.getAbsolutePath(), zipFile.getAbsolutePath());
            FileUtil.deleteFile(printDir);
            // Only archiveAndShareLogs asks for the sdcard copy; upload tasks pass false.
            if (shouldCopySdcard) logWorker.copyToSdcard(zipFile.getAbsoluteFile());
            return zipFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(tag, "baleLogs: " + e.toString());
            return null;
        }

    }

    /**
     * Deletes every entry whose name ends in "zip", matched without the dot. If the folder can't
     * be listed, listFiles returns null and the loop throws, which zipLogs catches and turns into
     * a null result.
     */
    private void deleteZipFiles(String dirPath) {
        File dirGiven = new File(dirPath);
        File[] files = dirGiven.listFiles();
        for (int i = 0; i < files.length; i++) {
            File fileTmp = files[i];
            String fileName = fileTmp.getName();
            if (fileName.endsWith("zip")) fileTmp.delete();
        }
    }

   /**
    * Sends the files with POST through AsyncManager; the listener maps the reply to a status: the
    * integer in the JSON "code" field, or -1 for an empty reply, unparsable JSON or a non-numeric
    * code. Example: a reply {"code":"200"} calls uploadStatus(200), while a reply with a missing
    * or empty code calls nothing.
    */
   private void uploadFiles(String url, String[] filePaths, Map<String, String> params, final UploadLogCallback callback) {
        AsyncUploadFileParameter in = new AsyncUploadFileParameter(url, filePaths, params);
        in.in.httpMethod = HttpMethod.POST;

        AsyncUploadFileListener httpPostFileListener = new AsyncUploadFileListener() {
            @Override
            public void onRequestResult(AsyncUploadFileParameter parameter) {
                StringBuilder sb = new StringBuilder();
                sb.append("uploadfile response :");
                sb.append(parameter.out.getResult());
                Log.i(tag, sb.toString());
                // With no callback the reply is only logged.
                if (callback == null) return;
                try {
                    // The cast throws if the result is not a String; the outer catch reports that
                    // as -1.
                    String result = (String) parameter.out.getResult();
                    if (!TextUtils.isEmpty(result)) {
                        try {
                            JSONObject object = new JSONObject(result);
                            String statusCode = object.optString("code");
                            if (!TextUtils.isEmpty(statusCode)) {
                                int code = Integer.parseInt(statusCode);
                                StringBuilder sb1 = new StringBuilder();
                                sb1.append("uploadfile response code:");
                                sb1.append(code);
                                Log.i(tag, sb1.toString());
                                callback.uploadStatus(code);
                            }
                        } catch (Exception e) {
                            callback.uploadStatus(-1);
                            LogBridge.logDebug(tag, e.toString());
                        }
                    } else {
                        callback.uploadStatus(-1);
                    }
                } catch (Exception e) {
                    callback.uploadStatus(-1);
                    Log.w(tag, e);
                }

            }
        };
        AsyncManager.getInstance().exeUploadFileTask(in, httpPostFileListener);
    }

    /**
     * Stopping any running thread first means at most one LogWriterThread is held at a time.
     */
    public void startWorker() {
        stopWorker();
        logWorker = new LogWriterThread();
        logWorker.start();
    }

    /**
     * Sends an empty JSON object to CloudAPI.sLogReportQueryUrl with appid and uid headers;
     * resultType 0 hands the raw result string to onQueryResult and any other type calls onError.
     * A null listener drops the answer, and an exception while building the request is only
     * logged, with no listener call.
     */
    public void queryUploadLog(Context context, final IUploadLogQueryListener queryListener) {
        LogBridge.logInfo(tag, "start uploadLogQuery");
        try {
            String input = "{}";
            AsyncHttpParameter in = new AsyncHttpParameter(CloudAPI.sLogReportQueryUrl, input);
            // The map is created only when the parameter carries none, so any headers already
            // there are kept.
            if (in.in.requestHeaders == null) in.in.requestHeaders = new HashMap<String, String>();
            in.in.requestHeaders.put("appid", Session.getInstance().appKey);
            in.in.requestHeaders.put("uid", Session.getInstance().getUID());
            in.in.requestMethod = 1;
            AsyncManager.getInstance().exeHttpTask(in, new AsyncHttpRequestListener() {
                @Override
                public void onRequestResult(AsyncHttpParameter parameter) {
                    if (parameter.out.resultType == 0) {
                        String result = parameter.out.result;
                        if (queryListener != null) queryListener.onQueryResult(result);
                    } else {
                        if (queryListener != null) queryListener.onError();
                    }
                }
            });
        } catch (Exception e) {
            LogBridge.logInfo(tag, e.toString());
        }

    }


    /**
     * Rejects the call with status 6 while a task is running. Otherwise it builds one parameter
     * map, logs it, and queues an upload for eid and another for euqid, each only if non-empty;
     * with both empty nothing is queued and the callback is never called.
     */
    public void uploadLogFile(final Context context, final String url, final String eid, final String euqid, final String eventType, final String pcn, final UploadLogCallback callback) {
        StringBuilder sba = new StringBuilder();
        sba.append("start uploadLogFile url =");
        sba.append(url);
        LogBridge.logInfo(tag, sba.toString());
        // The flag is set inside the task, not here, so two calls made before the first task
        // starts both pass this check.
        if (uploading) {
            if (callback != null) callback.uploadStatus(6);
        } else {
            try {
                Map<String, String> requestParams = new HashMap<String, String>();
                requestParams.put("a", "2004");
                requestParams.put("aid", Session.getInstance().appKey);
                requestParams.put("uid", Session.getInstance().getUID());
                requestParams.put("mac", DeviceUtil.getMac(context));
                requestParams.put("hid", Session.getInstance().getHID());
                requestParams.put("cid", DeviceUtil.getIMEI(context));
                requestParams.put("j", Build.MODEL);
                requestParams.put("osv", Build.VERSION.RELEASE);
                StringBuilder sb1 = new StringBuilder();
                sb1.append(HapplayUtils.getAppVersion(context));
                sb1.append("");
                requestParams.put("appv", sb1.toString());
                requestParams.put("sdkv", "3.28.31");
                StringBuilder sb2 = new StringBuilder();
                sb2.append(System.currentTimeMillis());
                sb2.append("");
                requestParams.put("ls", sb2.toString());
                requestParams.put("et", eventType);
                requestParams.put("pn", pcn);
                requestParams.put("version", "1.1");
                StringBuilder sb = new StringBuilder();
                sb.append("param:");
                // The log is taken before eid and euqid are added, so neither id appears in it.
                sb.append(HapplayUtils.getJsonParams(requestParams));
                Log.i(tag, sb.toString());

                if (!TextUtils.isEmpty(eid)) {
                    requestParams.put("eid", eid);
                    Runnable tasks = createUploadTask(url, eid, requestParams, callback);
                    AsyncManager.getInstance().exeRunnable(tasks, (AsyncRunnableListener) null);
                }
                // Both tasks share this one map, so when both ids are given the map carries eid
                // and euqid once the second task is queued, and the first task reads that same
                // map.
                if (!TextUtils.isEmpty(euqid)) {
                    requestParams.put("euqid", euqid);
                    Runnable tasks = createUploadTask(url, euqid, requestParams, callback);
                    AsyncManager.getInstance().exeRunnable(tasks, (AsyncRunnableListener) null);
                }
            } catch (Exception e) {
                LogBridge.logInfo(tag, e.toString());
            }
        }

    }


    /**
     * Clears the reference after asking the thread to stop, so later onCastLog calls skip the
     * writer.
     */
    public void stopWorker() {
        if (logWorker != null) {
            logWorker.stopWriting();
            logWorker = null;
        }
    }

    public void pauseWorker() {
        // Does nothing when no worker is held.
        if (logWorker != null) logWorker.markFlushMemory();
    }

    public void archiveAndShareLogs() {
        // Uses the fixed id "11", producing 11_2004.zip, and copies it to the sdcard; the returned
        // path is discarded and older zips are deleted just as for an upload.
        if (logWorker != null) zipLogs("11", true);
    }

    @Override
    public void onCastLog(int level, String msg) {
        // The session's callback gets the message first, then the local writer thread if one is
        // held.
        if (Session.getInstance() != null) {
            ILogCallback cb1 = Session.getInstance().getLogCallback();
            if (cb1 != null) cb1.onCastLog(level, msg);
        }

        if (logWorker != null) logWorker.addLog(msg);
    }
}
