/*
 * Holds a static Wi-Fi display status that the app reads through DisplayManagerGlobal and changes
 * with its scan, connect and disconnect calls. Every change goes through update, which builds a
 * new status and broadcasts it, so receivers and later getWifiDisplayStatus calls see the same
 * state. Sinks added by tests become the display list only while a scan runs. The disconnect count
 * is public so tests can assert how often the app disconnected.
 */
package com.drariro.host;

import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.WifiDisplay;
import android.hardware.display.WifiDisplayStatus;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayManagerGlobal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the host's Wi-Fi display service with sinks in range: Robolectric's display
 * manager reports no Wi-Fi displays, so this one keeps the status as the system does and sends
 * WIFI_DISPLAY_STATUS_CHANGED on every change. A connect goes to connecting at once and to
 * connected once that broadcast has been handled. Disconnects are counted.
 */
@Implements(value = DisplayManagerGlobal.class, isInAndroidSdk = false)
public class ShadowWifiDisplayHost extends ShadowDisplayManagerGlobal {
    /**
     * Copy-on-write because update reads it while tests may add to it.
     */
    private static final List<WifiDisplay> sSinks = new CopyOnWriteArrayList<>();
    /**
     * Replaced whole on each change and read from other threads, hence volatile.
     */
    private static volatile WifiDisplayStatus sStatus = new WifiDisplayStatus();
    public static volatile int sDisconnects;

    /** A Miracast sink in range: listed while a scan runs. */
    public static void addSink(String deviceAddress, String deviceName) {
        // A new sink appears in the status only at the next update made while scanning.
        sSinks.add(new WifiDisplay(deviceAddress, deviceName, null, true, true, false));
    }

    /** Robolectric resets only its own shadows: each test's set-up calls this first. */
    public static void reset() {
        sSinks.clear();
        sStatus = new WifiDisplayStatus();
        sDisconnects = 0;
    }

    @Implementation
    @Override
    protected WifiDisplayStatus getWifiDisplayStatus() {
        return sStatus;
    }

    @Implementation
    protected void startWifiDisplayScan() {
        // Keeps the active display as it is; only the scan state and the display list change.
        update(WifiDisplayStatus.SCAN_STATE_SCANNING, sStatus.getActiveDisplayState(),
                sStatus.getActiveDisplay());
    }

    @Implementation
    protected void stopWifiDisplayScan() {
        // Stopping keeps the last display list, because update reuses it whenever no scan runs.
        update(WifiDisplayStatus.SCAN_STATE_NOT_SCANNING, sStatus.getActiveDisplayState(),
                sStatus.getActiveDisplay());
    }

    @Implementation
    protected void connectWifiDisplay(String deviceAddress) {
        // An unknown address changes nothing and sends nothing, so that connect never progresses.
        for (WifiDisplay sink : sSinks) {
            if (sink.getDeviceAddress().equals(deviceAddress)) {
                update(sStatus.getScanState(), WifiDisplayStatus.DISPLAY_STATE_CONNECTING, sink);
                // Posted after the CONNECTING broadcast, so CONNECTED is applied on a later
                // main-looper turn; it takes the scan state current at that time.
                new Handler(Looper.getMainLooper()).post(() -> update(sStatus.getScanState(),
                        WifiDisplayStatus.DISPLAY_STATE_CONNECTED, sink));
                return;
            }
        }
    }

    @Implementation
    protected void disconnectWifiDisplay() {
        sDisconnects++;
        // Clears the active display, so receivers get no device address for the end.
        update(sStatus.getScanState(), WifiDisplayStatus.DISPLAY_STATE_NOT_CONNECTED, null);
    }

    private static void update(int scanState, int activeDisplayState, WifiDisplay activeDisplay) {
        // While scanning the list is every added sink; otherwise the previous list stays.
        WifiDisplay[] displays = scanState == WifiDisplayStatus.SCAN_STATE_SCANNING
                ? sSinks.toArray(new WifiDisplay[0]) : sStatus.getDisplays();
        sStatus = new WifiDisplayStatus(WifiDisplayStatus.FEATURE_STATE_ON, scanState,
                activeDisplayState, activeDisplay, displays, null);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DisplayManager.ACTION_WIFI_DISPLAY_STATUS_CHANGED)
                        .putExtra(DisplayManager.EXTRA_WIFI_DISPLAY_STATUS, sStatus));
    }
}
