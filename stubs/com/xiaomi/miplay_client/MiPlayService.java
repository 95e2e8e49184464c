/*
 * Stands in for the MiPlay system service (package com.xiaomi.miplay_client) that MiracastClient
 * binds by the action com.xiaomi.miplay.action.MIPLAY_CLIENT_SERVICE_V2. A plain binder: it reports
 * one TV at 127.0.0.1, accepts the connection to it, records the calls it receives and, during a
 * slideshow, asks the client for the next photo through its callback.
 */
package com.xiaomi.miplay_client;

import android.os.Bundle;
import android.os.RemoteException;

import com.xiaomi.miplay.client.IMiPlayClientCallback;
import com.xiaomi.miplay.client.IMiPlayClientV2;
import com.xiaomi.miplay.client.IMiPlayConnection;
import com.xiaomi.miplay.client.MiPlayDevice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MiPlayService extends IMiPlayClientV2.Stub {
    public static final String PACKAGE = "com.xiaomi.miplay_client";
    public static final String ACTION_V2 = "com.xiaomi.miplay.action.MIPLAY_CLIENT_SERVICE_V2";
    public static final String ACTION_V1 = "com.xiaomi.miplay.action.MIPLAY_CLIENT_SERVICE";
    private static final long SLIDE_INTERVAL_MS = 500;

    public final MiPlayDevice mDevice = new MiPlayDevice(1, "Living room TV", "127.0.0.1",
            "02:00:00:00:00:01", "02:00:00:00:00:02");
    // One line per call received, e.g. "showPhoto /sdcard/a.jpg"; "slide <path>" for each photo the
    // slideshow pulled and showed.
    public final List<String> mCalls = new CopyOnWriteArrayList<>();
    public volatile IMiPlayClientCallback mCallback;

    private volatile boolean mDiscovering;
    private volatile String mShowing;
    private ScheduledExecutorService mSlideshow;

    private final IMiPlayConnection.Stub mConnection = new IMiPlayConnection.Stub() {
        @Override
        public void disconnect() throws RemoteException {
            mCalls.add("disconnect");
            stopSlides();
            mCallback.onDisconnect();
        }
    };

    @Override
    public void init(String id, int type, IMiPlayClientCallback callback) throws RemoteException {
        mCalls.add("init " + id);
        mCallback = callback;
        callback.onInitSuccess();
    }

    @Override
    public void unInit(String id) {
        mCalls.add("unInit " + id);
        stopSlides();
        mDiscovering = false;
        mCallback = null;
    }

    @Override
    public void startDiscovery(String id, int deviceType) throws RemoteException {
        mCalls.add("startDiscovery " + deviceType);
        mDiscovering = true;
        // The one fixed device is reported at once, before startDiscovery returns, whatever
        // deviceType asks for, and no network is searched.
        mCallback.onDeviceFound(mDevice);
    }

    @Override
    public void stopDiscovery(String id) {
        mCalls.add("stopDiscovery");
        mDiscovering = false;
    }

    @Override
    public boolean isDiscovering(String id) {
        return mDiscovering;
    }

    @Override
    public int requestService(String id, MiPlayDevice device) throws RemoteException {
        mCalls.add("requestService " + device.getId());
        // Connect and display success both come at once, before this returns 0, for any device
        // passed in; no receiver is reached.
        mCallback.onConnectSuccess(mConnection, new Bundle());
        mCallback.onDisplaySuccess(mConnection, new Bundle());
        return 0;
    }

    /**
     * The sizes are fixed and reflect no real screen.
     */
    @Override
    public int getDeviceInfo(int deviceInfoType) {
        // 1 asks for the screen width, 2 for its height.
        return deviceInfoType == 1 ? 1920 : deviceInfoType == 2 ? 1080 : -1;
    }

    @Override
    public boolean isSupportPhoto() {
        return true;
    }

    @Override
    public int startShow() {
        mCalls.add("startShow");
        return 0;
    }

    @Override
    public int showPhoto(String mediaPath) {
        mCalls.add("showPhoto " + mediaPath);
        mShowing = mediaPath;
        return 0;
    }

    @Override
    public int rotatePhoto(String mediaPath, boolean rotate, float degree) {
        mCalls.add("rotatePhoto " + mediaPath + " " + degree);
        return 0;
    }

    @Override
    public int zoomPhoto(String mediaPath, int zoomLength, int scaleState, int displayWidth,
            int displayHeight, int offsetX, int offsetY, float moveRatio) {
        mCalls.add("zoomPhoto " + mediaPath + " " + moveRatio);
        return 0;
    }

    @Override
    public synchronized int startSlideshow(int mediaType, boolean vice) {
        mCalls.add("startSlideshow " + mediaType + " " + vice);
        stopSlides();
        mSlideshow = Executors.newSingleThreadScheduledExecutor();
        // Each tick, every 500 ms, asks the client for the photo after the one shown; there is no
        // timer of its own on a receiver.
        mSlideshow.scheduleWithFixedDelay(this::slide, SLIDE_INTERVAL_MS, SLIDE_INTERVAL_MS,
                TimeUnit.MILLISECONDS);
        return 0;
    }

    @Override
    public int stopSlideshow() {
        mCalls.add("stopSlideshow");
        stopSlides();
        return 0;
    }

    @Override
    public int stopShow() {
        mCalls.add("stopShow");
        stopSlides();
        return 0;
    }

    // The TV moves on by itself: it asks the phone which photo follows the one it shows.
    private void slide() {
        try {
            String next = mCallback.getNextPhoto(mShowing, false);
            if (next != null && !next.isEmpty()) {
                mShowing = next;
                mCalls.add("slide " + next);
            }
        } catch (Exception e) {
            mCalls.add("slide failed " + e);
        }
    }

    private synchronized void stopSlides() {
        if (mSlideshow != null) {
            mSlideshow.shutdownNow();
            mSlideshow = null;
        }
    }
}
