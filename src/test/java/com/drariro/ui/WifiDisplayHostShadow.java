package com.drariro.ui;

import android.content.Intent;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.WifiDisplay;
import android.hardware.display.WifiDisplayStatus;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayManagerGlobal;

/**
 * The host's Wi-Fi display service with one Miracast TV in reach (Robolectric has none): a scan
 * finds the TV, a connect to its address shows it connected, a disconnect ends the session. Each
 * change is broadcast as the system does; disconnects are counted.
 */
@Implements(value = DisplayManagerGlobal.class, isInAndroidSdk = false)
public class WifiDisplayHostShadow extends ShadowDisplayManagerGlobal {
    public static final WifiDisplay TV =
            new WifiDisplay("02:00:00:00:00:a1", "Living room TV", null, true, true, false);

    private static volatile int sScanState;
    private static volatile int sDisplayState;
    public static volatile int sDisconnects;

    /** Robolectric resets its own shadows only: each test using the host calls this first. */
    public static void reset() {
        sScanState = WifiDisplayStatus.SCAN_STATE_NOT_SCANNING;
        sDisplayState = WifiDisplayStatus.DISPLAY_STATE_NOT_CONNECTED;
        sDisconnects = 0;
    }

    @Implementation
    protected void startWifiDisplayScan() {
        sScanState = WifiDisplayStatus.SCAN_STATE_SCANNING;
        broadcast();
    }

    @Implementation
    protected void stopWifiDisplayScan() {
        sScanState = WifiDisplayStatus.SCAN_STATE_NOT_SCANNING;
    }

    @Implementation
    protected void connectWifiDisplay(String deviceAddress) {
        if (TV.getDeviceAddress().equals(deviceAddress)) {
            sDisplayState = WifiDisplayStatus.DISPLAY_STATE_CONNECTED;
            broadcast();
        }
    }

    @Implementation
    protected void disconnectWifiDisplay() {
        sDisconnects++;
        sDisplayState = WifiDisplayStatus.DISPLAY_STATE_NOT_CONNECTED;
        broadcast();
    }

    @Override
    @Implementation
    protected WifiDisplayStatus getWifiDisplayStatus() {
        boolean connected = sDisplayState == WifiDisplayStatus.DISPLAY_STATE_CONNECTED;
        return new WifiDisplayStatus(WifiDisplayStatus.FEATURE_STATE_ON, sScanState, sDisplayState,
                connected ? TV : null, new WifiDisplay[]{TV}, null);
    }

    private static void broadcast() {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.hardware.display.action.WIFI_DISPLAY_STATUS_CHANGED"));
    }
}
