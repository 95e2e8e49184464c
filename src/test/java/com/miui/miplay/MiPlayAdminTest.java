/*
 * Checks MiPlayAdmin under Robolectric in two cases. In the first, both MiPlayService bind actions
 * are declared unbindable, and the test takes the singleton through a failed scan, a stop and a
 * second scan, reading getState after each. In the second, MiPlayHost.install supplies a service
 * whose mCallback the test calls directly and whose mCalls records what the admin sends. That lets
 * photo requests be traced to the data source and a slideshow start to the service. Both tests use
 * the getInstance singleton, and release runs after each one.
 */
package com.miui.miplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.drariro.MiPlayHost;
import com.drariro.sdk.photo.IPhotoCastDataSource;
import com.xiaomi.miplay.client.sdk.MiPlayClient;
import com.xiaomi.miplay_client.MiPlayService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MiPlayAdminTest {
    // MiPlayAdmin's states
    private static final int IDLE = 0;
    private static final int INIT_FAILED = 2;

    @After
    public void release() {
        MiPlayHost.release(null);
    }

    @Test
    public void missingServiceFailsInitAndTheNextScanTriesAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // Both actions are made unbindable so that neither bind can succeed.
        shadowOf(app).declareActionUnbindable(MiPlayService.ACTION_V2);
        shadowOf(app).declareActionUnbindable(MiPlayService.ACTION_V1);
        MiPlayAdmin admin = MiPlayAdmin.getInstance();

        admin.startScan();
        // Runs the tasks queued on the main looper, so the result of init is in before getState is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(INIT_FAILED, admin.getState());
        admin.stopScan();
        assertEquals(IDLE, admin.getState());
        admin.startScan();
        // The looper is not idled here, yet the state is already INIT_FAILED when startScan
        // returns, so this second attempt fails without any posted task running.
        assertEquals(INIT_FAILED, admin.getState());
    }

    @Test
    public void photoCallsPassOnWhatTheyGet() throws Exception {
        MiPlayService tv = MiPlayHost.install();
        MiPlayAdmin admin = MiPlayAdmin.getInstance();
        admin.startScan();
        ShadowLooper.idleMainLooper();
        final List<String> asked = new ArrayList<>();
        admin.setPhotoDataSource(new IPhotoCastDataSource.Stub() {
            @Override
            public String getNextPhoto(String current, boolean preload) {
                asked.add("next " + current + " " + preload);
                // The return value is never checked; only the arguments recorded in asked are.
                return "";
            }

            @Override
            public String getPrevPhoto(String current, boolean preload) {
                asked.add("prev " + current + " " + preload);
                return "";
            }
        });

        tv.mCallback.getNextPhoto("/a.jpg", false);
        tv.mCallback.getPrevPhoto("/a.jpg", false);
        assertEquals(List.of("next /a.jpg false", "prev /a.jpg false"), asked);

        admin.startPhotoSlideshow();
        admin.stopPhotoSlideshow();
        // Passing mCalls as the message lists every recorded call when the expected one is
        // missing; contains lets other calls, such as any from stopPhotoSlideshow, sit beside it.
        assertTrue(tv.mCalls.toString(), tv.mCalls.contains(
                "startSlideshow " + MiPlayClient.MIRROR_PHOTO_CONTROL + " true"));
    }
}
