/*
 * Sends the endpoint-found broadcast with a chosen disctype bit mask and an optional mac, then
 * checks which activity the receiver starts. With no consent it starts the privacy dialog with the
 * NFC pending key, then the radios prompt, and finally NFCLoadingActivity carrying the mac. The
 * second test walks through the cases that start nothing: no mac, a mask without bit 4, an NFC
 * connect already running, and a display already connected. It ends with the one case that goes
 * through. Before each test, setUp puts the TV in reach and writes 2 to drariro_debug_mode.
 */
package com.drariro.ui;

import static com.drariro.ui.UiSteps.nextStarted;
import static com.drariro.ui.UiSteps.openStarted;
import static com.drariro.ui.UiSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.drariro.data.PrefWrapper;
import com.drariro.host.ShadowWifiDisplayHost;
import com.drariro.ui.activity.BaseActivity;
import com.drariro.ui.activity.NFCLoadingActivity;
import com.drariro.ui.activity.OpenWifiBleActivity;
import com.drariro.ui.activity.PrivacyDialogActivity;
import com.miui.wifidisplay.WifiDisplayAdmin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The endpoint-found broadcast of a tapped MiPlay tag, as the system sends it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiDisplayHost.class)
public class StartupReceiverTest {
    /**
     * The MAC sent in the broadcasts and expected back on the connect intent.
     */
    private static final String MAC = "02:00:00:00:00:b2";
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        UiSteps.wifiDisplayWithTv();
        // The host has no MiPlay; the debug screen's switch lifts that limit.
        Settings.System.putInt(mApp.getContentResolver(), "drariro_debug_mode", 2);
    }

    @Test
    public void tagWithMacLeadsThroughConsentAndRadiosToTheConnect() {
        // disctype 4 with a mac, before consent has been given.
        send(4, MAC);
        PrivacyDialogActivity privacy = openStarted(PrivacyDialogActivity.class).get();
        // The privacy dialog carries the NFC pending key, so after consent the flow goes on toward
        // the connect instead of the picker.
        assertEquals(BaseActivity.NFC, privacy.getIntent().getIntExtra(BaseActivity.EXTRA_PENDING_KEY, 0));
        tap(privacy, "privacy", DialogInterface.BUTTON_POSITIVE);
        // Bluetooth is off on the host, so the radios are asked for first.
        tap(openStarted(OpenWifiBleActivity.class).get(), "open_wifi_ble", DialogInterface.BUTTON_POSITIVE);
        Intent connect = nextStarted();
        assertEquals(NFCLoadingActivity.class.getName(), connect.getComponent().getClassName());
        // The mac from the broadcast reaches the connect activity unchanged.
        assertEquals(MAC, connect.getStringExtra("mac"));
    }

    @Test
    public void broadcastsThatCannotConnectOpenNothing() {
        // Without a mac, nothing starts.
        send(4, null);
        assertNull(nextStarted());
        // A mask of 3 (bits 1 and 2) has no bit 4, so nothing starts even with a mac.
        send(1 | 2, MAC);
        assertNull(nextStarted());

        PrefWrapper.setPermissionCTA(mApp, true);
        // isActive is static; the finally resets it so a failed send cannot leave it set for later
        // tests.
        NFCLoadingActivity.isActive = true;
        try {
            send(4, MAC);
        } finally {
            NFCLoadingActivity.isActive = false;
        }
        assertNull(nextStarted());
        // While a Wi-Fi display is connected the tag starts nothing; the display is disconnected
        // afterwards so the last case starts from idle.
        WifiDisplayAdmin.getInstance().connectWifiDisplay(UiSteps.TV);
        send(4, MAC);
        assertNull(nextStarted());
        WifiDisplayAdmin.getInstance().disconnectWifiDisplay();

        // With consent and both radios on, the tag goes straight to the connect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A mask of 5 holds bits 4 and 1.
        send(4 | 1, MAC);
        assertEquals(NFCLoadingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Builds the action intent with disctype and the name "Speaker", adding the mac only when it
     * is non-null so the no-mac case carries no extra at all. It then idles the main looper so the
     * receiver has finished before the test checks.
     */
    private void send(int discType, String mac) {
        Intent intent = new Intent("com.xiaomi.mi_connect_service.mi_play_endpoint_found")
                .putExtra("disctype", discType).putExtra("name", "Speaker");
        if (mac != null) {
            intent.putExtra("mac", mac);
        }
        mApp.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }
}
