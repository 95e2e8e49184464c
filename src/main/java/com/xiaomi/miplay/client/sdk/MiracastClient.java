/*
 * Binds a remote playback service and relays calls and events between it and the app. initAsync
 * binds the V2 action first and the older action only if that bind is refused; when the service
 * connects, init registers mInnerCallback, and every later method tries mClientV2 before mClient,
 * with photo, show, slideshow and device-info calls served only through V2. Service events are
 * wrapped in messages and replayed on the main looper, where mList is updated and the app callback
 * runs, while photo-navigation queries are answered synchronously. When startDiscovery or
 * requestService finds the binder dead, it re-binds in restart mode, and the next init success
 * replays discovery for the last recorded type, if any, instead of reporting onInitSuccess.
 */
package com.xiaomi.miplay.client.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.xiaomi.miplay.client.IMiPlayClient;
import com.xiaomi.miplay.client.IMiPlayClientV2;
import com.xiaomi.miplay.client.IMiPlayConnection;
import com.xiaomi.miplay.client.MiPlayDevice;

import java.util.ArrayList;
import java.util.List;

public class MiracastClient implements MiPlayClientInterface {
    private static final String TAG = "MiracastClient";

    /**
     * initAsync builds both intents with SERVICE_PACKAGE_NAME; only the action differs between the
     * V2 attempt and the fallback.
     */
    private static final String SERVICE_ACTION_NAME = "com.xiaomi.miplay.action.MIPLAY_CLIENT_SERVICE";
    private static final String SERVICE_PACKAGE_NAME = "com.xiaomi.miplay_client";
    private static final String SERVICE_ACTION_V2_NAME = "com.xiaomi.miplay.action.MIPLAY_CLIENT_SERVICE_V2";
    private static final String SERVICE_PACKAGE_V2_NAME = "com.drariro.service";
    /**
     * Set by initAsync(callback, true) after a dead binder is found; the MSG_INIT_SUCCESS case
     * reads it to choose between replaying discovery and notifying the app.
     */
    private boolean mRestart = false;
    /**
     * Holds the last deviceType given to startDiscovery; -1 means nothing to replay, and the
     * restart branch resets it to -1 after replaying.
     */
    private int mPlayType = -1;//当前播放类型，用于重启客户端
    /**
     * Device of a requestService call that had to re-bind; cleared at the start of every
     * requestService.
     */
    private MiPlayDevice mMiPlayDevice;
    public static final int DEVICE_TYPE_COMPUTER = 1;
    public static final int DEVICE_TYPE_PHONE = 2;
    public static final int DEVICE_TYPE_TV = 3;

    /**
     * Message codes posted by mInnerCallback and dispatched by mHandler.
     */
    private static final int MSG_INIT_SUCCESS = 0;
    private static final int MSG_DEVICE_FOUND = 1;
    private static final int MSG_DEVICE_UPDATE = 2;
    private static final int MSG_CONNECT_SUCCESS = 3;
    private static final int MSG_CONNECT_FAIL = 4;
    private static final int MSG_DISCONECT = 5;
    private static final int MSG_DISPLAY_SUCCESS = 6;
    private static final int MSG_GET_PRE_VPHOTO = 7;
    private static final int MSG_GET_NEXT_VPHOTO = 8;
    private static final int MSG_DEVICE_LOST = 9;

    /**
     * The app callback, replaced on each initAsync; events are forwarded only while it is
     * non-null.
     */
    private MiPlayClientCallback mCallback;

    /**
     * Each is set in its own onServiceConnected; methods test mClientV2 first, so once it is set
     * mClient is not consulted.
     */
    private IMiPlayClient mClient;
    private IMiPlayClientV2 mClientV2;

    private Context mContext;
    /**
     * Package name of the host app, passed as the first argument of the V2 calls that take an id.
     */
    private String mID;

    /**
     * Discovered devices in arrival order; cleared before each discovery request reaches the
     * service and updated by the found and update cases of mHandler.
     */
    private List<MiPlayDevice> mList;

    /**
     * Bound to the main looper so list updates and app callbacks run on the main thread, whichever
     * binder thread delivered the event.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT_SUCCESS:
                    // Restart path: when a re-bind was caused by a dead binder and a discovery
                    // type is recorded, discovery is replayed and onInitSuccess is not sent.
                    // Example: startDiscovery(3) on a dead proxy stores 3 and re-binds; here the
                    // flag is cleared, startDiscovery(3) runs on the new proxy, then mPlayType
                    // returns to -1. If no type is recorded, mRestart stays set and the app gets
                    // onInitSuccess.
                    if (mRestart && mPlayType != -1) {
                        mRestart = false;
                        startDiscovery(mPlayType);
                        mPlayType = -1;
                        return;
                    }
                    if (mCallback != null) {
                        // A RemoteException thrown by the app callback is only logged; the message
                        // is still consumed.
                        try {
                            mCallback.onInitSuccess();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_DEVICE_FOUND:
                    // mList is only touched inside this null check, so events that arrive with no
                    // callback set leave it unchanged.
                    if (mCallback != null) {
                        try {
                            MiPlayClientResponseInfo found = (MiPlayClientResponseInfo) msg.obj;
                            MiPlayDevice device = found.device;
                            // Replace in place using MiPlayDevice.equals: an equal device keeps
                            // its position but the stored object becomes the new one. Example: [A,
                            // B, C] with B2 equal to B finds index 1, removes B and inserts B2 at
                            // 1, giving [A, B2, C]; an unknown device is appended.
                            if (mList.contains(device)) {
                                int index = mList.indexOf(device);
                                mList.remove(device);
                                mList.add(index, device);
                            } else {
                                mList.add(device);
                            }
                            mCallback.onDeviceFound(device);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case MSG_DEVICE_LOST:
                    if (mCallback != null) {
                        // obj is the Integer boxed by onDeviceLost; mList keeps its entries and
                        // only the reason reaches the app.
                        int reason = (int) msg.obj;
                        try {
                            mCallback.onDeviceLost(reason);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_DEVICE_UPDATE:
                    if (mCallback != null) {
                        try {
                            MiPlayClientResponseInfo updated = (MiPlayClientResponseInfo) msg.obj;
                            MiPlayDevice device = updated.device;
                            // Same replace-in-place as the found case, so an updated device keeps
                            // its old index.
                            if (mList.contains(device)) {
                                int index = mList.indexOf(device);
                                mList.remove(device);
                                mList.add(index, device);
                            } else {
                                mList.add(device);
                            }
                            mCallback.onDeviceUpdate(device);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_CONNECT_FAIL:
                    if (mCallback != null) {
                        int code = (int) msg.obj;
                        try {
                            mCallback.onConnectFail(code);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_CONNECT_SUCCESS:
                    if (mCallback != null) {
                        try {
                            // connection and bundle are exactly what the service passed to
                            // onConnectSuccess.
                            MiPlayClientResponseInfo connected = (MiPlayClientResponseInfo) msg.obj;
                            mCallback.onConnectSuccess(connected.connection, connected.bundle);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    break;
                case MSG_DISCONECT:
                    if (mCallback != null) {
                        try {
                            mCallback.onDisconnect();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MSG_DISPLAY_SUCCESS:
                    if (mCallback != null) {
                        try {
                            MiPlayClientResponseInfo displayed = (MiPlayClientResponseInfo) msg.obj;
                            mCallback.onDisplaySuccess(displayed.connection, displayed.bundle);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Callback registered with the service: the event methods only pack their arguments into
     * messages for mHandler and return at once, while the two photo methods answer synchronously
     * because the service receives their return value.
     */
    private MiPlayClientCallback mInnerCallback = new MiPlayClientCallback() {

        @Override
        public void onInitSuccess() throws RemoteException {
            mHandler.obtainMessage(MSG_INIT_SUCCESS).sendToTarget();
        }

        @Override
        public void onDisplaySuccess(IMiPlayConnection connection, Bundle bundle)
                throws RemoteException {
            // One holder carries both values in a single Message.obj; its device field stays null
            // here.
            MiPlayClientResponseInfo miPlayClientResponseInfo = new MiPlayClientResponseInfo();
            miPlayClientResponseInfo.connection = connection;
            miPlayClientResponseInfo.bundle = bundle;
            mHandler.obtainMessage(MSG_DISPLAY_SUCCESS, miPlayClientResponseInfo)
                    .sendToTarget();

        }

        @Override
        public void onDeviceFound(MiPlayDevice device) throws RemoteException {
            MiPlayClientResponseInfo miPlayClientResponseInfo = new MiPlayClientResponseInfo();
            miPlayClientResponseInfo.device = device;
            mHandler.obtainMessage(MSG_DEVICE_FOUND, miPlayClientResponseInfo).sendToTarget();
        }

        @Override
        public void onDeviceUpdate(MiPlayDevice device) throws RemoteException {
            MiPlayClientResponseInfo miPlayClientResponseInfo = new MiPlayClientResponseInfo();
            miPlayClientResponseInfo.device = device;
            mHandler.obtainMessage(MSG_DEVICE_UPDATE, miPlayClientResponseInfo).sendToTarget();

        }

        @Override
        public void onConnectFail(int code) throws RemoteException {
            // code is autoboxed to Integer for Message.obj and unboxed by the handler's int cast.
            mHandler.obtainMessage(MSG_CONNECT_FAIL, code).sendToTarget();//通知连接失败
        }

        @Override
        public void onConnectSuccess(IMiPlayConnection connection, Bundle bundle)
                throws RemoteException {
            MiPlayClientResponseInfo connected = new MiPlayClientResponseInfo();
            connected.connection = connection;
            connected.bundle = bundle;
            mHandler.obtainMessage(MSG_CONNECT_SUCCESS, connected).sendToTarget();//通知连接成功
        }

        @Override
        public void onDisconnect() throws RemoteException {
            mHandler.obtainMessage(MSG_DISCONECT).sendToTarget();//通知断开连接
        }

        @Override
        public void onDeviceLost(int reason) throws RemoteException {
            mHandler.obtainMessage(MSG_DEVICE_LOST, reason).sendToTarget();
        }

        @Override
        public String getPrevPhoto(String path, boolean isPrev) throws RemoteException {
            // Falls back to an empty string when no app callback is set or it throws; the result
            // is logged and returned to the service unchanged.
            String next = "";
            if (mCallback != null) {
                try {
                    next = mCallback.getPrevPhoto(path, isPrev);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "getPrevPhoto next:" + next);
            return next;
        }

        @Override
        public String getNextPhoto(String path, boolean isPrev) throws RemoteException {
            // Same flow as getPrevPhoto, asking the app for the next path instead.
            String next = "";
            if (mCallback != null) {
                try {
                    next = mCallback.getNextPhoto(path, isPrev);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "getNextPhoto next:" + next);
            return next;
        }
    };

    /**
     * Connection for the V2 action: once connected it wraps the binder and registers
     * mInnerCallback along with the package id; the service then reports readiness through
     * onInitSuccess.
     */
    private ServiceConnection mConnV2 = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.i(TAG, "onServiceConnected: ");
            mClientV2 = IMiPlayClientV2.Stub.asInterface(iBinder);
            // asInterface gives null for a null binder, and then no init is sent.
            if (null != mClientV2) {
                try {
                    mClientV2.init(mID, 2, mInnerCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "onServiceDisconnected: ");
        }
    };

    /**
     * Fallback connection for the older action; same flow, but its init takes no package id.
     */
    private ServiceConnection mConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mClient = IMiPlayClient.Stub.asInterface(iBinder);
            Log.i(TAG, "onServiceConnected: ");
            if (null != mClient) {
                try {
                    mClient.init(2, mInnerCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Log.i(TAG, "onServiceDisconnected: ");
        }
    };

    /**
     * mID is read once from the context; mList starts empty and is never reassigned, so callers
     * holding it see every later change.
     */
    public MiracastClient(Context context) {
        mContext = context;
        mID = mContext.getPackageName();
        mList = new ArrayList<>();
    }

    /**
     * Links a death recipient to whichever proxy is set, V2 first, so that if the service process
     * dies initAsync re-binds with the stored callback in non-restart mode.
     */
    private void checkAndRestartClient() {
        if (mClientV2 != null) {
            mClientV2.asBinder().isBinderAlive();
            mClientV2.asBinder().pingBinder();
            try {
                mClientV2.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        initAsync(mCallback);
                    }
                }, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (mClient != null) {
            mClient.asBinder().isBinderAlive();
            mClient.asBinder().pingBinder();
            try {
                mClient.asBinder().linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        initAsync(mCallback);
                    }
                }, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restart mode and the callback are stored before binding because the connection handlers and
     * mHandler read both later. Example: a dead binder in startDiscovery calls this with restart
     * true, so the next MSG_INIT_SUCCESS replays discovery.
     */
    private boolean initAsync(MiPlayClientCallback miPlayClientCallback, boolean restart) {
        mRestart = restart;
        mCallback = miPlayClientCallback;
        boolean result = false;
        boolean result_v2 = false;
        Log.i(TAG, "initAsync: ");
        Intent intent = new Intent();
        intent.setPackage(SERVICE_PACKAGE_NAME);
        intent.setAction(SERVICE_ACTION_V2_NAME);

        // API 29+: auto create plus flag 0x1000
        int flags = (Build.VERSION.SDK_INT >= 29 ? 4097 : Context.BIND_AUTO_CREATE);

        // bindService only reports whether the bind was accepted; the proxy arrives later in
        // mConnV2.onServiceConnected.
        result_v2 = mContext.bindService(intent, mConnV2, flags);
        Log.i(TAG, "initAsync: result_v2 is " + result_v2);

        // The older action is tried only when the V2 bind is refused, so each call binds at most
        // one connection.
        if (!result_v2) {
            Intent intent_v1 = new Intent();
            intent_v1.setPackage(SERVICE_PACKAGE_NAME);
            intent_v1.setAction(SERVICE_ACTION_NAME);
            result = mContext.bindService(intent_v1, mConn, flags);
        }

        Log.i(TAG, "initAsync: result is " + result);
        // True if either bind was accepted; false means neither service could be bound.
        return result_v2 || result;
    }

    @Override
    public int getDeviceInfo(int deviceInfoType) {
        // Stays -1 when only the older client or no client is bound, or when the call throws.
        int deviceInfo = -1;
        if (mClientV2 != null) {
            try {
                deviceInfo = mClientV2.getDeviceInfo(deviceInfoType);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return deviceInfo;
    }

    @Override
    public List<MiPlayDevice> getMiPlayDeviceList(int deviceType) {
        // deviceType is ignored; the returned list is mList itself, so later handler updates and
        // startDiscovery clears show through to the caller.
        return mList;
    }

    @Override
    public boolean initAsync(MiPlayClientCallback miPlayClientCallback) {
        return initAsync(miPlayClientCallback, false);
    }

    @Override
    public boolean isDiscovering() {
        boolean state = false;
        // The V2 call names this client by mID; the older call takes no id; false when nothing is
        // bound or the call throws.
        if (mClientV2 != null) {
            try {
                state = mClientV2.isDiscovering(mID);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (mClient != null) {
            try {
                state = mClient.isDiscovering();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return state;
    }

    @Override
    public boolean isSupportPhoto() {
        boolean support = false;
        if (mClientV2 != null) {
            try {
                support = mClientV2.isSupportPhoto();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return support;
    }

    @Override
    public int requestService(MiPlayDevice miPlayDevice) {
        int result = -1;
        // Cleared on every call and set again only on the dead-binder path.
        this.mMiPlayDevice = null;
        if (mClientV2 != null) {
            // A dead proxy triggers a restart bind instead of the request, and this call returns
            // -1 without sending it; a recorded discovery type is replayed once init succeeds.
            if (!mClientV2.asBinder().pingBinder()) {
                mMiPlayDevice = miPlayDevice;
                initAsync(mCallback, true);
            } else {
                try {
                    result = mClientV2.requestService(mID, miPlayDevice);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else if (mClient != null) {
            if (!mClient.asBinder().pingBinder()) {
                mMiPlayDevice = miPlayDevice;
                initAsync(mCallback, true);
            } else {
                try {
                    result = mClient.requestService(miPlayDevice);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    @Override
    public int rotatePhoto(String mediaPath, boolean rotate, float degree) {
        int result = -1;
        // Photo calls exist only on V2; with only the older client bound they return -1 without
        // any remote call.
        if (mClientV2 != null) {
            try {
                result = mClientV2.rotatePhoto(mediaPath, rotate, degree);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public int showPhoto(String mediaPath) {
        int result = -1;
        if (mClientV2 != null) {
            try {
                result = mClientV2.showPhoto(mediaPath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void startDiscovery(int deviceType) {
        // Recorded before any check so a restart triggered here, or later by requestService, can
        // replay discovery with this type.
        this.mPlayType = deviceType;
        if(mClientV2 != null) {
            // Dead binder: re-bind in restart mode; discovery resumes from mHandler once init
            // succeeds.
            if(!mClientV2.asBinder().pingBinder()) {
                initAsync(mCallback,true);
            } else {
                try {
                    // Cleared just before the remote call, so the list holds only devices reported
                    // for this discovery.
                    mList.clear();
                    mClientV2.startDiscovery(mID, deviceType);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else if(mClient != null) {
            if(!mClient.asBinder().pingBinder()) {
                initAsync(mCallback,true);
            } else {
                try {
                    mList.clear();
                    mClient.startDiscovery(deviceType);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public int startShow() {
        int result = -1;
        Log.i(TAG,"startShow");
        // Only V2 supports shows; the result stays -1 otherwise.
        if(mClientV2 != null) {
            try {
                result = mClientV2.startShow();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public int startSlideshow(int mediaType, boolean vice) {
        int result = -1;
        // The second argument is passed to the service unchanged; -1 when V2 is not bound or the
        // call throws.
        if (mClientV2 != null) {
            try {
                result = mClientV2.startSlideshow(mediaType, vice);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void stopDiscovery() {
        // No pingBinder check here, so a dead proxy surfaces as a RemoteException that is logged.
        if(mClientV2 != null) {
            try {
                mClientV2.stopDiscovery(mID);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if(mClient != null) {
            try {
                mClient.stopDiscovery();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int stopShow() {
        // Defaults to 0 when V2 is not bound or the call throws, unlike the -1 default of
        // startShow.
        int result = 0;
        if (mClientV2 != null) {
            try {
                result = mClientV2.stopShow();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public int stopSlideshow() {
        // Same 0 default as stopShow.
        int result = 0;
        if (mClientV2 != null) {
            try {
                result = mClientV2.stopSlideshow();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void unInit() {
        // The service is told to drop this client before unbinding; only the connection of the
        // client in use is unbound, V2 taking precedence.
        if (mClientV2 != null) {
            try {
                mClientV2.unInit(mID);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mContext.unbindService(mConnV2);
        } else if (mClient != null) {
            try {
                mClient.unInit();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mContext.unbindService(mConn);
        }
    }

    @Override
    public int zoomPhoto(String mediaPath, int zoomLength, int scaleState,
                         int displayWidth, int displayHeight, int offsetX, int offsetY, float moveRatio) {
        // Stays -1 unless the V2 service is bound and answers; all eight arguments pass through
        // unchanged.
        int result = -1;
        if (mClientV2 != null) {
            try {
                result = mClientV2.zoomPhoto(mediaPath, zoomLength, scaleState, displayWidth, displayHeight, offsetX, offsetY, moveRatio);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Holder for callback arguments carried in Message.obj; each message fills only the fields its
     * handler case reads.
     */
    class MiPlayClientResponseInfo {
        MiPlayDevice device;
        IMiPlayConnection connection;
        Bundle bundle;
    }
}
