/*
 * Sets up process-wide state when the app starts: the framework base class asks for a delegate,
 * and that delegate does the real startup work in its lifecycle callbacks. It stores a static
 * Context, registers two broadcast receivers, caches the log-debug flag and starts a background
 * warm-up task. Static getters expose the stored context and the debug flags to the rest of the
 * app, so they rely on the delegate's onCreate having run first. When the language or country
 * changes, a running ProjectionService is told by broadcast.
 */
package com.drariro.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.TextUtils;

import com.drariro.client.service.statistic.StatHelper;
import com.drariro.ui.broadcastreceiver.DrariRoUiReceiver;
import com.drariro.ui.service.ProjectionService;
import com.drariro.ui.service.ServiceUtil;
import com.drariro.util.CommonUtil;
import com.drariro.util.Log;
import com.miui.wifidisplay.MiracastReceiver;

import java.util.Locale;
import java.util.logging.LogManager;

import miui.external.Application;
import miui.external.ApplicationDelegate;
import miui.util.FeatureParser;

public class DrariRoApplication extends Application {
    public static final String TAG = "ML::DrariRoApplication";
    /**
     * Name of a system setting that holds an integer bit mask, with one DEBUG_MODE_* bit per mode.
     * For example, a stored value of 5 (binary 101) turns on test and log modes but leaves the
     * MIPLAY bit off.
     */
    private static final String DEBUG_MODE = "drariro_debug_mode";
    /**
     * Set once in the delegate's onCreate. getAppContext and the settings reads below use it, so
     * they need that callback to have run first.
     */
    private static Context context;

    private MiracastReceiver mMiracastReceiver;
    private DrariRoUiReceiver mDrariRoUiReceiver;

    /**
     * Cached once at startup by checkLogDebugMode, so a later change to the setting is not seen
     * until the process restarts. The test and MIPLAY checks instead re-read the setting on every
     * call.
     */
    private static boolean sLogDebugMode = false;
    private static final int DEBUG_MODE_IDLE = 0x0;
    private static final int DEBUG_MODE_TEST = 0x1;
    private static final int DEBUG_MODE_MIPLAY = 0x1 << 1;
    private static final int DEBUG_MODE_LOG = 0x1 << 2;
    /**
     * Compared in onConfigurationChanged so that only a language or country change triggers the
     * broadcast, not other configuration changes.
     */
    private Locale mLastLocale;

    @Override
    public ApplicationDelegate onCreateApplicationDelegate() {
        // The base class calls this to get the object that receives the application lifecycle
        // callbacks.
        return new AppDelegate();
    }

    private class AppDelegate extends ApplicationDelegate {
        @Override
        public void onCreate() {
            super.onCreate();
            // Stored before StatHelper.init and every later getAppContext caller use it.
            context = this;
            Log.d(TAG, android.os.Process.myPid() + " onCreate");
            StatHelper.init(context);

            mDrariRoUiReceiver = new DrariRoUiReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.xiaomi.miplay.client.action.DISCONNECT_WIFIDISPLAY");
            registerReceiver(mDrariRoUiReceiver, intentFilter);

            mLastLocale = Locale.getDefault();

            mMiracastReceiver = new MiracastReceiver();
            IntentFilter wifiDisplayFilter = new IntentFilter();
            wifiDisplayFilter.addAction("android.hardware.display.action.WIFI_DISPLAY_STATUS_CHANGED");
            registerReceiver(mMiracastReceiver, wifiDisplayFilter);

            // CommonUtil.DEBUG is only ever raised here, never cleared.
            if (CommonUtil.isApkInDebug(this)) {
                CommonUtil.DEBUG = true;
            }

            sLogDebugMode = checkLogDebugMode();

            // Resetting logging and warming up FeatureParser happen on a background thread so that
            // onCreate returns without waiting for them.
            new InitTask().execute();
        }

        @Override
        public void onTerminate() {
            super.onTerminate();
            Log.i(TAG, android.os.Process.myPid() + " onTerminate");
            // Unregisters the same two receiver instances that onCreate registered.
            unregisterReceiver(mDrariRoUiReceiver);
            unregisterReceiver(mMiracastReceiver);
        }

        @Override
        public void onTrimMemory(int level) {
            super.onTrimMemory(level);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // TextUtils.equals treats two nulls as equal, so a missing language or country on both
            // sides counts as no change.
            if (!TextUtils.equals(mLastLocale.getLanguage(), newConfig.locale.getLanguage())
                    || !TextUtils.equals(mLastLocale.getCountry(), newConfig.locale.getCountry())) {
                mLastLocale = newConfig.locale;

                // mLastLocale is updated either way, but the broadcast goes out only while the
                // service runs; a service started later will not get this change.
                if (ServiceUtil.isServiceRunning(this, ProjectionService.class.getName())) {
                    sendBroadcast(new Intent("drariro_action_on_lang_changed"));
                }
            }
        }
    }

    public static Context getAppContext() {
        return context;
    }

    public static boolean isLogDebugMode() {
        return sLogDebugMode;
    }

    /**
     * Re-reads the setting on each call. If the read throws, mode stays idle (0), so the result is
     * false.
     */
    public static boolean isTestDebugMode() {
        int mode = DEBUG_MODE_IDLE;
        try {
            mode = Settings.System.getInt(context.getContentResolver(), DEBUG_MODE, DEBUG_MODE_IDLE);
        } catch (Exception e) {
        }
        return (mode & DEBUG_MODE_TEST) != 0;
    }

    public static boolean isMiPlayDebugMode() {
        int mode = DEBUG_MODE_IDLE;
        try {
            mode = Settings.System.getInt(context.getContentResolver(), DEBUG_MODE, DEBUG_MODE_IDLE);
        } catch (Exception e) {
        }
        return (mode & DEBUG_MODE_MIPLAY) != 0;
    }

    private boolean checkLogDebugMode() {
        int mode = DEBUG_MODE_IDLE;
        try {
            mode = Settings.System.getInt(context.getContentResolver(), DEBUG_MODE, DEBUG_MODE_IDLE);
        } catch (Exception e) {
        }

        return (mode & DEBUG_MODE_LOG) != 0;
    }

    private class InitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Clears any java.util.logging handlers and levels configured so far.
            LogManager.getLogManager().reset();//重置java.util.logging配置
            initFeatureParser();
            return null;
        }

        /**
         * @description: 提前初始化FeatureParser
         */
        private void initFeatureParser() {
            try {
                // Reading two values early makes FeatureParser load its data here in the
                // background; the returned values are discarded. LinkageError is also caught, so a
                // missing or incompatible class on the device only logs an error instead of
                // crashing the task.
                FeatureParser.getBoolean("support_miplay_cast_privacy", false); //隐私政策配置
                FeatureParser.getString("vendor"); //vendor配置
            } catch (Exception | LinkageError e) {
                Log.e(TAG, "catch FeatureParser error: " + e.getMessage());
            }
        }
    }

}
