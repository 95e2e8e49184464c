/*
 * Drives IPhotoCastService from a gallery's side against the MiPlayService TV that MiPlayHost
 * starts, and checks the commands the TV records in mCalls. Before each test the TV is started, a
 * DeviceListPresenter mirrors to it, and the photo cast service is bound. Setup then registers a
 * callback that logs each cast end into mEvents, and a data source that derives neighbouring
 * photos by suffixing the file name. The mirror is ended by broadcasting the disconnect action and
 * idling the main looper, so the receiver has run before anything is asserted.
 */
package com.drariro.client.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.drariro.MiPlayHost;
import com.drariro.device.DeviceListPresenter;
import com.drariro.host.Await;
import com.drariro.sdk.photo.IPhotoCastCallback;
import com.drariro.sdk.photo.IPhotoCastDataSource;
import com.drariro.sdk.photo.IPhotoCastService;
import com.xiaomi.miplay_client.MiPlayService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** A gallery casts photos over the running MiPlay mirror, as far as the stand-in MiPlay TV. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCastServiceTest {
    private MiPlayService mTv;
    private DeviceListPresenter mPicker;
    private IPhotoCastService mPhotoCast;
    /**
     * Written only by the init callbacks; it stays empty until a cast end reaches the gallery.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void mirrorAndBindPhotoCast() throws Exception {
        mTv = MiPlayHost.start();
        mPicker = MiPlayHost.mirror(new ArrayList<>());
        mPhotoCast = MiPlayHost.bindPhotoCast();
        // Each onEnd becomes one "onEnd" entry, so a test can count how many cast ends were
        // delivered.
        mPhotoCast.init(new IPhotoCastCallback.Stub() {
            @Override
            public void onEnd() {
                mEvents.add("onEnd");
            }
        });
        mPhotoCast.setDataSource(new IPhotoCastDataSource.Stub() {
            @Override
            public String getNextPhoto(String current, boolean preload) {
                // For /sdcard/DCIM/a.jpg this yields /sdcard/DCIM/a-next.jpg, the path the
                // slideshow test waits to see on the TV.
                return current.replace(".jpg", "-next.jpg");
            }

            @Override
            public String getPrevPhoto(String current, boolean preload) {
                return current.replace(".jpg", "-prev.jpg");
            }
        });
    }

    @After
    public void release() {
        // endMirrorAndMirrorAgain replaces mPicker, so this releases whichever picker is current.
        MiPlayHost.release(mPicker);
    }

    @Test
    public void showsRotatesAndZoomsPhotosOnTheMirroredTv() throws Exception {
        assertEquals(1, mPhotoCast.checkAccess());
        // The first show is also expected to open the show, which is why startShow appears among
        // the TV's calls.
        assertEquals(1, mPhotoCast.show("/sdcard/DCIM/a.jpg"));
        assertEquals(1, mPhotoCast.show("/sdcard/DCIM/b.jpg"));
        mPhotoCast.rotate("/sdcard/DCIM/b.jpg", 90f);
        mPhotoCast.zoom("/sdcard/DCIM/b.jpg", 0, 0, 100, 100, 1080, 1920, 2f);

        // containsAll ignores order and any other calls the TV logged.
        assertTrue(mTv.mCalls.containsAll(List.of("startShow", "showPhoto /sdcard/DCIM/a.jpg",
                "showPhoto /sdcard/DCIM/b.jpg", "rotatePhoto /sdcard/DCIM/b.jpg 90.0",
                "zoomPhoto /sdcard/DCIM/b.jpg 2.0")));
        assertEquals(mTv.mDevice.getName(), mPhotoCast.getCastingDeviceName());
        // The size is expected as {1920, 1080}, the reverse of the 1080 by 1920 view passed to
        // zoom.
        assertArrayEquals(new int[]{1920, 1080}, mPhotoCast.getCastingDeviceSize());
    }

    @Test
    public void slideshowPullsNextPhotosFromTheGalleryAndTheCastEndTellsIt() throws Exception {
        mPhotoCast.show("/sdcard/DCIM/a.jpg");
        mPhotoCast.startSlide();
        // The slideshow fetches the next photo on its own schedule, so the check polls for up to
        // 5000 ms.
        Await.until("next photo", 5000, () -> mTv.mCalls.contains("slide /sdcard/DCIM/a-next.jpg"));
        mPhotoCast.stopSlide();
        mPhotoCast.stop();
        assertTrue(mTv.mCalls.toString(), mTv.mCalls.containsAll(List.of(
                "slide /sdcard/DCIM/a-next.jpg", "stopSlideshow", "stopShow")));
        // Stopping the slideshow and the show from the gallery side delivers no onEnd.
        assertTrue(mEvents.isEmpty());

        // The mirror ends from the notification or the tile: the gallery hears of it.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.xiaomi.miplay.client.action.DISCONNECT_WIFIDISPLAY"));
        // The broadcast is queued on the main looper; idling it runs the receiver before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertTrue(mTv.mCalls.contains("disconnect"));
        assertEquals(List.of("onEnd"), mEvents);
    }

    @Test
    public void aNewMirrorStartsTheShowAgainWhenTheLastEndedWithoutStop() throws Exception {
        mPhotoCast.show("/sdcard/DCIM/a.jpg");
        endMirrorAndMirrorAgain();
        // Cleared so the exact list below holds only what the second show caused.
        mTv.mCalls.clear();
        mPhotoCast.show("/sdcard/DCIM/b.jpg");
        // The previous show was never stopped, so the new mirror needs startShow again before the
        // photo.
        assertEquals(List.of("startShow", "showPhoto /sdcard/DCIM/b.jpg"), mTv.mCalls);
    }

    @Test
    public void aFailedEndNoticeDoesNotSilenceTheNextCastEnd() throws Exception {
        // This callback throws on its first end only and records nothing. The count below can only
        // grow through the logging callback from setup, so the test expects that callback to still
        // be called after this one fails.
        mPhotoCast.init(new IPhotoCastCallback.Stub() {
            private boolean mFailed;

            @Override
            public void onEnd() throws RemoteException {
                if (!mFailed) {
                    mFailed = true;
                    throw new DeadObjectException();
                }
            }
        });
        endMirrorAndMirrorAgain();
        // Taken after the failed notice, so the check measures only the next end.
        int heard = mEvents.size();
        endMirror();
        assertEquals(heard + 1, mEvents.size());
    }

    /**
     * Sends the same action as the notification or tile, then idles the main looper so the
     * disconnect is handled before returning.
     */
    private void endMirror() {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.xiaomi.miplay.client.action.DISCONNECT_WIFIDISPLAY"));
        ShadowLooper.idleMainLooper();
    }

    /** The picker stops its scan and a new picker mirrors to the TV again. */
    private void endMirrorAndMirrorAgain() {
        endMirror();
        mPicker.release();
        // Stored back into mPicker so later show calls use the new mirror and @After releases it.
        mPicker = MiPlayHost.mirror(new ArrayList<>());
    }
}
