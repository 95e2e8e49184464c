/*
 * Drives the quick-settings tile service against the shadow Wi-Fi display host. onStartListening
 * sets the tile's state and label from whether a cast is running, and restarts ProjectionService
 * when needed. onClick disconnects a running cast, does nothing while an NFC connect runs, and
 * otherwise opens the privacy dialog or the picker depending on stored consent. startMiracast
 * connects the TV and empties the started-service queue, so each check sees only the starts the
 * tile itself caused.
 */
package com.drariro.ui;

import static com.drariro.ui.UiSteps.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.service.quicksettings.Tile;

import com.drariro.data.PrefWrapper;
import com.drariro.host.ShadowWifiDisplayHost;
import com.drariro.ui.activity.BaseActivity;
import com.drariro.ui.activity.DisplayDialogActivity;
import com.drariro.ui.activity.NFCLoadingActivity;
import com.drariro.ui.activity.PrivacyDialogActivity;
import com.drariro.ui.service.DrariRoTileService;
import com.drariro.ui.service.ProjectionService;
import com.miui.wifidisplay.WifiDisplayAdmin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The quick-settings tile, with the host's Wi-Fi display as the casting back end. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiDisplayHost.class)
public class TileTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test method, so every test gets a freshly created tile
     * service.
     */
    private final DrariRoTileService mTile = Robolectric.buildService(DrariRoTileService.class).create().get();

    @Before
    public void setUp() {
        UiSteps.wifiDisplayWithTv();
    }

    @Test
    public void tileIsActiveOnlyWhileMirroringAndRestartsTheNotification() {
        mTile.onStartListening();
        // With nothing connected the tile is inactive and labelled "Cast".
        assertEquals(Tile.STATE_INACTIVE, mTile.getQsTile().getState());
        assertEquals("Cast", mTile.getQsTile().getLabel());

        startMiracast();
        mTile.onStartListening();
        // Once Miracast is connected, the same call marks the tile active.
        assertEquals(Tile.STATE_ACTIVE, mTile.getQsTile().getState());
        // ProjectionService is not running: the tile starts it again, with a title to show.
        Intent restart = shadowOf(mApp).getNextStartedService();
        // startMiracast emptied the queue, so this start came from onStartListening.
        assertEquals(ProjectionService.class.getName(), restart.getComponent().getClassName());
        assertEquals("Casting your screen", restart.getStringExtra("title"));
        assertEquals(ProjectionService.TYPE_CAST, restart.getIntExtra("type", -1));
    }

    @Test
    public void clickWithoutCastOpensPrivacyThenPicker() {
        mTile.onClick();
        Intent privacy = nextStarted();
        assertEquals(PrivacyDialogActivity.class.getName(), privacy.getComponent().getClassName());
        // The SCAN pending key makes the privacy dialog go on to the picker once consent is given.
        assertEquals(BaseActivity.SCAN, privacy.getIntExtra(BaseActivity.EXTRA_PENDING_KEY, 0));

        PrefWrapper.setPermissionCTA(mApp, true);
        mTile.onClick();
        // With consent stored, the same click opens the picker directly.
        assertEquals(DisplayDialogActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void clickWhileCastingOrConnectingOpensNothing() {
        PrefWrapper.setPermissionCTA(mApp, true);
        startMiracast();
        mTile.onClick();
        ShadowLooper.idleMainLooper();
        // A click while casting disconnects exactly once and sets WIFI_DISPLAY_ON to 0, and opens
        // no activity.
        assertEquals(1, ShadowWifiDisplayHost.sDisconnects);
        assertEquals(0, Settings.Global.getInt(mApp.getContentResolver(), Settings.Global.WIFI_DISPLAY_ON, -1));
        assertNull(nextStarted());

        // An NFC connect in progress keeps the picker closed.
        NFCLoadingActivity.isActive = true;
        // The finally resets the static flag so a failing click does not leave it set for other
        // tests.
        try {
            mTile.onClick();
        } finally {
            NFCLoadingActivity.isActive = false;
        }
        assertNull(nextStarted());
        // The cast was already ended by the first click, so the count stays at 1.
        assertEquals(1, ShadowWifiDisplayHost.sDisconnects);
    }

    /** Connects the host's TV through the app's admin; the cast start is broadcast and handled. */
    private void startMiracast() {
        // Connects the TV given to the host in setUp.
        WifiDisplayAdmin.getInstance().connectWifiDisplay(UiSteps.TV);
        // Lets the broadcast for the start of the cast be handled before the queue is emptied.
        ShadowLooper.idleMainLooper();
        // The cast start itself started ProjectionService with the device name.
        while (shadowOf(mApp).getNextStartedService() != null) {
            // getNextStartedService removes one intent per call and returns null when the queue is
            // empty, so the loop leaves the queue empty.
            continue;
        }
    }
}
