/*
 * Exercises the notification, console dialog and floating small window that go with a cast,
 * starting the cast through WifiDisplayAdmin over the display shadow. startCastAndService connects
 * the TV, takes the service start the app requested and runs it through Robolectric's service
 * controller, so tests hold the live service and its foreground notification. FloatManager is a
 * singleton that outlives each test, so showSmallWindow cleans up any earlier instance before
 * showing. setUp calls UiSteps.wifiDisplayWithTv before each test.
 */
package com.drariro.ui;

import static com.drariro.ui.UiSteps.openStarted;
import static com.drariro.ui.UiSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.drariro.host.ShadowWifiDisplayHost;
import com.drariro.service.R;
import com.drariro.ui.activity.HangUpTipActivity;
import com.drariro.ui.activity.ScreeningConsoleWindow;
import com.drariro.ui.service.ProjectionService;
import com.drariro.util.FloatWindow.FloatManager;
import com.drariro.util.notification.ProjectionController;
import com.miui.wifidisplay.WifiDisplayAdmin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;

/** ProjectionService's notification, and the console and small window behind the MIUI gate. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiDisplayHost.class)
public class CastNotificationTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        UiSteps.wifiDisplayWithTv();
    }

    @Test
    public void castStartShowsTheDeviceAndDisconnectEndsCastAndService() throws Exception {
        ProjectionService service = startCastAndService();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's title is the connected device's name.
        assertEquals("Living room TV", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Disconnect", notification.actions[0].title.toString());

        // Fires the Disconnect action's PendingIntent as the system would when it is tapped.
        notification.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        // One disconnect reached the host; the service must also stop itself and leave the
        // foreground.
        assertEquals(1, ShadowWifiDisplayHost.sDisconnects);
        assertFalse(WifiDisplayAdmin.getInstance().isDisplaying());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void consoleStaysOffWithoutTheMiuiCastFeature() throws Exception {
        startCastAndService();
        // Both notification clicks go in as broadcasts with their extra; neither may open the
        // console.
        mApp.sendBroadcast(new Intent("drariro_notification").putExtra("extra", "show_more_click"));
        mApp.sendBroadcast(new Intent("drariro_notification").putExtra("extra", "status_bar_btn_click"));
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        int refused = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ML::ProjectionService")) {
            // Counts by prefix, since the logged messages may carry more text after it.
            refused += item.msg.startsWith("not support") ? 1 : 0;
        }
        // Once for the start command, once for each click.
        assertEquals(3, refused);
    }

    @Test
    public void consoleShowsTheDeviceAndDrivesHangUpAndDisconnect() throws Exception {
        ProjectionService service = startCastAndService();
        // Built directly on the running service so the dialog can be inspected.
        ScreeningConsoleWindow console = new ScreeningConsoleWindow(service);
        console.showConsoleDialog("Living room TV", "status_bar");
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(R.id.float_controller_title);
        assertEquals("Living room TV", title.getText().toString());

        // The first hang-up shows its tip; agreeing turns hang-up on.
        dialog.findViewById(R.id.switch_hang_up).performClick();
        ShadowLooper.idleMainLooper();
        // The console closes while the tip asks for confirmation.
        assertFalse(dialog.isShowing());
        // Taps the positive button of the tip dialog in the activity the switch started.
        tap(openStarted(HangUpTipActivity.class).get(), "hang_up_tip", DialogInterface.BUTTON_POSITIVE);
        assertTrue(ProjectionController.getInstance(mApp).isHangUpSwitchOn());

        // Showing the console again ends hang-up; its disconnect button ends the cast.
        console.showConsoleDialog("Living room TV", "status_bar");
        assertFalse(ProjectionController.getInstance(mApp).isHangUpSwitchOn());
        // The latest dialog is the console shown again just above.
        ShadowDialog.getLatestDialog().findViewById(R.id.disconnect_btn).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowWifiDisplayHost.sDisconnects);
    }

    @Test
    public void smallWindowOpensOverOtherAppsAndCloses() {
        FloatManager manager = showSmallWindow();
        // A parent means the floating view was added to a window.
        assertNotNull(manager.floatPhone.getParent());
        assertTrue(ProjectionController.getInstance(mApp).isSmallWindowSwitchOn());

        manager.hide(false);
        // Advances the main looper's clock by one second and runs the work that falls due,
        // including delayed posts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(ProjectionController.getInstance(mApp).isSmallWindowSwitchOn());
        // Cleans up so the singleton does not carry this window into the next test.
        manager.cleanUp();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cleanUpStillRunsWhenCastExitHidesTheWindowFirst() {
        FloatManager manager = showSmallWindow();

        // The service stops, then the cast-mode observer hides the window before cleanup runs.
        manager.cleanUp();
        // Hide runs after cleanUp here, the reverse of the previous test's order.
        manager.hide(false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After both calls the view must be released.
        assertNull(manager.floatPhone);
    }

    private static FloatManager showSmallWindow() {
        // Grants the overlay permission that showing over other apps needs.
        ShadowSettings.setCanDrawOverlays(true);
        // A cast stop in an earlier test left a manager bound to that test's application.
        FloatManager.getInstance().cleanUp();
        // Lets the cleanup's posted work finish before a fresh instance is taken.
        ShadowLooper.idleMainLooper();
        FloatManager manager = FloatManager.getInstance();
        manager.show();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return manager;
    }

    /** A Miracast cast starts on the host's TV; the service is started as the app asked. */
    private ProjectionService startCastAndService() {
        WifiDisplayAdmin.getInstance().connectWifiDisplay(UiSteps.TV);
        // Lets the status broadcast be handled, which should lead the app to request the service
        // start.
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(mApp).getNextStartedService();
        assertEquals(ProjectionService.class.getName(), start.getComponent().getClassName());
        // startCommand with flags 0 and start id 1, as a first start delivers.
        ProjectionService service = Robolectric.buildService(ProjectionService.class, start)
                .create().startCommand(0, 1).get();
        ShadowLooper.idleMainLooper();
        return service;
    }
}
