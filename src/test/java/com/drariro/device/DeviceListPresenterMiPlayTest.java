/*
 * Mirrors the screen to the TV that MiPlayHost starts, through a DeviceListPresenter, then
 * disconnects. It checks the TV was asked for its device id, the status values the presenter
 * reports, and DrariRoCastManager's casting flag before and after. @After releases the picker
 * through MiPlayHost even when an assertion fails.
 */
package com.drariro.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drariro.MiPlayHost;
import com.drariro.client.service.presence.DrariRoCastManager;
import com.xiaomi.miplay_client.MiPlayService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The picker mirrors the screen to the stand-in's MiPlay TV and stops again. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListPresenterMiPlayTest {
    private DeviceListPresenter mPicker;

    @After
    public void release() {
        MiPlayHost.release(mPicker);
    }

    @Test
    public void mirrorsToTheMiPlayTvAndDisconnectsThroughItsConnection() {
        MiPlayService tv = MiPlayHost.start();
        List<Integer> status = new ArrayList<>();
        mPicker = MiPlayHost.mirror(status);

        // The TV is asked for a service with its own device id.
        assertTrue(tv.mCalls.contains("requestService " + tv.mDevice.getId()));
        // 1 connecting, 2 connected
        assertEquals(List.of(1, 2), status);
        // The manager counts the mirror as a cast once status 2 is reported.
        assertTrue(DrariRoCastManager.getInstance().isCasting());

        mPicker.disconnect();
        // The disconnect finishes on the main looper; idling runs it before the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(tv.mCalls.contains("disconnect"));
        // Disconnecting appends a third status, 3, after the two from connecting.
        assertEquals(List.of(1, 2, 3), status);
        assertFalse(DrariRoCastManager.getInstance().isCasting());
    }
}
