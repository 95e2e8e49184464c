/*
 * Reads connectivity and Wi-Fi state from Android system services. Failures become NETWORK_NONE or
 * empty strings rather than exceptions, so callers can use the values directly. Only the two Wi-Fi
 * methods catch exceptions; getNetworkType relies on null checks instead.
 */
package com.hpplay.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * The network the device is on, as the Android host reports it.
 */
public class NetworkUtil {
    private static final String TAG = "ML::NetworkUtil";

    /**
     * No connection, and any transport other than Wi-Fi, mobile or Ethernet, both report
     * NETWORK_NONE.
     */
    public enum NetworkType {
        NETWORK_NONE, NETWORK_WIFI, NETWORK_MOBILE, NETWORK_ETHERNET
    }

    public static NetworkType getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both lead to
        // NETWORK_NONE.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // An active network that is not yet connected also counts as none.
        if (info == null || !info.isConnected()) {
            return NetworkType.NETWORK_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.NETWORK_MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return NetworkType.NETWORK_ETHERNET;
            default:
                return NetworkType.NETWORK_NONE;
        }
    }

    /**
     * The BSSID of the connected Wi-Fi network without its colons; empty when it is not readable.
     */
    public static String getWifiBSSIDNoneColon(Context context) {
        try {
            // Any exception here, for example from a null manager, is logged and turns into an
            // empty string.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String bssid = wifi.getConnectionInfo().getBSSID();
            // Example: "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff".
            return bssid == null ? "" : bssid.replace(":", "");
        } catch (Exception e) {
            LeLog.w(TAG, e);
            return "";
        }
    }

    /**
     * The BSSIDs of the Wi-Fi networks in reach, comma-joined; empty when the scan results are
     * not readable.
     */
    public static String getWifiScanResults(Context context) {
        StringBuilder bssids = new StringBuilder();
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> results = wifi.getScanResults();
            // A null list yields an empty string. The separator goes before every entry after the
            // first, giving for example "x,y,z".
            for (int i = 0; results != null && i < results.size(); i++) {
                bssids.append(i > 0 ? "," : "").append(results.get(i).BSSID);
            }
        } catch (Exception e) {
            // BSSIDs appended before an exception are still returned, so the result may be
            // partial.
            LeLog.w(TAG, e);
        }
        return bssids.toString();
    }
}
