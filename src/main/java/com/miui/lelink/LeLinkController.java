/*
 * A cast starts with connect, which records the target service info and asks the SDK to mirror to
 * it. The SDK's player callbacks, attached only after a successful bind, become DrariRoCastManager
 * start, stop or fail calls. Each of those calls carries a DrariRoDevice built from that recorded
 * service info. The mDisplaying flag is shared between these callbacks and decides whether an
 * error counts as a stop or a failure. Scanning calls only forward to the SDK, with results going
 * to whatever browse listener was registered.
 */
package com.miui.lelink;

import android.content.Context;

import com.hpplay.sdk.source.api.IBindSdkListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.LelinkSourceSDK;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.drariro.client.service.presence.DrariRoCastManager;
import com.drariro.client.service.type.DeviceType;
import com.drariro.client.service.type.DrariRoDevice;
import com.drariro.ui.DrariRoApplication;
import com.drariro.util.Log;

/**
 * Lazily created singleton that wraps the Lelink source SDK for scanning and mirroring, and
 * reports cast start, stop and failure to DrariRoCastManager.
 */
public class LeLinkController {

    private static final String APP_ID = "YOUR_APP_ID";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    public static final String MANUFACTURER_XIAOMI = "小米";
    private static final String TAG = "ML::LeLinkController";

    /**
     * Created by the first getInstance call; release does not clear it.
     */
    private static LeLinkController sInstance;

    /**
     * Service info from the most recent connect call, and the source of every cast notification.
     * It is never cleared here, so a late callback still reports the last connected device.
     */
    private LelinkServiceInfo mCastingLeLinkDevice;

    /**
     * Set true on start and false on stop or failure; onError reads it to pick between onCastStop
     * and onCastFailure.
     */
    private boolean mDisplaying;

    /**
     * Result of the bind callback; the player listener is attached only when this is true.
     */
    private boolean mInitialized = false;

    /**
     * Only start, stop and error are acted on; the other player events are ignored.
     */
    private ILelinkPlayerListener mPlayerListener = new ILelinkPlayerListener() {

        @Override
        public void onVolumeChanged(float currVolume) {
        }

        @Override
        public void onStop() {
            Log.d(TAG, "onStop");
            onCastStop();
        }

        @Override
        public void onStart() {
            Log.d(TAG, "onStart");
            onCastSuccess();
        }

        @Override
        public void onSeekComplete(int progress) {
        }

        @Override
        public void onPositionUpdate(long duration, long position) {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onLoading() {
        }

        @Override
        public void onInfo(int what, String msg) {
        }

        @Override
        public void onInfo(int what, int extra) {
        }

        @Override
        public void onError(int what, int extra) {
            Log.d(TAG, "onError");
            // An error after mirroring has started ends the cast; before that it is a failed cast.
            if (mDisplaying) {
                onCastStop();
            } else {
                onCastFailure();
            }
        }

        @Override
        public void onCompletion() {
        }
    };

    /**
     * Player callbacks can reach this object only after the bind callback reports success, because
     * setPlayListener is called nowhere else.
     */
    private LeLinkController(Context applicationContext) {
        LelinkSourceSDK.getInstance().bindSdk(applicationContext.getApplicationContext(), APP_ID,
                APP_SECRET, new IBindSdkListener() {
                    @Override
                    public void onBindCallback(boolean isSuccess) {
                        mInitialized = isSuccess;
                        if (mInitialized) {
                            LelinkSourceSDK.getInstance().setPlayListener(
                                    mPlayerListener);
                        }
                    }
                });
        LelinkSourceSDK.getInstance().setDebugMode(false);
    }

    /**
     * The first call creates the controller, which starts the SDK bind with the application
     * context.
     */
    public static LeLinkController getInstance() {
        if (sInstance == null) {
            sInstance = new LeLinkController(DrariRoApplication.getAppContext());
        }
        return sInstance;
    }

    /**
     * Does nothing if connect was never called. Otherwise it clears the displaying flag before
     * reporting, so isDisplaying is already false when the manager's onFail runs.
     */
    private void onCastFailure() {
        if (mCastingLeLinkDevice == null) {
            Log.f(TAG, "onConnectFail or onDisconnect without connect any device");
            return;
        }
        setDisplaying(false);

        // The DrariRoDevice is keyed by the service's IP with type LELINK and keeps the original
        // service info attached.
        DrariRoDevice drariRoDevice = new DrariRoDevice(mCastingLeLinkDevice.getIp(),
                DeviceType.LELINK);
        drariRoDevice.setName(mCastingLeLinkDevice.getName());
        drariRoDevice.setLelinkId(mCastingLeLinkDevice.getUid());
        drariRoDevice.setIp(mCastingLeLinkDevice.getIp());
        drariRoDevice.setWifiMac(mCastingLeLinkDevice.getIp());
        drariRoDevice.setDevice(mCastingLeLinkDevice);
        DrariRoCastManager.getInstance().onFail(drariRoDevice);
    }

    /**
     * Follows the same steps as onCastFailure but reports through onStop; onError routes here only
     * while mDisplaying is true.
     */
    private void onCastStop() {
        if (mCastingLeLinkDevice == null) {
            Log.f(TAG, "onConnectFail or onDisconnect without connect any device");
            return;
        }
        setDisplaying(false);

        DrariRoDevice drariRoDevice = new DrariRoDevice(mCastingLeLinkDevice.getIp(),
                DeviceType.LELINK);
        drariRoDevice.setName(mCastingLeLinkDevice.getName());
        drariRoDevice.setLelinkId(mCastingLeLinkDevice.getUid());
        drariRoDevice.setIp(mCastingLeLinkDevice.getIp());
        drariRoDevice.setWifiMac(mCastingLeLinkDevice.getIp());
        drariRoDevice.setDevice(mCastingLeLinkDevice);
        DrariRoCastManager.getInstance().onStop(drariRoDevice);
    }

    /**
     * The flag is set before onStart. For example, after connect(A), the SDK's onStart reports A
     * and makes isDisplaying true, so a later onError on A is handled as a stop.
     */
    private void onCastSuccess() {
        if (mCastingLeLinkDevice == null) {
            Log.f(TAG, "displaying device is null");
            return;
        }
        setDisplaying(true);
        DrariRoDevice drariRoDevice = new DrariRoDevice(mCastingLeLinkDevice.getIp(),
                DeviceType.LELINK);
        drariRoDevice.setName(mCastingLeLinkDevice.getName());
        drariRoDevice.setLelinkId(mCastingLeLinkDevice.getUid());
        drariRoDevice.setIp(mCastingLeLinkDevice.getIp());
        drariRoDevice.setWifiMac(mCastingLeLinkDevice.getIp());
        drariRoDevice.setDevice(mCastingLeLinkDevice);
        DrariRoCastManager.getInstance().onStart(drariRoDevice);
    }

    /**
     * The device is stored before startMirror so that callbacks triggered by this mirror attempt
     * find it.
     */
    public void connect(final LelinkServiceInfo device) {
        mCastingLeLinkDevice = device;
        LelinkSourceSDK.getInstance().startMirror(device, true, true);
    }

    public boolean isDisplaying() {
        return mDisplaying;
    }

    public void registerScanListener(final IBrowseListener listener) {
        LelinkSourceSDK.getInstance().setBrowseResultListener(listener);
    }

    /**
     * Leaves sInstance and mInitialized unchanged, so a later getInstance returns this object
     * without binding again.
     */
    public void release() {
        LelinkSourceSDK.getInstance().unBindSdk();
    }

    /**
     * Public, so callers can change the flag directly, which alters how the next onError is
     * classified.
     */
    public void setDisplaying(final boolean displaying) {
        mDisplaying = displaying;
    }

    public void startScan() {
        LelinkSourceSDK.getInstance().startBrowse(true, false);
    }

    /**
     * The cast manager learns of the stop only through the listener's onStop callback, not from
     * this method.
     */
    public void stop() {
        LelinkSourceSDK.getInstance().stopPlay();
    }

    /**
     * Stops SDK browsing started by startScan; the registered browse listener stays set.
     */
    public void stopScan() {
        LelinkSourceSDK.getInstance().stopBrowse();
    }
}
