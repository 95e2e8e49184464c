/*
 * Wraps MiStat analytics behind static methods that do nothing until init has succeeded once. init
 * checks consent, region and test-run conditions, then configures MiStat, and only after that sets
 * the shared INITIALIZED flag. Every tracking method reads that flag first. Each tracking method
 * builds a MiStatParams from its arguments under the PARAM_ names below and forwards it, catching
 * and logging any exception so that analytics failures stay inside this class. Callers therefore
 * have to call init before tracking: events sent earlier are dropped here, not queued.
 */
package com.drariro.client.service.statistic;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.drariro.data.PrefWrapper;
import com.drariro.ui.DrariRoApplication;
import com.drariro.util.CommonUtil;
import com.drariro.util.MiuiSdk;
import com.xiaomi.stat.MiStat;
import com.xiaomi.stat.MiStatParams;

import java.util.Map;

import miui.os.Build;

public class StatHelper {

    private static final String TAG = "ML::StatHelper";


    private static final String APP_ID = "YOUR_APP_ID";
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String CHANNEL = "miui";
    /**
     * Set true only after every MiStat configuration call in init has returned. It stays false if
     * a gating check fails or a call throws, so a later init call runs the whole sequence again.
     */
    private static boolean INITIALIZED = false;

    private StatHelper() {
    }

    public static void init(Context context) {
        if (INITIALIZED) {
            return;
        }
        // Analytics run only if CTA consent is recorded, the build is not international, the
        // region is CN and the UI is not being driven by the monkey tester. The consent check
        // reads the application context rather than the context passed in.
        boolean enable = PrefWrapper.isCTAAgreed(DrariRoApplication.getAppContext())
                && !MiuiSdk.isInternational() && Build.checkRegion("CN")
                && !ActivityManager.isUserAMonkey();
        if (!enable) {
            // Returns without touching INITIALIZED, so a later init call, for example after
            // consent is given, re-evaluates the conditions.
            return;
        }
        try {
            MiStat.initialize(context, APP_ID, APP_KEY, true, CHANNEL);
            //设置隐私状态为true，表示用户已经同意相应的隐私政策
            MiStat.setCustomPrivacyState(true);
            // [可选]设置是否打开debug开关
            MiStat.setDebugModeEnabled(false);
            // [可选]设置是否打开错误采集开关
            MiStat.setExceptionCatcherEnabled(true);
            MiStat.setUseSystemUploadingService(true);
            MiStat.setUploadInterval(30);
            INITIALIZED = true;
            Log.i(TAG, "MiState has been initialized");
        } catch (Exception exception) {
            // A failure partway through configuration leaves the helper disabled, and every
            // tracking method then returns at once.
            INITIALIZED = false;
            Log.e(TAG, "StatHelper init error: ", exception);
        }
    }

    public static void recordPageEnd(Object owner) {
        if (!INITIALIZED) {
            return;
        }
        try {
            // The page name is the owner's simple class name, so an instance of a class
            // MainActivity is tracked as "MainActivity", and start and end calls from the same
            // class share that name. A null owner throws inside the try and is only logged.
            MiStat.trackPageEnd(owner.getClass().getSimpleName());
        } catch (Exception exception) {
            Log.e(TAG, "recordPageEnd error");
        }
    }

    public static void recordPageStart(Object owner) {
        if (!INITIALIZED) {
            return;
        }
        try {
            MiStat.trackPageStart(owner.getClass().getSimpleName());
        } catch (Exception exception) {
            Log.e(TAG, "recordPageStart error");
        }
    }

    public static void trackEvent(String key) {
        if (!INITIALIZED) {
            return;
        }
        try {
            MiStat.trackEvent(key);
        } catch (Exception exception) {
            Log.e(TAG, "trackEvent error");
        }
    }

    public static void trackEvent(String key, long value) {
        if (!INITIALIZED) {
            return;
        }
        try {
            MiStatParams params = new MiStatParams();
            // The value always goes under PARAM_NUMERIC whatever the key, e.g.
            // trackEvent(KEY_DEVICE_COUNT, 3) sends event "device_count" with numeric_parameter=3.
            params.putLong(PARAM_NUMERIC, value);
            MiStat.trackEvent(key, params);
        } catch (Exception exception) {
            Log.e(TAG, "trackEvent error");
        }
    }

    public static void trackEvent(String key, String parameter) {
        if (!INITIALIZED) {
            return;
        }
        try {
            MiStatParams params = new MiStatParams();
            // The single string likewise always goes under PARAM_STRING, e.g.
            // trackEvent(KEY_ENTRANCE, "x") sends string_parameter="x".
            params.putString(PARAM_STRING, parameter);
            MiStat.trackEvent(key, params);
        } catch (Exception exception) {
            Log.e(TAG, "trackEvent error");
        }
    }

    public static void trackEvent(String key, Map<String, String> parameters) {
        if (!INITIALIZED) {
            return;
        }
        try {
            MiStatParams params = new MiStatParams();
            // Each map entry becomes a string parameter unchanged. An empty map forwards the event
            // with no parameters, and a null map throws inside the try and is only logged.
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                params.putString(entry.getKey(), entry.getValue());
            }
            MiStat.trackEvent(key, params);
        } catch (Exception exception) {
            Log.e(TAG, "recordCountEvent error");
        }
    }

    public static void trackEventWithEnvironment(String key) {
        if (!INITIALIZED) {
            return;
        }
        try {
            MiStatParams params = new MiStatParams();
            // Both the device name and the app version name are read fresh on every call rather
            // than cached.
            params.putString(PARAM_PHONE_DEVICE, Build.DEVICE);
            params.putString(PARAM_DRARIRO_VERSION,
                    CommonUtil.getVersionName(DrariRoApplication.getAppContext()));
            MiStat.trackEvent(key, params);
        } catch (Exception exception) {
            Log.e(TAG, "recordCountEvent error");
        }
    }

    public static final String KEY_CONNECT = "connect";
    public static final String KEY_FOUND_PROTOCOL = "found";
    public static final String KEY_FIRST_FOUND_TIME = "first_found_time";

    public static final String KEY_PRIVACY = "feature_privacy";
    public static final String KEY_HANG_UP = "feature_hang_up";
    public static final String KEY_SMALL_WINDOW = "feature_small_window";
    public static final String KEY_DIALOG_SHOW = "dialog_show";
    public static final String KEY_ENTRANCE = "entrance";
    public static final String KEY_DEVICE_INDEX = "device_index";

    public static final String KEY_CAST_SUCCESS = "cast_success";
    public static final String KEY_CAST_FAILURE = "cast_failure";
    public static final String KEY_CAST_STOP = "cast_stop";
    public static final String KEY_CAST_HELP = "cast_help";
    public static final String KEY_DEVICE_COUNT = "device_count";
    public static final String KEY_NFC_CAST = "nfc_cast";
    public static final String KEY_CAST_STOP_WAY = "cast_stop_way";

    public static final String KEY_CONSOLE = "console";
    public static final String KEY_CONSOLE_DURATION = "console_duration";

    public static final String KEY_CONTENT_CAST_FAILURE = "content_cast_failure";
    public static final String KEY_CONTENT_CAST_SUCCESS = "content_cast_success";
    public static final String KEY_CONTENT_CAST_TYPE = "content_cast_type";
    public static final String KEY_CONTENT_CAST_CALLER = "content_cast_caller";
    public static final String KEY_CONTENT_CAST_STOP = "content_cast_stop";

    public static final String PARAM_PROTOCOL = "protocol";
    public static final String PARAM_START_TIME = "start_time";
    public static final String PARAM_DURATION = "duration";

    /**
     * PARAM_STRING and PARAM_NUMERIC are the fixed names used by the single-value trackEvent
     * overloads; PARAM_PHONE_DEVICE and PARAM_DRARIRO_VERSION are the names
     * trackEventWithEnvironment fills.
     */
    public static final String PARAM_STRING = "string_parameter";
    public static final String PARAM_NUMERIC = "numeric_parameter";
    public static final String PARAM_PHONE_DEVICE = "phone_device";
    public static final String PARAM_DRARIRO_VERSION = "drariro_version";

    public static final String PARAM_MANUFACTURER = "manufacturer";
    public static final String PARAM_PERCENT = "percent";
}
