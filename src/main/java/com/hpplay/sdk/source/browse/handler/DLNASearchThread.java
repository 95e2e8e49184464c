/*
 * Drives DLNA discovery on a ControlPoint in its own thread. The constructor registers a listener
 * that forwards device add and remove events to the DeviceListener given to setDeviceListener,
 * holding this thread only weakly. run calls searchOnce repeatedly: the first successful pass
 * starts the control point and later passes send search requests. Each pass then waits 15 seconds
 * for the first four passes and 6 minutes from the fifth on. wakeUp cuts a wait short,
 * setSearchCount moves the pass count, and stopSearch stops the point and ends the loop.
 */
package com.hpplay.sdk.source.browse.handler;

import com.hpplay.cybergarage.upnp.ControlPoint;
import com.hpplay.cybergarage.upnp.Device;
import com.hpplay.cybergarage.upnp.device.DeviceChangeListener;
import com.hpplay.sdk.source.util.LogBridge;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * DLNA设备搜索类，独立线程，非阻滞搜索
 */
public class DLNASearchThread extends Thread {
    private static final String TAG = "DLNASearchThread";
    private static final long shortWaitMillis = TimeUnit.SECONDS.toMillis(15);//短时间
    private static final long longWaitMillis = TimeUnit.SECONDS.toMillis(6 * 60);//长时间
    private ControlPoint controlPoint;
    private boolean started;
    private boolean running = true;
    private int searchCount;
    private CyberDeviceListener deviceChangeListener;
    private DLNABrowserHandler.DeviceListener deviceListener;

    public DLNASearchThread(ControlPoint point) {
        super("DLNASearchThread");
        controlPoint = point;
        deviceChangeListener = new CyberDeviceListener(this);
        controlPoint.addDeviceChangeListener(deviceChangeListener);
    }

    private synchronized void searchOnce() {
        if (!running) {
            return;
        }
        try {
            if (started) {
                controlPoint.search();
                LogBridge.logDebug(TAG, "ControlPoint search...");
            } else {
                // The point is stopped before each start attempt. If start returns false, started
                // stays false, so the next pass tries to start again instead of searching.
                controlPoint.stop();
                boolean start = controlPoint.start();
                LogBridge.logDebug(TAG, "ControlPoint start:" + start);
                if (start) {
                    started = true;
                }
            }
        } catch (Exception e) {
            LogBridge.logWarning(TAG, e);
        }
        synchronized (this) {
            try {
                // The count keeps rising past 5, so waits stay long until setSearchCount lowers
                // it. For example, after setSearchCount(0), passes one to four wait 15 s and the
                // fifth waits 6 minutes.
                searchCount++;
                if (searchCount >= 5) {
                    // wait releases the monitor, which lets wakeUp and stopSearch enter and
                    // notify; a notify ends the wait at once and the loop runs another pass.
                    wait(longWaitMillis);
                } else {
                    wait(shortWaitMillis);
                }
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
        }
    }

    /**
     * 唤醒搜索
     */
    public void wakeUp() {
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * 设置搜索次数
     */
    public void setSearchCount(int searchCount) {
        synchronized (this) {
            this.searchCount = searchCount;
        }
    }

    public void setDeviceListener(DLNABrowserHandler.DeviceListener listener) {
        deviceListener = listener;
    }

    public void stopSearch() {
        synchronized (this) {
            // A non-null deviceChangeListener marks that the search has not yet been stopped, so a
            // second stopSearch skips stop and removal. Clearing running and calling wakeUp makes
            // run exit after the current pass.
            if (deviceChangeListener != null) {
                controlPoint.stop();
                controlPoint.removeDeviceChangeListener(deviceChangeListener);
                deviceChangeListener = null;
            }
            running = false;
            wakeUp();
        }
    }

    public void run() {
        while (running && controlPoint != null) {
            searchOnce();
        }
        super.run();
    }

    private static class CyberDeviceListener implements DeviceChangeListener {
        private static final String TAG = "CyberDeviceChangeListener";
        /**
         * The weak reference keeps the control point's listener list from holding this thread
         * reachable.
         */
        private WeakReference<DLNASearchThread> ownerRef;

        public CyberDeviceListener(DLNASearchThread owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void deviceAdded(Device device) {
            LogBridge.logInfo(TAG, "deviceAdded -->" + device);

            DLNASearchThread owner = ownerRef.get();
            if (owner != null && owner.deviceListener != null) {
                owner.deviceListener.deviceAdded(device);
            }
        }

        @Override
        public void deviceRemoved(Device device) {
            LogBridge.logInfo(TAG, "deviceRemoved -->" + device);
            DLNASearchThread owner = ownerRef.get();
            if (owner != null && owner.deviceListener != null) {
                owner.deviceListener.deviceRemoved(device);
            }
        }
    }
}
