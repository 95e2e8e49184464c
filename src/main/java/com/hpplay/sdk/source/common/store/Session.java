/*
 * Keeps the process-wide state that the SDK's classes share through one instance, which
 * initSession creates. It holds public fields the SDK fills with the app's credentials and
 * settings, and volatile listeners and debug switches that other threads set and read. The cloud
 * ids live in Preference, so they outlive the process. initSession and Preference.initPreference
 * must both run before getInstance or getUID is used.
 */
package com.hpplay.sdk.source.common.store;

import android.content.Context;

import com.hpplay.common.utils.ContextPath;
import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.sdk.source.api.IDebugAVListener;
import com.hpplay.sdk.source.api.ILelinkDisplayListener;
import com.hpplay.sdk.source.api.ILogCallback;
import com.hpplay.sdk.source.bean.DebugTimestampBean;
import com.hpplay.sdk.source.common.cloud.MonitorReport;
import com.hpplay.sdk.source.common.global.PreferenceKey;
import com.hpplay.sdk.source.common.utils.HapplayUtils;

/**
 * What the SDK knows in this process: the app's credentials, what the authentication server
 * granted, and the switches the app set.
 */
public class Session {

    private static Session sInstance;

    private final Context mContext;
    /**
     * Built once from the application context.
     */
    public final ContextPath contextPath;
    /**
     * Plain public fields with no locking; whoever configures the SDK sets them, and the reports
     * read them.
     */
    public String appKey;
    public String appSecret;
    public String appVersion;
    /**
     * The app's own user id, when it gave one.
     */
    public String tUid;
    /**
     * Granted by the authentication server.
     */
    public String tid;
    public String token;
    /**
     * The MAC that reports carry, when a build replaces the device's own.
     */
    public String mac;
    public String department;
    public String jobNumber;
    public boolean isFilter501Version;
    public boolean isOnlyLelink;
    /**
     * The volatile fields let a listener set on one thread be seen by the threads that call back
     * into it.
     */
    private volatile boolean mDebugTimestamp;
    private volatile DebugTimestampBean mDebugTimestampBean;
    private volatile ILogCallback mLogCallback;
    private volatile String mDebugVideoFile;
    private volatile ILelinkDisplayListener mDisplayListener;
    private volatile IDebugAVListener mDebugAVListener;
    private volatile String mPushUri;
    /**
     * One MonitorReport, shared by every caller of get3rdDataReport.
     */
    private final MonitorReport mMonitorReport = new MonitorReport();

    private Session(Context context) {
        mContext = context.getApplicationContext();
        contextPath = new ContextPath(mContext);
    }

    public static synchronized void initSession(Context context) {
        // The first call wins; later contexts are ignored and no instance is returned.
        if (sInstance == null) {
            sInstance = new Session(context);
        }
    }

    /**
     * Null until initSession ran.
     */
    public static Session getInstance() {
        return sInstance;
    }

    /**
     * This device's id at the cloud, as the authentication server issued it; empty before.
     */
    public String getUID() {
        // Read from Preference on every call, so it changes as soon as AuthSDK stores a new uid.
        return Preference.getInstance().get(PreferenceKey.KEY_SERVER_UID);
    }

    public String getHID() {
        // The hid that AuthSDK stores on success; empty before that.
        return Preference.getInstance().get(PreferenceKey.KEY_SERVER_HID);
    }

    public String getIMEI() {
        // Asked of DeviceUtil on each call; nothing is cached.
        return DeviceUtil.getIMEI(mContext);
    }

    public boolean getDebugTimestamp() {
        return mDebugTimestamp;
    }

    public void setDebugTimestamp(boolean debugTimestamp) {
        mDebugTimestamp = debugTimestamp;
    }

    public DebugTimestampBean getDebugTimestampBean() {
        return mDebugTimestampBean;
    }

    public void setDebugTimestampBean(DebugTimestampBean bean) {
        mDebugTimestampBean = bean;
    }

    public ILogCallback getLogCallback() {
        return mLogCallback;
    }

    public void setLogCallback(ILogCallback callback) {
        mLogCallback = callback;
    }

    /**
     * A folder the mirror's encoded video is also written to; null for none.
     */
    public String getDebugVideoFile() {
        return mDebugVideoFile;
    }

    public void setDebugVideoFile(String path) {
        mDebugVideoFile = path;
    }

    public ILelinkDisplayListener getDisplayListener() {
        return mDisplayListener;
    }

    public void setDisplayListener(ILelinkDisplayListener listener) {
        mDisplayListener = listener;
    }

    public IDebugAVListener getDebugAVListener() {
        return mDebugAVListener;
    }

    public void setDebugAVListener(IDebugAVListener listener) {
        mDebugAVListener = listener;
    }

    /**
     * The id of the current push, which the receiver names it by in its events.
     */
    public String getPushUri() {
        return mPushUri;
    }

    public void setPushUri(String pushUri) {
        mPushUri = pushUri;
    }

    /**
     * The MAC this device goes by: the build's own when it set one, the device's otherwise.
     */
    public String getMac() {
        // A null mac field falls back to HapplayUtils.getMac, which is evaluated on each call.
        return mac != null ? mac : HapplayUtils.getMac();
    }

    public MonitorReport get3rdDataReport() {
        return mMonitorReport;
    }
}
