/*
 * Static helpers that read and change the device's Wi‑Fi state: whether Wi‑Fi, the hotspot or a
 * secondary (slave) Wi‑Fi link is on, whether the current connection is on the 5 GHz band, and the
 * local IPv4 address as dotted text. Vendor-specific APIs are reached through reflection. Their
 * failures are logged and turned into a default answer such as false or WIFI_AP_STATE_FAILED. The
 * slave Wi‑Fi check asks supportDualWifi first, so the reflective call runs only when both the
 * settings flag and the system property allow it.
 */
package com.drariro.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.drariro.service.R;
import com.drariro.ui.DrariRoApplication;

import java.lang.reflect.Method;

import miui.os.SystemProperties;

public class WifiUtil {

    /**
     * These states are compared with the result of the reflective getWifiApState call, and FAILED
     * is also returned when that call cannot be made.
     */
    public static final int WIFI_AP_STATE_ENABLING = 12;

    public static final int WIFI_AP_STATE_ENABLED = 13;

    public static final int WIFI_AP_STATE_FAILED = 14;

    /**
     * Passed to setLatencyLevel by closeLowLatency.
     */
    public static final int LATENCY_LEVEL_1 = 1;

    private static final String TAG = "ML::WifiUtil";

    /**
     * Dual Wi‑Fi counts as supported only when this property reads 1, and an unset property reads
     * as 0.
     */
    private static final String SLAVE_WIFI_SYSTEM_SUPPORT = "ro.vendor.net.enable_dual_wifi";

    /**
     * If this Settings.System key holds "off", dual Wi‑Fi is disabled whatever the property says.
     */
    private static final String SLAVE_WIFI_CLOUD_SUPPORT = "cloud_slave_wifi_support";

    private static final String SLAVE_WIFI_CLOUD_SUPPORT_OFF = "off";

    /**
     * Sets the vendor latency level to LATENCY_LEVEL_1 through reflection, and the way the manager
     * is looked up depends on the SDK level. On SDK 27 or below nothing is done, and any exception
     * or LinkageError is only logged.
     */
    public static void closeLowLatency(Context context) {
        Log.i(TAG, "closeLowLatency");
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                // On SDK 30 and above the target object is the "MiuiWifiService" system service.
                Object wifiManager =
                        context.getSystemService("MiuiWifiService");
                Class<?> clazz = Class.forName("android.net.wifi.MiuiWifiManager");
                Method method = clazz.getMethod("setLatencyLevel", int.class);
                method.invoke(wifiManager, LATENCY_LEVEL_1);
            } else if (Build.VERSION.SDK_INT > 27) {
                // On SDK 28 and 29 the manager comes from a static getInstance(Context), so null
                // is the invoke target.
                Class<?> clazz = Class.forName("android.net.wifi.MiuiWifiManager");
                Method getInstance = clazz.getDeclaredMethod("getInstance", Context.class);
                Method setLatencyLevel = clazz.getMethod("setLatencyLevel", int.class);
                Object wifiManager = getInstance.invoke(null, context);
                setLatencyLevel.invoke(wifiManager, LATENCY_LEVEL_1);
            }
        } catch (Exception | LinkageError e) {
            Log.e(TAG, "catch closeLowLatency error: " + e.getMessage());
        }
    }

    /**
     * Writes the lowest byte first, the order used by WifiInfo.getIpAddress; for example
     * 0x0100A8C0 gives 192.168.0.1. Masking each shifted value with 0xff hides the sign bits that
     * >> carries in.
     */
    private static String formatIpAddress(int addr) {
        StringBuilder builder = new StringBuilder();
        builder.append(addr & 0xff).append(".").append((addr >> 8) & 0xff).append(".")
                .append((addr >> 16) & 0xff).append(".").append((addr >> 24) & 0xff);
        return builder.toString();
    }

    /**
     * Formats the IPv4 address of the current Wi‑Fi connection, and an int of 0 becomes 0.0.0.0.
     */
    public static String getLocalIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        return formatIpAddress(info.getIpAddress());
    }

    /**
     * Calls WifiManager's non-public getWifiApState through reflection. Any failure, including a
     * missing method, is printed and reported as WIFI_AP_STATE_FAILED, so callers then see the
     * hotspot as off.
     */
    private static int getWifiApState(Context context) {
        try {
            WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            Method wifiApState = WifiManager.class.getDeclaredMethod("getWifiApState");
            return (Integer) wifiApState.invoke(wifimanager);
        } catch (Exception e) {
            e.printStackTrace();
            return WIFI_AP_STATE_FAILED;
        }
    }

    /**
     * Uses the same low-byte-first formatting as formatIpAddress.
     */
    private static String intToString(int addr) {
        StringBuilder builder = new StringBuilder();
        builder.append(addr & 0xff)
                .append(".")
                .append((addr >> 8) & 0xff)
                .append(".")
                .append((addr >> 16) & 0xff)
                .append(".")
                .append((addr >> 24) & 0xff);
        return builder.toString();
    }

    public static boolean is5GWifi(Context context) {
        boolean is5GWifi = false;
        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        final int frequency = wifiInfo.getFrequency();
        // getFrequency is in MHz, and only values strictly between 4900 and 5900 count; for
        // example 5180 gives true and 2437 gives false.
        if (frequency > 4900 && frequency < 5900) {
            is5GWifi = true;
        }
        return is5GWifi;
    }

    /**
     * ENABLING counts as on, so a hotspot that is still starting already blocks callers, while
     * FAILED or any other state counts as off.
     */
    public static boolean isAtWifiApState(Context context) {
        int state = getWifiApState(context);
        return state == WIFI_AP_STATE_ENABLED || state == WIFI_AP_STATE_ENABLING;
    }

    /**
     * Returns false without any reflection when supportDualWifi says no. Otherwise the reflective
     * SlaveWifiManager call decides, and any failure leaves the result false.
     */
    public static boolean isSlaveWifiEnabled(Context context) {
        if (!supportDualWifi(context)) {
            return false;
        }
        boolean isEnabled = false;
        try {
            Class<?> clazz = Class.forName("android.net.wifi.SlaveWifiManager");
            Method getInstance = clazz.getDeclaredMethod("getInstance", Context.class);
            // getInstance is static, hence the null invoke target.
            Object slaveWifiManager = getInstance.invoke(null, context);
            Method isSlaveWifiEnabled = clazz.getDeclaredMethod("isSlaveWifiEnabled");
            isEnabled = (Boolean) isSlaveWifiEnabled.invoke(slaveWifiManager);
        } catch (Exception | LinkageError e) {
            Log.e(TAG, "catch isSlaveWifiEnabled error:" + e.getMessage());
        }
        Log.d(TAG, "isSlaveWifiEnabled:" + isEnabled);
        return isEnabled;
    }

    /**
     * Also treats WIFI_STATE_ENABLING as enabled, and any exception while reading the state gives
     * false.
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    public static boolean isWifiEnabled(Context context) {
        try {
            final WifiManager wifiManager = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);
            int wifiState = wifiManager.getWifiState();
            return wifiState == WifiManager.WIFI_STATE_ENABLED
                    || wifiState == WifiManager.WIFI_STATE_ENABLING;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void openWifi() {
        try {
            WifiManager wifiManager = (WifiManager) DrariRoApplication.getAppContext()
                    .getSystemService(
                            Context.WIFI_SERVICE);
            // Asks to enable only when Wi‑Fi is neither on nor turning on, so no repeated request
            // is sent. Errors are logged at info level and swallowed.
            if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED
                    && wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
                wifiManager.setWifiEnabled(true);
            }
        } catch (Exception e) {
            Log.i(TAG, "openWifi error: " + e.getMessage());
        }
    }

    /**
     * Both toast helpers show a fixed hint string through the application context for the short
     * duration.
     */
    public static void showSlaveWifiToast() {
        Toast.makeText(DrariRoApplication.getAppContext(), R.string.close_slave_wifi_hint,
                Toast.LENGTH_SHORT).show();
    }

    public static void showWifiApToast() {
        Toast.makeText(DrariRoApplication.getAppContext(), R.string.close_hotspot_hint,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * The cloud flag is read first and can only turn support off. Any other value, including no
     * value, falls through to the system property.
     */
    private static boolean supportDualWifi(Context context) {
        String cloudSupport = Settings.System.getString(context.getContentResolver(),
                SLAVE_WIFI_CLOUD_SUPPORT);
        // the cloud setting can switch dual wifi support off
        if (SLAVE_WIFI_CLOUD_SUPPORT_OFF.equals(cloudSupport)) {
            return false;
        }
        boolean isSupported = SystemProperties.getInt(SLAVE_WIFI_SYSTEM_SUPPORT, 0) == 1;
        Log.d(TAG, "supportDualWifi:" + isSupported);
        return isSupported;
    }
}
