/*
 * Simulates the user and system events the app reacts to, and holds the set-up and tear-down every
 * test here shares. Events go in as real broadcasts on the Robolectric application, followed by an
 * idle of the main looper, so receivers have already run when each method returns. logged reads
 * Robolectric's captured log so tests can count what the app did. The tests call setUp first and
 * tearDown last.
 */
package com.drariro.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.drariro.McsClient;
import com.drariro.data.PrefWrapper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** What the user and the phone's system do around the program in a run: consent, Wi-Fi. */
public final class Phone {
    private Phone() {
    }

    /**
     * The state every run starts from: no consent yet, SSDP searches kept on loopback, the host's
     * Wi-Fi display with no sinks, and binds of the Lelink SDK's service refused as for a missing
     * service. These runs leave the Lelink SDK out: its scans would only be refused by the cloud
     * stand-in, which LelinkBrowseStartTest covers.
     */
    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Clears the sinks, the status and the disconnect count that an earlier test in the same
        // JVM left in the shadow's statics.
        ShadowWifiDisplayHost.reset();
        System.setProperty("drariro.ssdp.address", "127.0.0.1:1900");
        // Declaring the service unbindable makes Robolectric refuse binds to that component.
        Shadows.shadowOf(app).declareComponentUnbindable(new ComponentName(app,
                "com.hpplay.sdk.source.process.LelinkSdkService"));
    }

    /** The user agrees in the privacy dialog, which records it and tells Mcs. */
    public static void agreePrivacy() {
        Application app = RuntimeEnvironment.getApplication();
        // The flag is written before the broadcast, so anything that reads the preference while
        // handling it already sees the consent.
        PrefWrapper.setPermissionCTA(app, true);
        app.sendBroadcast(new Intent("drariro.action.cta.agree"));
        // Runs the broadcast's receivers before returning.
        ShadowLooper.idleMainLooper();
    }

    /** The system reports the Wi-Fi network connected. */
    public static void connectWifi() {
        // The NetworkInfo is connected, of type Wi-Fi, with subtype 0 and marked available.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(
                        WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                                0, true, NetworkInfo.State.CONNECTED)));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Ends the run's Mcs and waits until its AirKan discovery has stopped, since the singletons
     * that discovery goes through outlive the test.
     */
    public static void tearDown() {
        McsClient.destroy();
        // Waits until every start log line of that discovery has a matching stop log line; two
        // starts with one stop keeps it waiting.
        Await.until("airkan scan stopped", 5000, () -> logged("ML::ProtocolManager", "scan airkan")
                == logged("ML::ProtocolManager", "Bonjour stopped"));
    }

    /** How often the app logged this message under this tag. */
    public static int logged(String tag, String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // An exact match, so a message that only starts with the text is not counted.
            if (item.msg.equals(message)) {
                count++;
            }
        }
        return count;
    }
}
