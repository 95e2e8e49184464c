/*
 * Drives the device picker end to end under Robolectric. A bound Mcs client calls showScanList,
 * and each activity the app then starts is opened in turn through open. The test taps dialog
 * buttons by fragment tag, feeds discovery results into the DeviceManager singleton, and advances
 * the main looper so scans and timeouts fire. Results are read from the RecordingCallback's event
 * strings, from which activity starts next, and from preferences and Settings. Every opened
 * controller is destroyed in tearDown, and DeviceManager is cleaned so devices found in one test
 * never show up in the next.
 */
package com.drariro.ui;

import static com.drariro.ui.UiSteps.dialog;
import static com.drariro.ui.UiSteps.nextStarted;
import static com.drariro.ui.UiSteps.openStarted;
import static com.drariro.ui.UiSteps.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drariro.McsClient;
import com.drariro.api.v1.aidl.IMcs;
import com.drariro.api.v1.aidl.IMcsScanListCallback;
import com.drariro.client.service.presence.DeviceManager;
import com.drariro.data.PrefWrapper;
import com.drariro.host.Await;
import com.drariro.host.Phone;
import com.drariro.host.ShadowWifiDisplayHost;
import com.drariro.service.R;
import com.drariro.ui.activity.DisplayDialogActivity;
import com.drariro.ui.activity.PrivacyDialogActivity;
import com.drariro.ui.activity.SpecificationActivity;
import com.drariro.ui.setting.DebugModeActivity;
import com.drariro.util.MiuiSdk;
import com.miui.bonjour.serviceinfo.impl.BonjourServiceInfoImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The device picker as a client app opens it through Mcs.showScanList. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWifiDisplayHost.class)
public class PickerTest {
    /**
     * Holds the controllers opened through open(), which tearDown destroys in the order they were
     * opened; activities that were started but never opened are not tracked here.
     */
    private final List<ActivityController<?>> mOpened = new ArrayList<>();
    /**
     * Receives the picker's results; each callback becomes one string, so a test can check a whole
     * event with a single assertEquals.
     */
    private final RecordingCallback mCallback = new RecordingCallback();

    @Before
    public void setUp() {
        // Resets the shadow Wi-Fi display and puts the TV at UiSteps.TV in reach before every
        // test, so connections and sinks from an earlier test are gone.
        UiSteps.wifiDisplayWithTv();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : mOpened) {
            // Pause, stop and destroy run the lifecycle back down from the resumed state that
            // openStarted leaves each activity in.
            controller.pause().stop().destroy();
        }
        // DeviceManager is a singleton that outlives each test; without clean, the AirKan devices
        // added here would appear as extra rows in later tests and break their row counts.
        DeviceManager.getsInstance().clean();
    }

    @Test
    public void consentThenTwoFoundDevicesThenSelectionReachesTheCallback() throws Exception {
        // Consent is not stored yet, so this request starts PrivacyDialogActivity rather than the
        // picker; flag 2 is the value that later asks for PARAM_ONLY_CONTENT.
        McsClient.bind().showScanList(mCallback, 2);
        // Lets the service's start of the privacy activity run before open looks for it in the
        // started-activity queue.
        ShadowLooper.idleMainLooper();
        PrivacyDialogActivity privacy = open(PrivacyDialogActivity.class);
        tap(privacy, "privacy", DialogInterface.BUTTON_POSITIVE);
        // The positive button stores consent, and the next request checks it before opening the
        // picker.
        assertTrue(PrefWrapper.isCTAAgreed(RuntimeEnvironment.getApplication()));

        DisplayDialogActivity picker = open(DisplayDialogActivity.class);
        // Bluetooth is off on the host: the picker asks first, then scans.
        tap(picker, "open_wifi_ble", DialogInterface.BUTTON_POSITIVE);
        // Once the radios prompt is accepted, the picker shows its "scan" dialog while discovery
        // runs.
        assertNotNull(dialog(picker, "scan"));
        DeviceManager.getsInstance().addAirKanDevice(airKanTv(0));
        DeviceManager.getsInstance().addAirKanDevice(airKanTv(1));
        // One second of looper time lets the picker take in both devices and replace the scan
        // dialog with "device_list".
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        ViewGroup rows = deviceRows(picker);
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("select 127.0.0.3 TV 1 airkan", mCallback.mEvents.get(0));
        // A selection that has reached the callback also finishes the picker.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void mirrorSelectionConnectsOverMiracast() throws Exception {
        agreeAndTurnOnBluetooth();
        // The debug screen's test mode limits the scan to Miracast, the protocol under test.
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "drariro_debug_mode", 1);
        // Both settings are written before showScanList, so they are in place by the time the
        // picker starts its scan.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("debug_single_protocol", "1").commit();
        McsClient.bind().showScanList(mCallback, 1);
        ShadowLooper.idleMainLooper();
        DisplayDialogActivity picker = open(DisplayDialogActivity.class);
        // The picker's scan reaches the host's Wi-Fi display, which finds its TV.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ViewGroup rows = deviceRows(picker);
        // Only the host's single Miracast sink shows up, because no AirKan device was added in
        // this test.
        assertEquals(1, rows.getChildCount());

        rows.getChildAt(0).performClick();
        // The connect goes through the shadow Wi-Fi display host rather than one idle of the main
        // looper, so the test polls for up to 5000 ms until the callback records an event.
        Await.until("connect result", 5000, () -> !mCallback.mEvents.isEmpty());
        // On success the key is the TV's address UiSteps.TV and the name is the one given to
        // addSink in wifiDisplayWithTv.
        assertEquals("success 02:00:00:00:00:a1 Living room TV", mCallback.mEvents.get(0));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void declinedConsentStartsNoScan() throws Exception {
        IMcs mcs = McsClient.bind();
        mcs.showScanList(mCallback, 1);
        ShadowLooper.idleMainLooper();
        tap(open(PrivacyDialogActivity.class), "privacy", DialogInterface.BUTTON_NEGATIVE);
        // A rejection starts no further activity; nextStarted returns null when the
        // started-activity queue is empty.
        assertNull(nextStarted());
        assertFalse(PrefWrapper.isCTAAgreed(RuntimeEnvironment.getApplication()));
        // The rejection is logged exactly once under this tag.
        assertEquals(1, Phone.logged("ML::Mcs", "CTA privacy receive reject"));

        // Still gated: the next request asks again; agreeing then opens the mirror picker.
        mcs.showScanList(mCallback, 1);
        ShadowLooper.idleMainLooper();
        tap(open(PrivacyDialogActivity.class), "privacy", DialogInterface.BUTTON_POSITIVE);
        Intent picker = nextStarted();
        assertEquals(DisplayDialogActivity.class.getName(), picker.getComponent().getClassName());
        // Flag 1 leaves PARAM_ONLY_CONTENT false, so the picker is not limited to content.
        assertFalse(picker.getBooleanExtra(DisplayDialogActivity.PARAM_ONLY_CONTENT, false));

        // Once agreed, Mcs opens the picker itself, with the content flag that display_flag 2 asks.
        mcs.showScanList(mCallback, 2);
        // With consent stored, showScanList starts the picker directly, with no privacy dialog and
        // no looper idle needed before the start shows in the queue.
        assertTrue(nextStarted().getBooleanExtra(DisplayDialogActivity.PARAM_ONLY_CONTENT, false));
    }

    @Test
    public void nothingFoundOffersRetryWhichScansAgain() throws Exception {
        agreeAndTurnOnBluetooth();
        McsClient.bind().showScanList(mCallback, 2);
        // Consent and Bluetooth are both on, so the picker opens straight into scanning with no
        // radios prompt.
        DisplayDialogActivity picker = open(DisplayDialogActivity.class);
        assertNotNull(dialog(picker, "scan"));
        // Sixty seconds of looper time with nothing found lets the scan give up; the picker swaps
        // the "scan" dialog for "device_none".
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertNotNull(dialog(picker, "device_none"));
        assertNull(dialog(picker, "scan"));

        // The positive button on "device_none" is the retry: it dismisses that dialog and shows
        // "scan" again.
        tap(picker, "device_none", DialogInterface.BUTTON_POSITIVE);
        assertNull(dialog(picker, "device_none"));
        assertNotNull(dialog(picker, "scan"));
        // A frame passes before the next discovery result, as on a device.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        DeviceManager.getsInstance().addAirKanDevice(airKanTv(0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The device added after the retry is shown, so the second scan is really listening.
        assertEquals(1, deviceRows(picker).getChildCount());
    }

    @Test
    public void helpPageOpensDebugModeAfterFiveTaps() throws Exception {
        agreeAndTurnOnBluetooth();
        McsClient.bind().showScanList(mCallback, 2);
        DisplayDialogActivity picker = open(DisplayDialogActivity.class);
        // The neutral button of the scan dialog starts the help page, SpecificationActivity.
        tap(picker, "scan", DialogInterface.BUTTON_NEUTRAL);
        SpecificationActivity help = open(SpecificationActivity.class);
        for (int i = 0; i < 4; i++) {
            help.findViewById(R.id.cast_image).performClick();
        }
        // Four taps on the cast image start nothing; the count has not reached five.
        assertNull(nextStarted());
        help.findViewById(R.id.cast_image).performClick();

        // The fifth tap started DebugModeActivity, which openStarted checks by class.
        DebugModeActivity debug = open(DebugModeActivity.class);
        ListView list = debug.findViewById(android.R.id.list);
        // Before the switch, the host reports supportMiPlay as false.
        assertFalse(MiuiSdk.supportMiPlay());
        // The second switch lifts the MiPlay limit through the drariro_debug_mode bits.
        list.performItemClick(null, 1, 1);
        assertEquals(2, Settings.System.getInt(debug.getContentResolver(), "drariro_debug_mode", 0));
        assertTrue(DrariRoApplication.isMiPlayDebugMode());
        assertTrue(MiuiSdk.supportMiPlay());
    }

    /**
     * Takes the activity the app started last through openStarted, keeps its controller for
     * tearDown and returns the resumed activity.
     */
    private <T extends android.app.Activity> T open(Class<T> activityClass) {
        ActivityController<T> controller = openStarted(activityClass);
        mOpened.add(controller);
        return controller.get();
    }

    /**
     * Stores consent and turns on the shadow Bluetooth adapter, so the picker skips both the
     * privacy dialog and the radios prompt.
     */
    private static void agreeAndTurnOnBluetooth() {
        PrefWrapper.setPermissionCTA(RuntimeEnvironment.getApplication(), true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * The dialog tagged "device_list" holds a view with id device_list whose first child holds one
     * row per device, so that child's child count is the number of devices shown.
     */
    private static ViewGroup deviceRows(DisplayDialogActivity picker) {
        ViewGroup list = dialog(picker, "device_list").getDialog().findViewById(R.id.device_list);
        return (ViewGroup) list.getChildAt(0);
    }

    private static BonjourServiceInfoImpl airKanTv(int i) {
        BonjourServiceInfoImpl info = new BonjourServiceInfoImpl();
        info.setName("TV " + i);
        info.setType("_airkan._tcp.");
        info.setIp("127.0.0." + (i + 2));
        info.setPort(6095);
        info.getProperties().put("wifiMac", "02:00:00:00:00:0" + i);
        return info;
    }

    /**
     * Turns each callback into one line, made of an event word followed by the arguments separated
     * by spaces.
     */
    private static class RecordingCallback extends IMcsScanListCallback.Stub {
        final List<String> mEvents = new ArrayList<>();

        @Override
        public void onSelectDevice(String id, String name, String type) {
            mEvents.add("select " + id + " " + name + " " + type);
        }

        @Override
        public void onConnectSuccess(String key, String name) {
            mEvents.add("success " + key + " " + name);
        }

        @Override
        public void onConnectFail(String key, String name) {
            mEvents.add("fail " + key + " " + name);
        }
    }
}
