/*
 * Wraps a MiPlayClient in a singleton, created on the first getInstance call, that keeps a small
 * ordered state machine: idle, init, init failed, initialized, scan and display. Callers drive it
 * with startScan, stopScan, connectDevice and disconnectDevice. startScan starts asynchronous init
 * and uses a pending flag so discovery only begins once onInitSuccess arrives. The client callback
 * moves mState, carries the device being connected over to the displaying slot, and reports start,
 * stop or failure to DrariRoCastManager as DrariRoDevice objects. Photo calls are forwarded to the
 * client, which pulls previous and next photos back through the callback from a data source the
 * caller sets.
 */
package com.miui.miplay;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.drariro.client.service.presence.DrariRoCastManager;
import com.drariro.client.service.type.DeviceType;
import com.drariro.client.service.type.DrariRoDevice;
import com.drariro.sdk.photo.IPhotoCastDataSource;
import com.drariro.ui.DrariRoApplication;
import com.drariro.ui.activity.MiPlayPermissionActivity;
import com.drariro.util.Log;
import com.xiaomi.miplay.client.IMiPlayConnection;
import com.xiaomi.miplay.client.MiPlayDevice;
import com.xiaomi.miplay.client.sdk.MiPlayClient;
import com.xiaomi.miplay.client.sdk.MiPlayClientCallback;

public class MiPlayAdmin {

    private static final String TAG = "ML::MiPlayAdmin";

    /**
     * Sent as the "COMMAND" extra by disconnectMiPlayBroadcast to ask MiPlay to end the current
     * cast.
     */
    public static final int COMMAND_DISCONNECT_MIPLAY = 1;  // disconnect command

    private static MiPlayAdmin instance;

    /**
     * The order of these values matters because the code compares them with > and <=. For example,
     * release acts only when mState > STATE_INIT, so it acts in INIT_FAILED, INITIALIZED, SCAN and
     * DISPLAY. A new state must be slotted in with those comparisons in mind.
     */
    private static final int STATE_IDLE = 0;  // 未初始化
    private static final int STATE_INIT = 1;  // 初始化中
    private static final int STATE_INIT_FAILED = 2;  // 初始化失败
    private static final int STATE_INITIALIZED = 3;  // 初始化完成
    private static final int STATE_SCAN = 4;  // 正在扫描设备
    private static final int STATE_DISPLAY = 5;  // 正在投屏

    public static final String ACTION_MIPLAY_COMMAND = "com.xiaomi.miplay.client.action.MIPLAY_COMMAND";
    public static final String ACTION_MIPLAY_DISCONNECT_WIFIDSIPLAY = "com.xiaomi.miplay.client.action.DISCONNECT_WIFIDISPLAY";

    private int mState = STATE_IDLE;

    /**
     * Set from getDeviceInfo(1) and getDeviceInfo(2) in onDisplaySuccess and logged as width and
     * height. They keep their last values after a cast ends and are 0 before the first display.
     */
    private int mDisplayingDeviceWidth;  // 设备宽度
    private int mDisplayingDeviceHeight;  // 设备高度

    /**
     * mConnectingDevice is recorded by connectDevice and moves to mDisplayingDevice on display
     * success. onConnectFailed and onCastStop clear both fields.
     */
    private MiPlayDevice mDisplayingDevice;  // 正在投屏的设备
    private MiPlayDevice mConnectingDevice;  // 正在连接的设备

    private OnMiPlayDeviceListener mDeviceListener;

    /**
     * Bit flags tested against the absolute value of a failure code during init. For example, code
     * -0x0180 gives 0x0180, which has the location and audio bits set, so the permission screen is
     * shown.
     */
    private static final int PERMISSION_LOCATION = 0x0080;  // 定位权限
    private static final int PERMISSION_AUDIO = 0x0100;  // 录音权限
    private static final int PERMISSION_FILE = 0x0200;  // 文件权限

    public interface OnMiPlayDeviceListener {
        void onDeviceFound(MiPlayDevice newDevice);

        void onDeviceLost(int deviceId);

        void onDeviceClear();
    }

    /**
     * Handed in by onDisplaySuccess. disconnectDevice tries it before falling back to the
     * broadcast.
     */
    private IMiPlayConnection localConnection = null;

    private MiPlayClient mClient;  // Miplay Client

    /**
     * Set when a scan is requested before init completes. onInitSuccess consumes it, and stopScan
     * clears it so a deferred scan is dropped.
     */
    private boolean mPendingScan = false;

    private MiPlayAdmin() {
        // The client is built on the application context, so it is not tied to any activity
        // lifetime.
        mClient = new MiPlayClient(DrariRoApplication.getAppContext());
    }

    public static MiPlayAdmin getInstance() {
        if (instance == null) {
            instance = new MiPlayAdmin();
        }

        return instance;
    }

    /**
     * Tells the listener to drop its devices. It is called on init, before each new discovery and
     * on release.
     */
    private void cleanDeviceList() {
        if (mDeviceListener != null) {
            mDeviceListener.onDeviceClear();
        }
    }

    /**
     * 初始化
     */
    public boolean init() {
        Log.i(TAG, "init with state: " + mState);

        // Any state above idle returns at once, including INIT_FAILED, so a failed init is not
        // retried until release() or the exception path puts the state back to idle. The method
        // returns true in every case, so callers must read the outcome from getState.
        if (mState > STATE_IDLE) {
            Log.i(TAG, "init has initialized");
            return true;
        }

        mState = STATE_INIT;
        cleanDeviceList();

        try {
            Log.f(TAG, "miplay initAsync");
            if (!mClient.initAsync(mCallback)) {
                // Neither service action binds: MiPlay is not installed. release() leaves this
                // state for idle, so a later scan can try again.
                Log.e(TAG, "MiPlay service not found");
                mState = STATE_INIT_FAILED;
            }
        } catch (Exception e) {
            Log.e(TAG, "MiPlay initAsync error: " + e.getMessage());
            // Going back to idle, not INIT_FAILED, lets the next startScan call init directly.
            mState = STATE_IDLE;
        }

        return true;
    }


    // 连接回调
    private MiPlayClientCallback mCallback = new MiPlayClientCallback() {
        @Override
        public void onInitSuccess() throws RemoteException {
            Log.f(TAG, "onInitSuccess");
            // With a scan pending, startScan now finds INITIALIZED and starts discovery, which
            // moves the state to SCAN.
            mState = STATE_INITIALIZED;
            if (mPendingScan) {
                startScan();
                mPendingScan = false;
            }
        }

        @Override
        public void onDeviceFound(MiPlayDevice device) {
            Log.p(TAG, "onDeviceFound: id=" + device.getId() + ", name=" + device.getName(), device.toString());
            if (mDeviceListener != null) {
                mDeviceListener.onDeviceFound(device);
            }
        }

        @Override
        public void onDeviceUpdate(MiPlayDevice device) throws RemoteException {
            Log.p(TAG, "onDeviceUpdate: id=" + device.getId() + ", name=" + device.getName(), device.toString());
            // Updates go through the same onDeviceFound call as new devices, so the listener may
            // receive a device it already holds.
            if (mDeviceListener != null) {
                mDeviceListener.onDeviceFound(device);
            }
        }

        @Override
        public void onDeviceLost(int deviceId) throws RemoteException {
            Log.f(TAG, "onDeviceLost: " + deviceId);
            if (mDeviceListener != null) {
                mDeviceListener.onDeviceLost(deviceId);
            }
        }

        @Override
        public void onDisplaySuccess(IMiPlayConnection localConnection, Bundle params) throws RemoteException {
            Log.f(TAG, "onDisplaySuccess");
            mState = STATE_DISPLAY;

            MiPlayAdmin.this.localConnection = localConnection;
            // The device recorded by connectDevice becomes the displaying one. Without an earlier
            // connectDevice it is null, and onCastStart only logs.
            mDisplayingDevice = mConnectingDevice;
            mConnectingDevice = null;

            mDisplayingDeviceWidth = mClient.getDeviceInfo(1);
            mDisplayingDeviceHeight = mClient.getDeviceInfo(2);
            Log.i(TAG, "display device width=" + mDisplayingDeviceWidth + ", height=" + mDisplayingDeviceHeight);

            onCastStart();
        }

        @Override
        public void onConnectSuccess(IMiPlayConnection localConnection, Bundle params) throws RemoteException {
        }

        @Override
        public void onConnectFail(int code) {
            Log.f(TAG, "onConnectFail with code: " + code + ", with state: " + mState);
            // While displaying, a failure ends the cast. release does not touch the device fields,
            // so onCastStop can still report mDisplayingDevice afterwards.
            if (mState == STATE_DISPLAY)  {
                release();
                onCastStop();
                return;
            }
            if (mState == STATE_INIT) {
                int errorCode = Math.abs(code);
                Log.i(TAG, "check error desc code: " + Integer.toBinaryString(errorCode));
                if ((errorCode & PERMISSION_LOCATION) != 0
                        || (errorCode & PERMISSION_AUDIO) != 0
                        || (errorCode & PERMISSION_FILE) != 0) {
                    MiPlayPermissionActivity.show(DrariRoApplication.getAppContext());
                }
                // Only INIT moves to INIT_FAILED, and only SCAN drops back to INITIALIZED, since
                // DISPLAY returned above. INITIALIZED and INIT_FAILED stay as they are.
                mState = STATE_INIT_FAILED;
            } else  if (mState > STATE_INITIALIZED) {
                mState = STATE_INITIALIZED;
            }
            // It reports a failure only if some device was being connected or displayed.
            onConnectFailed();
        }

        @Override
        public void onDisconnect() throws RemoteException {
            Log.f(TAG, "onDisconnect with state: " + mState);
            // This mirrors onConnectFail: a disconnect while displaying is treated as the cast
            // stopping, and otherwise it is reported as a connection failure.
            if (mState == STATE_DISPLAY)  {
                release();
                onCastStop();
                return;
            }
            if (mState > STATE_INITIALIZED) {
                mState = STATE_INITIALIZED;
            }
            localConnection = null;
            onConnectFailed();
        }

        @Override
        public String getPrevPhoto(String path, boolean isPrev) throws RemoteException {
            // The service asks for the photo before or after the given path. The result comes from
            // the data source set by setPhotoDataSource, with an empty result when none is set.
            String result = "";
            if (mPhotoSource != null) {
                result = mPhotoSource.getPrevPhoto(path, isPrev);
                Log.i(TAG, "getPrevPhoto: " + result);
            } else {
                Log.i(TAG, "getPrevPhoto: empty with no photo source");
            }

            return result;
        }

        @Override
        public String getNextPhoto(String path, boolean isPrev) throws RemoteException {
            String result = "";
            if (mPhotoSource != null) {
                result = mPhotoSource.getNextPhoto(path, isPrev);
                Log.i(TAG, "getNextPhoto: " + result);
            } else {
                Log.i(TAG, "getNextPhoto: empty with no photo source");
            }

            return result;
        }
    };

    /**
     * 通知连接失败
     */
    private void onConnectFailed() {
        // Both fields null means there is nothing to report, and this happens when the callback
        // arrives after the devices were already cleared.
        if (mConnectingDevice == null && mDisplayingDevice == null) {
            Log.f(TAG, "onConnectFail or onDisconnect without connect any device");
            return;
        }
        // The displaying device takes priority over the connecting one. Its numeric id, turned
        // into a string, serves as both the device id and the miplay id.
        MiPlayDevice device = mDisplayingDevice == null ? mConnectingDevice : mDisplayingDevice;
        DrariRoDevice mdev = new DrariRoDevice(String.valueOf(device.getId()), DeviceType.MIPLAY);
        mdev.setMiplayId(String.valueOf(device.getId()));
        mdev.setName(device.getName());
        mdev.setIp(device.getIp());
        mdev.setWifiMac(device.getMac());
        mdev.setDevice(device);
        DrariRoCastManager.getInstance().onFail(mdev);

        // Clearing both fields makes a repeated failure or disconnect callback be logged and
        // ignored instead of reported twice.
        mConnectingDevice = null;
        mDisplayingDevice = null;
    }

    /**
     * 通知投屏停止
     */
    private void onCastStop() {
        // Same guard and device choice as onConnectFailed, but the result is reported as a stop.
        if (mConnectingDevice == null && mDisplayingDevice == null) {
            Log.f(TAG, "onConnectFail or onDisconnect without connect any device");
            return;
        }
        MiPlayDevice device = mDisplayingDevice == null ? mConnectingDevice : mDisplayingDevice;
        DrariRoDevice mdev = new DrariRoDevice(String.valueOf(device.getId()), DeviceType.MIPLAY);
        mdev.setMiplayId(String.valueOf(device.getId()));
        mdev.setName(device.getName());
        mdev.setIp(device.getIp());
        mdev.setWifiMac(device.getMac());
        mdev.setDevice(device);
        DrariRoCastManager.getInstance().onStop(mdev);

        mConnectingDevice = null;
        mDisplayingDevice = null;
    }

    /**
     * 通知投屏开始
     */
    private void onCastStart() {
        // The device fields are kept, since a later stop or failure needs mDisplayingDevice.
        // Unlike the stop and failure reports, this one also carries the Bluetooth address.
        if (mDisplayingDevice == null) {
            Log.f(TAG, "displaying device is null");
        } else {
            DrariRoDevice device = new DrariRoDevice(String.valueOf(mDisplayingDevice.getId()), DeviceType.MIPLAY);
            device.setMiplayId(String.valueOf(mDisplayingDevice.getId()));
            device.setName(mDisplayingDevice.getName());
            device.setIp(mDisplayingDevice.getIp());
            device.setWifiMac(mDisplayingDevice.getMac());
            device.setBleMac(mDisplayingDevice.getBluetoothAddress());
            device.setDevice(mDisplayingDevice);
            DrariRoCastManager.getInstance().onStart(device);
        }
    }

    /**
     * 开始扫描
     */
    public void startScan() {
        Log.i(TAG, "startScan with state: " + mState);
        // The branches work as follows. IDLE starts init and defers the scan. INIT only defers it.
        // INITIALIZED starts discovery unless it is already running. INIT_FAILED, SCAN and DISPLAY
        // are skipped, so after a failed init nothing scans until release() resets the state.
        if (mState <= STATE_IDLE) {
            Log.i(TAG, "trigger init");
            init();
            mPendingScan = true;
        } else if (mState == STATE_INIT) {
            Log.i(TAG, "wait init");
            mPendingScan = true;
        } else if (mState == STATE_INITIALIZED) {
            if (mClient.isDiscovering() == false) {
                cleanDeviceList();
                Log.f(TAG, "miplay startDiscovery");
                mClient.startDiscovery(1);
                // SCAN is what lets stopScan and release tear the client down later.
                mState = STATE_SCAN;
            } else {
                Log.i(TAG, "doing");
            }
        } else {
            Log.i(TAG, "skip");
        }
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        Log.i(TAG, "stopScan with state: " + mState);
        // While displaying, only discovery is stopped so the cast keeps running. In INIT_FAILED,
        // INITIALIZED or SCAN the whole client is released. In IDLE or INIT only the pending flag
        // is cleared, so an init already under way carries on.
        mPendingScan = false;
        if (mState  == STATE_DISPLAY) {
            if (mClient.isDiscovering()) {
                Log.f(TAG, "miplay stopDiscovery");
                mClient.stopDiscovery();
            }
        } else if (mState > STATE_INIT) {
            release();
        }
    }

    public int getState() {
        return mState;
    }

    /**
     * 退出化
     */
    public void release() {
        Log.i(TAG, "release with state: " + mState);
        // Skipped in IDLE and INIT. Errors from unInit are logged and swallowed, and the state
        // becomes idle anyway. The device fields and localConnection are left as they were.
        if (mState > STATE_INIT) {
            cleanDeviceList();
            try {
                Log.f(TAG, "miplay uninit");
                mClient.unInit();
            } catch (Exception e) {
                Log.i(TAG, "catch MiPlay unInit error: " + e.getMessage());
            }
            mState = STATE_IDLE;
            // A new session therefore starts with showPhoto calling startShow again.
            mPhotoCasting = false;
        } else {
            Log.i(TAG, "skip");
        }
    }

    /**
     * 连接设备
     * @param device
     */
    public void connectDevice(MiPlayDevice device) {
        if (device == null) {
            Log.e(TAG, "connect device is null");
            return;
        }
        // mState is not checked here. The device is stored before requestService so the callbacks
        // that follow can report it, with the result arriving through onDisplaySuccess or
        // onConnectFail.
        mConnectingDevice = device;
        Log.f(TAG, "connectDevice: " + mConnectingDevice.getId());

        mClient.requestService(mConnectingDevice);
    }

    /**
     * 断开连接设备
     */
    public void disconnectDevice() {
        Log.i(TAG, "disconnectDevice with state: " + mState);
        // This acts only while displaying. mState and the device fields are not changed here; they
        // change when the client's callbacks arrive.
        if (mState == STATE_DISPLAY) {
            if (localConnection != null) {
                try {
                    Log.f(TAG, "miplay disconnect by IMiPlayConnection");
                    localConnection.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "disconnect error and retry with broadcast: " + e.getMessage());
                    // If the direct disconnect throws, the broadcast is used instead, and the
                    // connection reference is dropped in either case.
                    disconnectMiPlayBroadcast();
                }
                localConnection = null;
            } else {
                Log.i(TAG, "by broadcast");
                disconnectMiPlayBroadcast();
            }
        } else {
            Log.i(TAG, "skip");
        }
    }

    public void disconnectMiPlayBroadcast() {
        // An implicit broadcast for ACTION_MIPLAY_COMMAND with COMMAND set to
        // COMMAND_DISCONNECT_MIPLAY, sent through the application context.
        Intent intent = new Intent();
        intent.setAction(ACTION_MIPLAY_COMMAND);
        Bundle bundle = new Bundle();
        bundle.putInt("COMMAND", COMMAND_DISCONNECT_MIPLAY);
        intent.putExtras(bundle);
        DrariRoApplication.getAppContext().sendBroadcast(intent);
    }

    /**
     * 是否正在播放
     * @return
     */
    public boolean isDisplaying() {
        return mState == STATE_DISPLAY;
    }

    /**
     * 获取播放层名称
     * @return
     */
    public String getDisplayingDeviceName() {
        // Returns an empty name when nothing is being displayed.
        return mDisplayingDevice != null ? mDisplayingDevice.getName() : "";
    }

    /**
     * 获取播放层大小
     * @return
     */
    public int[] getDisplayingDeviceSize() {
        // A new two-element array of the last width and height, which is {0, 0} before any
        // display.
        return new int[]{mDisplayingDeviceWidth, mDisplayingDeviceHeight};
    }

    public void setOnMiPlayDeviceListener(OnMiPlayDeviceListener listener) {
        mDeviceListener = listener;
    }

    public boolean isPhotoSupport() {
        if (mClient == null) {
            Log.i(TAG, "isPhotoSupport: false with client is null");
            return false;
        }
        // Whatever the client reports is returned unchanged.
        boolean result = mClient.isSupportPhoto();
        Log.i(TAG, "isPhotoSupport: " + result);

        return result;
    }

    /**
     * True from startPhotoShow until stopPhotoShow or release. showPhoto reads it to start the
     * show on demand.
     */
    private boolean mPhotoCasting = false;

    public void startPhotoShow() {
        if (mClient == null) {
            Log.i(TAG, "startPhotoShow: return with client is null");
            return;
        }
        // An active show is only logged: startShow is still called again.
        if (mPhotoCasting) {
            Log.i(TAG, "photo casting");
        }
        int result = mClient.startShow();
        Log.i(TAG, "startPhotoShow: " + result);
        mPhotoCasting = true;
    }

    public void stopPhotoShow() {
        if (mClient == null) {
            Log.i(TAG, "stopPhotoShow: return with client is null");
            return;
        }
        int result = mClient.stopShow();
        Log.i(TAG, "stopPhotoShow: " + result);
        mPhotoCasting = false;
    }


    public void showPhoto(String path) {
        if (mClient == null) {
            Log.i(TAG, "showPhoto: return with client is null");
            return;
        }
        // The first photo of a session opens the show, so callers need not call startPhotoShow
        // first.
        if (!mPhotoCasting) {
            startPhotoShow();
        }
        int result = mClient.showPhoto(path);
        Log.i(TAG, "showPhoto: " + result);
    }

    public void rotatePhoto(String path, float angle) {
        if (mClient == null) {
            Log.i(TAG, "rotatePhoto: return with client is null");
            return;
        }
        int result = mClient.rotatePhoto(path, false, angle);
        Log.i(TAG, "rotatePhoto: " + result);
    }

    public void zoomPhoto(String path, int pointX, int pointY, int width, int height, int x, int y, float scale) {
        if (mClient == null) {
            Log.i(TAG, "zoomPhoto: return with client is null");
            return;
        }
        // All coordinates and the scale are passed through unchanged, and the result is only
        // logged.
        int result = mClient.zoomPhoto(path, pointX, pointY, width, height, x, y, scale);
        Log.i(TAG, "zoomPhoto: " + result);
    }

    public void startPhotoSlideshow() {
        if (mClient == null) {
            Log.i(TAG, "startPhotoSlideshow: return with client is null");
            return;
        }
        // The service runs the slideshow of the mirror's photos and pulls each next photo back.
        int result = mClient.startSlideshow(MiPlayClient.MIRROR_PHOTO_CONTROL, true);
        Log.i(TAG, "startPhotoSlideshow: " + result);
    }

    public void stopPhotoSlideshow() {
        if (mClient == null) {
            Log.i(TAG, "stopPhotoSlideshow: return with client is null");
            return;
        }
        // Stopping the slideshow leaves mPhotoCasting and the show itself as they are.
        int result = mClient.stopSlideshow();
        Log.i(TAG, "stopPhotoSlideshow: " + result);
    }

    /**
     * Read by getPrevPhoto and getNextPhoto in the callback. Null is allowed and yields empty
     * results.
     */
    private IPhotoCastDataSource mPhotoSource;

    public void setPhotoDataSource(IPhotoCastDataSource source) {
        Log.i(TAG, "set photo data source: " + source);
        mPhotoSource = source;
    }
}
