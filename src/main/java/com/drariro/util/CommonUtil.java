/*
 * App-wide helpers: a persisted random device id, the device name and package versions read from
 * the system, a Wi-Fi/P2P MAC similarity score, and debug and mirroring-state checks. Writers
 * publish casting state into shared settings through SettingUtil on the context's content
 * resolver, and ending a screening also hides the floating window.
 */
package com.drariro.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.drariro.client.service.statistic.StatHelper;
import com.drariro.data.PrefWrapper;
import com.drariro.ui.DrariRoApplication;
import com.drariro.util.FloatWindow.FloatManager;
import com.drariro.util.notification.SettingUtil;
import com.miui.lelink.LeLinkController;
import com.miui.miplay.MiPlayAdmin;
import com.miui.wifidisplay.WifiDisplayAdmin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class CommonUtil {

    public final static String SCREEN_PROJECT_SMALL_WINDOW = "screen_project_small_window_on";
    public final static String SCREEN_PROJECT_IN_SCREENING = "screen_project_in_screening";
    public static final String SCREEN_PROJECT_CALLER = "screen_project_caller";

    public static boolean DEBUG = false;

    private static final String TAG = "CommonUtil";

    /**
     * Cached after the first successful lookup; an empty value means nothing has been found yet,
     * and the next call tries again.
     */
    private static String VERSION_NAME;

    private CommonUtil() {

    }

    /**
     * 返回数字字符串
     * @return
     */
    public static String getDeviceId() {

        // Generated once and stored in preferences so that later calls return the same id; the id
        // is the decimal string of the CRC16 of a random UUID string.
        String randomId = PrefWrapper.getDeviceId(DrariRoApplication.getAppContext());
        if (TextUtils.isEmpty(randomId)) {
            randomId = String.valueOf(ByteUtils.getCrc16(UUID.randomUUID().toString()));
            PrefWrapper.setDeviceId(DrariRoApplication.getAppContext(), randomId);
        }

        return randomId;
    }

    public static String getDeviceName() {

        String deviceName = "";

        Class c = null;
        try {
            // The hidden SystemProperties.get is called by reflection; if any step fails, the
            // empty string is returned.
            c = Class.forName("android.os.SystemProperties");
            Method get = c.getDeclaredMethod("get", String.class);
            get.setAccessible(true);
            deviceName = (String) get.invoke(c, "persist.sys.device_name");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceName;
    }

    public static String getVersionInfo(Context context, String packageName) {

        if (TextUtils.isEmpty(packageName)) {
            Log.e(TAG, "getVersionInfo error, package is null");
            return "unknown";
        }

        try {
            // Scans every installed package for a name match and returns versionName(versionCode),
            // for example "1.2.3(45)", or "unknown" when there is no match or an error occurs.
            List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(0);
            if (packageInfoList != null) {
                for (PackageInfo packageInfo : packageInfoList) {
                    if (packageName.equals(packageInfo.packageName)) {
                        return packageInfo.versionName + "(" + packageInfo.versionCode + ")";
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "catch getVersionInfo error: " + e.getMessage());
        }

        return "unknown";
    }

    public static String getVersionName(Context context) {

        if (TextUtils.isEmpty(VERSION_NAME)) {
            try {
                VERSION_NAME = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (Exception e) {
                // On failure the field stays empty, so this call returns "unknown" and the next
                // call retries.
                VERSION_NAME = "";
            }
        }

        return TextUtils.isEmpty(VERSION_NAME) ? "unknown" : VERSION_NAME;
    }

    /**
     * 算出Wifi MAC和P2P MAC的相似度
     * 相似度范围： [-5, 12]
     * 相似度越高，越值得信赖
     */
    public static int getWifiAndP2pMacSimilarity(String wifiMac, String p2pMac) {

        int similarity  = 0;

        // Both MACs must be exactly 17 characters long, as in the colon form; otherwise the score
        // stays 0.
        if (!(wifiMac == null || p2pMac == null
                || wifiMac.length() != 17 || p2pMac.length() != 17)) {

            for (int i = 0; i < 17; i++) {
                if (wifiMac.charAt(i) == p2pMac.charAt(i)) {
                    similarity ++;
                }
            }

            // When both strings use the same separator, the five separator positions always match,
            // so subtracting 5 counts only hex digits: identical MACs score 17-5=12, and a
            // difference in a single digit gives 11.
            similarity = similarity - 5;
        }

        return similarity;
    }

    public static boolean isApkInDebug(Context ctx) {
        try {
            ApplicationInfo info = ctx.getApplicationInfo();
            // True only when the app's FLAG_DEBUGGABLE bit is set; any exception counts as not
            // debuggable.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    //获取镜像状态
    public static boolean isMirrorDisplaying(){
        // Checks the three display admins in order and returns true at the first one that is
        // displaying.
        if ( WifiDisplayAdmin.getInstance().isDisplaying() ) {
            Log.d(TAG, "miracast connect!");
            return true;
        }

        if (MiPlayAdmin.getInstance().isDisplaying()) {
            Log.d(TAG, "miplay connect!");
            return true;
        }
        if (LeLinkController.getInstance().isDisplaying()) {
            Log.d(TAG, "lelink connect!");
            return true;
        }
        Log.d(TAG, "all disconnect!");
        return false;
    }

    public static void setMirrorScreenSmallWindow(boolean openWindown, Context context) {
        Log.d(TAG, "setMirrorScreenSmallWindow " + openWindown);
        // Stores the small-window flag in shared settings under SCREEN_PROJECT_SMALL_WINDOW.
        SettingUtil.putBoolean(context.getContentResolver(), SCREEN_PROJECT_SMALL_WINDOW, openWindown);

    }

    public static void setMirrorScreeningState(boolean inScreening, Context context) {
        Log.d(TAG, "setMirrorScreeningState " + inScreening);
        SettingUtil.putBoolean(context.getContentResolver(), SCREEN_PROJECT_IN_SCREENING, inScreening);
        // Leaving screening also hides the floating window; entering screening does not show it.
        if (!inScreening) {
            FloatManager.getInstance().hide(false);
        }
    }
    public static void setScreenProjectCaller(Context context, String caller) {
        Log.d(TAG, "setScreenProjectCaller " + caller);
        SettingUtil.putString(context.getContentResolver(), SCREEN_PROJECT_CALLER, caller);
        // Besides storing the caller in settings, records an "entrance" statistics event with the
        // caller as its value.
        StatHelper.trackEvent("entrance", caller);
    }
}
