/*
 * Forwards each Wi-Fi display request (status query, scan start and stop, connect and disconnect)
 * straight to the given DisplayManager and returns its result unchanged, adding no state or checks
 * of its own. It also exposes the Settings.Global key of the Wi-Fi display switch.
 */
package com.drariro.miracast;

import android.hardware.display.DisplayManager;
import android.hardware.display.WifiDisplayStatus;
import android.provider.Settings;

/**
 * Static wrappers over the hidden Wi-Fi display calls of DisplayManager, so the hidden API is
 * reached in one place.
 */
public class DisplayManagerCompat {

    private DisplayManagerCompat() {
    }

    public static WifiDisplayStatus getWifiDisplayStatus(DisplayManager displayManager) {
        return displayManager.getWifiDisplayStatus();
    }

    public static void startWifiDisplayScan(DisplayManager displayManager) {
        displayManager.startWifiDisplayScan();
    }

    public static void stopWifiDisplayScan(DisplayManager displayManager) {
        displayManager.stopWifiDisplayScan();
    }

    /**
     * deviceAddress is passed on as given; the DisplayManager decides which display it names.
     */
    public static void connectWifiDisplay(DisplayManager displayManager, String deviceAddress) {
        displayManager.connectWifiDisplay(deviceAddress);
    }

    public static void disconnectWifiDisplay(DisplayManager displayManager) {
        displayManager.disconnectWifiDisplay();
    }

    /**
     * Name of the Settings.Global switch that turns Wi-Fi display on or off.
     */
    public static String getSettingsWifiDisplayFlag() {
        return Settings.Global.WIFI_DISPLAY_ON;
    }
}
