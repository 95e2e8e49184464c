package com.drariro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.drariro.client.service.presence.DrariRoCastManager;
import com.drariro.client.service.type.DeviceType;
import com.drariro.client.service.type.DrariRoDevice;
import com.drariro.device.DeviceListPresenter;
import com.drariro.host.Await;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.mirror.MirrorHost;
import com.hpplay.sdk.source.mirror.ScreenCastService;
import com.hpplay.sdk.source.permission.ScreenCaptureActivity;
import com.miui.lelink.LeLinkController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import standin.lelink.LelinkCloud;
import standin.lelink.LelinkMirrorReceiver;
import standin.lelink.LelinkReceiver;

/**
 * The picker selects a Lelink TV: the app asks for screen capture consent, the user agrees, the
 * mirror session reaches the TV, and stopping the cast tears it down.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MirrorHost.ShadowScreenCodec.class, MirrorHost.ShadowProjectionCompat.class})
public class LelinkPickerMirrorTest {

    @Test
    public void mirrorFromThePickerWithConsent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LelinkSdkHost.register();
        LelinkCloud cloud = LelinkSdkHost.startCloud();
        // The returned service is not started by the framework here; the test calls its
        // onStartCommand itself once the app asks for it.
        ScreenCastService screen = MirrorHost.init();
        LelinkReceiver tv = new LelinkReceiver("Lelink TV", "uid-lelink", "6.0", 0);
        tv.serve();
        LelinkMirrorReceiver mirror = new LelinkMirrorReceiver();
        mirror.start();
        try {
            BrowserInfo entry = new BrowserInfo(1, 1);
            entry.setName("Lelink TV");
            entry.setUid("uid-lelink");
            entry.setIp("127.0.0.1");
            entry.setPort(mirror.getPort());
            entry.setExtras(new HashMap<>(Map.of("airplay", String.valueOf(tv.getAirplayPort()),
                    "lelinkport", String.valueOf(mirror.getPort()))));
            LelinkServiceInfo info = new LelinkServiceInfo();
            info.updateByBroserInfo(1, entry);
            // The device's id is the loopback address, the same as its ip.
            DrariRoDevice device = new DrariRoDevice("127.0.0.1", DeviceType.LELINK);
            device.setName("Lelink TV");
            device.setIp("127.0.0.1");
            device.setDevice(info);
            // The app's Lelink scan makes the controller, which binds the SDK.
            LeLinkController.getInstance();
            DeviceListPresenter picker = new DeviceListPresenter(app, false);
            picker.startScan();
            // Idling runs the scan's posted work before connect is called.
            ShadowLooper.idleMainLooper();
            // The second idle lets connect post the start of the consent activity, which the next
            // lines read.
            picker.connect(device, null);
            ShadowLooper.idleMainLooper();

            // The consent activity asks the system dialog; the user agrees.
            Intent ask = shadowOf(app).getNextStartedActivity();
            assertEquals(ScreenCaptureActivity.class.getName(), ask.getComponent().getClassName());
            Activity consent = Robolectric.buildActivity(ScreenCaptureActivity.class, ask).setup().get();
            ShadowActivity.IntentForResult dialog = shadowOf(consent).getNextStartedActivityForResult();
            shadowOf(consent).receiveResult(dialog.intent, Activity.RESULT_OK, MirrorHost.consent());
            // The consent activity must finish itself once it has the result.
            assertTrue(consent.isFinishing());

            // The player connects the TV, then starts and binds the screen cast service; the
            // main looper runs a task at a time so the start comes before the bind's connection,
            // as on a device.
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            Intent start = null;
            // Polls for up to five seconds. Each pass drains the recorded service starts looking
            // for ScreenCastService. If none is found and the looper is empty, it sleeps so
            // background threads can post. Otherwise it runs exactly one main task, so the start
            // is seen before later tasks such as the bind's connection run.
            for (long end = System.currentTimeMillis() + 5000; start == null && System.currentTimeMillis() < end; ) {
                for (Intent i = shadowOf(app).getNextStartedService(); i != null && start == null;
                        i = shadowOf(app).getNextStartedService()) {
                    // Any other started service is skipped, since the assignment leaves start null
                    // for it.
                    start = ScreenCastService.class.getName().equals(i.getComponent().getClassName()) ? i : null;
                }
                if (start == null && main.isIdle()) {
                    Thread.sleep(10);
                } else if (start == null) {
                    main.runOneTask();
                }
            }
            assertNotNull(start);
            // Start id 1 and no flags, as the first start of a service would get.
            screen.onStartCommand(start, 0, 1);
            // The await message includes the steps so far, so a timeout shows how far the session
            // got.
            Await.until("session recorded " + mirror.getSteps(), 10000, () -> mirror.getSteps().contains("RECORD")
                    && DrariRoCastManager.getInstance().isCasting());
            // Only the first five steps and their order are asserted; any later steps are not
            // checked.
            assertEquals(Arrays.asList("DESCRIBE", "ANNOUNCE", "SETUP video 52523", "SETUP audio", "RECORD"),
                    mirror.getSteps().subList(0, 5));

            // The stop goes through the controller singleton, not the picker, and the teardown is
            // awaited before the picker is released.
            LeLinkController.getInstance().stop();
            Await.until("session torn down " + mirror.getSteps(), 10000, () -> mirror.getSteps().contains("TEARDOWN")
                    && !DrariRoCastManager.getInstance().isCasting());
            picker.release();
        } finally {
            mirror.close();
            tv.close();
            cloud.close();
        }
    }
}
