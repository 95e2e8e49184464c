/*
 * Tracks one casting session and fans its events out to weakly held ICastListener objects, to
 * remote callbacks from DrariRoApiCallback, to the mirror-screening flag through CommonUtil, to
 * the device cache and to StatHelper statistics. Callers are expected to report
 * onMirrorConnecting, then onStart or onFail, and onStop after a start, because each reported
 * duration subtracts a timestamp that an earlier call stored. One shared instance holds those
 * timestamps and the listener list, and the class lock guards that list. A RemoteException from a
 * remote callback is printed and the remaining steps still run.
 */
package com.drariro.client.service.presence;

import android.os.RemoteException;

import com.drariro.api.v1.aidl.IMcsMiracastConnectCallback;
import com.drariro.api.v1.aidl.IMcsScanListCallback;
import com.drariro.client.service.DrariRoApiCallback;
import com.drariro.client.service.statistic.StatHelper;
import com.drariro.client.service.type.DeviceType;
import com.drariro.client.service.type.DrariRoDevice;
import com.drariro.data.dao.CacheDeviceDao;
import com.drariro.ui.DrariRoApplication;
import com.drariro.ui.service.ProjectionService;
import com.drariro.util.CommonUtil;
import com.drariro.util.Log;
import com.drariro.util.TimeUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DrariRoCastManager {

    private static final String TAG = "ML::DrariRoCastManager";
    private static final DrariRoCastManager ourInstance = new DrariRoCastManager();
    /**
     * Static and volatile so that isCasting sees the latest value from any thread; onStart sets
     * it, and onStop and onFail clear it.
     */
    private static volatile boolean sCasting = false;
    /**
     * Milliseconds at which onStart ran; onStop measures the cast duration from it.
     */
    private long mCastTime = 0;
    /**
     * Milliseconds at which onMirrorConnecting ran; onStart and onFail measure their durations
     * from it.
     */
    private long mConnectTime = 0;
    /**
     * Weak references, so registering does not keep a listener alive; cleared entries are pruned
     * during notification and removal.
     */
    private ArrayList<WeakReference<ICastListener>> mListeners;

    private DrariRoCastManager() {
        mCastTime = 0;
        mListeners = new ArrayList<>();
    }

    public static DrariRoCastManager getInstance() {
        return ourInstance;
    }

    /**
     * Walks the list from the end, so removing a cleared reference at index i shifts no entry
     * still to be visited. Listeners run while the class lock is held, so a slow listener delays
     * addListener and removeListener on other threads.
     */
    private void onCastStart(DrariRoDevice device) {
        synchronized (DrariRoCastManager.class) {
            int len = mListeners.size();
            for (int i = len - 1; i >= 0; i--) {
                WeakReference<ICastListener> reference = mListeners.get(i);
                if (reference.get() != null) {
                    reference.get().onStart(device);
                } else {
                    mListeners.remove(reference);
                }
            }
        }
    }

    /**
     * Uses the same backward walk and pruning as onCastStart and passes errCode through unchanged.
     */
    private void onCastStop(DrariRoDevice device, int errCode) {
        synchronized (DrariRoCastManager.class) {
            int len = mListeners.size();
            for (int i = len - 1; i >= 0; i--) {
                WeakReference<ICastListener> reference = mListeners.get(i);
                if (reference.get() != null) {
                    reference.get().onStop(device, errCode);
                } else {
                    mListeners.remove(reference);
                }
            }
        }
    }

    /**
     * Any exception while building or sending the event, such as one from a device with a null
     * type, is logged and swallowed, so a statistics failure does not interrupt the cast flow.
     */
    private void trackCastEvent(String event, DrariRoDevice device, long duration) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("protocol", device.getType().getDesc());
            params.put("manufacturer", device.getManufacturer());
            params.put("duration", String.valueOf(duration));
            StatHelper.trackEvent(event, params);
        } catch (Exception e) {
            Log.e(TAG, "catch protocolFoundTrack error: " + e.getMessage());
        }
    }

    private void trackConnectEvent(String event, DrariRoDevice device, long connectTime) {
        try {
            Map<String, String> params = new HashMap<>();
            params.put("protocol", device.getType().getDesc());
            params.put("manufacturer", device.getManufacturer());
            // Sends only the hour and minute of the connect instant, such as 14:05, not a
            // duration.
            params.put("start_time", TimeUtil.getFormatTime(connectTime, "HH:mm"));
            StatHelper.trackEvent(event, params);
        } catch (Exception e) {
            Log.e(TAG, "catch protocolFoundTrack error: " + e.getMessage());
        }
    }

    /**
     * The same listener may be added more than once; each copy is notified separately until
     * removeListener drops all of them.
     */
    public void addListener(ICastListener listener) {
        synchronized (DrariRoCastManager.class) {
            WeakReference<ICastListener> reference = new WeakReference<>(listener);
            mListeners.add(reference);
        }
    }

    public boolean isCasting() {
        return sCasting;
    }

    /**
     * Forwards the selection to the remote scan-list callback only when ip, name and type are all
     * present, and stores no timestamp.
     */
    public void onContentConnecting(DrariRoDevice device) {
        if (device == null) return;
        String ip = device.getIp();
        String name = device.getName();
        DeviceType type = device.getType();
        if (ip != null && name != null && type != null) {
            try {
                IMcsScanListCallback listener = DrariRoApiCallback.getInstance().getDeviceOperateCallback();
                if (listener != null) {
                    Log.d(TAG, "selectDevice " + name);
                    listener.onSelectDevice(ip, name, type.getDesc());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void onFail(DrariRoDevice device) {
        onFail(device, 0);
    }

    /**
     * The one-argument form passes 0 as errCode. The casting flag is cleared and local listeners
     * are told before any remote callback runs.
     */
    public void onFail(DrariRoDevice device, int errCode) {
        if (device == null) return;

        Log.p(TAG, "connect failed: name=" + device.getName(), device.toString());
        sCasting = false;
        // Captured before the notifications, so time spent in listeners and remote calls is not
        // counted in the failure duration.
        long now = System.currentTimeMillis();
        onCastStop(device, errCode);
        CommonUtil.setMirrorScreeningState(false, DrariRoApplication.getAppContext());
        IMcsScanListCallback listener = DrariRoApiCallback.getInstance().getDeviceOperateCallback();
        if (listener != null) {
            try {
                listener.onConnectFail(device.getKey(), device.getName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        DeviceType type = device.getType();
        if (type == DeviceType.MIRACAST) {
            try {
                IMcsMiracastConnectCallback callback = DrariRoApiCallback.getInstance().getMiracastConnectCallback();
                if (callback != null) {
                    callback.onConnectFail(device.getP2pMac());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        trackCastEvent("cast_failure", device, now - mConnectTime);
    }

    public void onMirrorConnecting(DrariRoDevice device) {
        if (device == null) return;
        String ip = device.getIp();
        String name = device.getName();
        DeviceType type = device.getType();
        // Base for the success and failure durations; the start_time sent just after is this same
        // instant.
        mConnectTime = System.currentTimeMillis();
        trackConnectEvent("connect", device, mConnectTime);
    }

    public void onStart(DrariRoDevice device) {
        if (device == null) return;
        Log.p(TAG, "start cast: name=" + device.getName(), device.toString());
        sCasting = true;
        // Connecting at 10,000 ms and starting at 12,500 ms reports cast_success with a duration
        // of 2500.
        mCastTime = System.currentTimeMillis();
        ProjectionService.start(DrariRoApplication.getAppContext(), device.getName(), 1);
        onCastStart(device);
        CommonUtil.setMirrorScreeningState(true, DrariRoApplication.getAppContext());
        DeviceType type = device.getType();
        // Only MIRACAST, LELINK and MIPLAY devices are cached and reported as connected; other
        // types go straight to the statistics event.
        switch (type) {
            case MIRACAST:
                CacheDeviceDao.getInstance().cacheCastDevice(device);
                try {
                    IMcsScanListCallback listener = DrariRoApiCallback.getInstance().getDeviceOperateCallback();
                    if (listener != null) {
                        listener.onConnectSuccess(device.getKey(), device.getName());
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                try {
                    IMcsMiracastConnectCallback callback = DrariRoApiCallback.getInstance().getMiracastConnectCallback();
                    if (callback != null) {
                        callback.onConnectSuccess(device.getP2pMac());
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case LELINK:
            case MIPLAY:
                CacheDeviceDao.getInstance().cacheCastDevice(device);
                try {
                    IMcsScanListCallback listener = DrariRoApiCallback.getInstance().getDeviceOperateCallback();
                    if (listener != null) {
                        listener.onConnectSuccess(device.getKey(), device.getName());
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
        }
        trackCastEvent("cast_success", device, mCastTime - mConnectTime);
    }

    /**
     * Follows the same steps as onFail with error code 0, including the onConnectFail reports, but
     * measures from mCastTime; a start at 12,500 ms and a stop at 72,500 ms give cast_stop with a
     * duration of 60000.
     */
    public void onStop(DrariRoDevice device) {
        if (device == null) return;
        Log.p(TAG, "stop cast: name=" + device.getName(), device.toString());
        sCasting = false;
        long now = System.currentTimeMillis();
        onCastStop(device, 0);
        CommonUtil.setMirrorScreeningState(false, DrariRoApplication.getAppContext());
        IMcsScanListCallback listener = DrariRoApiCallback.getInstance().getDeviceOperateCallback();
        if (listener != null) {
            try {
                listener.onConnectFail(device.getKey(), device.getName());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        DeviceType type = device.getType();
        if (type == DeviceType.MIRACAST) {
            try {
                IMcsMiracastConnectCallback callback = DrariRoApiCallback.getInstance().getMiracastConnectCallback();
                if (callback != null) {
                    callback.onConnectFail(device.getP2pMac());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        trackCastEvent("cast_stop", device, now - mCastTime);
    }

    /**
     * Removes every reference to this listener, compared by identity, and prunes cleared
     * references in the same backward pass.
     */
    public void removeListener(ICastListener listener) {
        synchronized (DrariRoCastManager.class) {
            int len = mListeners.size();
            for (int i = len - 1; i >= 0; i--) {
                WeakReference<ICastListener> reference = mListeners.get(i);
                if (reference.get() == null || reference.get() == listener) {
                    mListeners.remove(reference);
                }
            }
        }
    }

    /**
     * Callbacks run on the thread that reported the event, while the class lock is held.
     */
    public interface ICastListener {

        void onStart(DrariRoDevice device);

        void onStop(DrariRoDevice device, int errCode);
    }
}
