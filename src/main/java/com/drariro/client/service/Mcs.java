/*
 * Runs the bound casting service that remote apps reach through an IMcs binder, and routes each
 * call to a per-caller Client, a display controller or a scan request. Every McsImpl method first
 * resolves the calling package from binder identity, so state such as clients, delegates and scan
 * records is always keyed by caller. Device scanning is reference-counted by purpose in
 * mScanRecordMap: startScan records a purpose's bit flag and stopScan stops only bits that no
 * remaining purpose still holds. The built-in content scan starts only when the service is bound,
 * privacy consent is recorded and Wi-Fi is connected, and the broadcast receiver re-checks this as
 * those conditions change.
 */
package com.drariro.client.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.IWindowManager;
import android.view.WindowManagerGlobal;

import com.drariro.api.v1.aidl.IMcs;
import com.drariro.api.v1.aidl.IMcsDataSource;
import com.drariro.api.v1.aidl.IMcsDelegate;
import com.drariro.api.v1.aidl.IMcsDeviceListener;
import com.drariro.api.v1.aidl.IMcsMiracastConnectCallback;
import com.drariro.api.v1.aidl.IMcsOpenMiracastListener;
import com.drariro.api.v1.aidl.IMcsScanListCallback;
import com.drariro.client.service.factory.Client;
import com.drariro.client.service.presence.DeviceManager;
import com.drariro.client.service.presence.ProtocolManager;
import com.drariro.client.service.statistic.StatHelper;
import com.drariro.client.service.type.DeviceType;
import com.drariro.data.PrefWrapper;
import com.drariro.permission.PermissionUtil;
import com.drariro.ui.DrariRoApplication;
import com.drariro.ui.activity.DisplayDialogActivity;
import com.drariro.ui.activity.PrivacyDialogActivity;
import com.drariro.util.CastCondition;
import com.drariro.util.CommonUtil;
import com.drariro.util.Log;
import com.drariro.util.ProjectionBlackList;
import com.drariro.util.WifiUtil;
import com.miui.bonjour.BonjourAdmin;
import com.miui.lelink.LeLinkController;
import com.miui.miplay.MiPlayAdmin;
import com.miui.wifidisplay.WifiDisplayAdmin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Mcs extends Service {
    public static final String SCAN_PURPOSE_CONTENT = "content_scan";
    private static final String TAG = "ML::Mcs";
    /**
     * Registry of each caller's delegate and data source, filled by setDelegate and setDataSource
     * and read by connect when it builds a new Client.
     */
    private McsCallers mCallers = null;
    /**
     * Set by setDeviceName and copied into each Client created afterwards; clients created earlier
     * keep their old name.
     */
    private String mDeviceName = null;
    private BroadcastReceiver mReceiver = null;
    /**
     * Together with hasBind and hasPrivacyAgree, these three flags gate startContentScan; all must
     * be true before the content scan is requested.
     */
    private boolean hasWifiConnected = false;
    private boolean hasBind = false;
    private boolean hasPrivacyAgree = false;
    /**
     * Bound to the main looper so binder-thread calls can post UI work such as toasts.
     */
    private Handler mHandler;
    private ProtocolManager mProtocolManager;
    /**
     * Maps a scan purpose (a caller package name or SCAN_PURPOSE_CONTENT) to its requested flag
     * bits; guarded by this object's lock, and a repeated start for the same purpose replaces the
     * earlier flag.
     */
    private Map<String, Integer> mScanRecordMap = new HashMap<>();

    /**
     * Sets hasBind before trying the content scan so the gate can pass on this bind; a fresh
     * McsImpl is returned for each bind, but all of them share this service's state.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        hasBind = true;
        startContentScan();
        return new McsImpl();
    }

    /**
     * mProtocolManager is created before the receiver is registered so Wi-Fi events can reach it;
     * the blacklist push is a one-time attempt per service start.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        mCallers = new McsCallers();
        mProtocolManager = new ProtocolManager();
        updateSystemProjectionBlackList();
        registerReceiver();
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Teardown order: the receiver is unregistered first so no broadcast can start a new scan,
     * then scan records are cleared under the same lock startScan and stopScan use, and the
     * protocol manager is released and nulled so any later scan call skips it.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        WifiDisplayAdmin.getInstance().stopConnectThread();
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        DeviceManager.getsInstance().clearRemoteListener();
        DrariRoApiCallback.getInstance().setDeviceOperateCallback(null);
        Log.f(TAG, "Mcs remove all scan");
        // Clearing the records means a later stopScan no longer masks out bits that other purposes
        // once held.
        synchronized (this) {
            mScanRecordMap.clear();
        }
        if (mProtocolManager != null) {
            mProtocolManager.release();
            mProtocolManager = null;
        }
        DeviceManager.getsInstance().clean();
        if (mCallers != null) {
            mCallers.clearAll();
        }
        super.onDestroy();
    }

    /**
     * Clearing hasBind only blocks later content-scan starts; a content scan already running keeps
     * going until Wi-Fi disconnects or privacy is rejected.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        hasBind = false;
        return super.onUnbind(intent);
    }

    /**
     * Must run on the binder thread of an incoming call, since Binder's calling uid and pid
     * describe the current transaction. A uid that maps to exactly one package returns that
     * package; a shared uid falls back to the running process whose pid matches, and failing that
     * to the package manager's name for the uid.
     */
    private String getCallerName()
    {
        int callerUid = Binder.getCallingUid();
        
        PackageManager pm = getPackageManager();
        String[] packageNames = pm.getPackagesForUid(callerUid);
        if (packageNames != null && packageNames.length == 1) {
            return packageNames[0];
        }
        
        // Reached when the uid has no packages or several, so the package cannot be told apart by
        // uid alone.
        int callerPid = Binder.getCallingPid();

        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> piList = am.getRunningAppProcesses();
        if (piList != null && piList.size() > 0) {
            for (RunningAppProcessInfo pi : piList) {
                if (pi.pid == callerPid) {
                    return pi.processName;
                }
            }
        }
        
        return pm.getNameForUid(callerUid);
    }

    /**
     * Seeds hasPrivacyAgree from stored preferences, then reacts to consent changes and Wi-Fi
     * state so the content scan follows them.
     */
    private void registerReceiver() {
        hasPrivacyAgree = PrefWrapper.isCTAAgreed(DrariRoApplication.getAppContext());
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if ("drariro.action.cta.agree".equals(action)) {
                    Log.i(TAG, "CTA privacy receive agree");
                    // The flag is re-read from preferences rather than assumed true, so the stored
                    // value always decides whether the scan may start.
                    hasPrivacyAgree = PrefWrapper.isCTAAgreed(DrariRoApplication.getAppContext());
                    startContentScan();
                } else if ("drariro.action.cta.reject".equals(action)) {
                    Log.i(TAG, "CTA privacy receive reject");
                    // Rejection stops the content scan and drops the scan-list callback, so
                    // selectDevice no longer forwards selections.
                    hasPrivacyAgree = false;
                    stopContentScan();
                    DrariRoApiCallback.getInstance().setDeviceOperateCallback(null);
                } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    // Only CONNECTED and DISCONNECTED change state; intermediate states such as
                    // connecting are ignored, so the flag keeps its last settled value.
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    State state = networkInfo.getState();
                    switch (state) {
                        case CONNECTED:
                            Log.i(TAG, "WIFI Connected");
                            if (mProtocolManager != null) {
                                mProtocolManager.onWifiConnected();
                            }
                            hasWifiConnected = true;
                            startContentScan();
                            break;
                        case DISCONNECTED:
                            Log.i(TAG, "WIFI Disconnected");
                            if (mProtocolManager != null) {
                                mProtocolManager.onWifiDisconnected();
                            }
                            hasWifiConnected = false;
                            stopContentScan();
                            break;
                        default:
                            break;
                    }
                }
            }
        };
        
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("drariro.action.cta.agree");
        iFilter.addAction("drariro.action.cta.reject");
        iFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Because the Wi-Fi network-state action is a sticky broadcast, registering delivers the
        // last known state, which sets hasWifiConnected without waiting for a change.
        registerReceiver(mReceiver, iFilter);
    }

    /**
     * Binder entry points; each playback call looks up the caller's Client in McsCallerClientList
     * and returns -4 when the caller has none, meaning connect must come first.
     */
    public class McsImpl extends IMcs.Stub {
        @Override
        public void setDeviceName(String deviceName) throws RemoteException {
            Log.d(TAG, "setDeviceName");
            mDeviceName = deviceName;
        }

        /**
         * Same pattern as the other playback calls: caller lookup, -4 if no Client exists,
         * otherwise the Client's own return value is passed back unchanged.
         */
        @Override
        public int setVolume(int which) throws RemoteException {
            Log.d(TAG, "setVolume");
            String caller = getCallerName();

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client == null) {
                return -4;
            }

            return client.setVolume(which);
        }

        @Override
        public int getVolume() throws RemoteException {
            Log.d(TAG, "getVolume");
            String caller = getCallerName();

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client == null) {
                return -4;
            }

            return client.getVolume();
        }

        /**
         * Marks the client as playing before starting; startPlayVideo and startShow do the same,
         * while stopPlay clears the mark and connect resets it.
         */
        @Override
        public int startPlayAudio(String url, String extraInfo, int newID, double speed) throws RemoteException {
            Log.d(TAG, "startPlayAudio");
            String caller = getCallerName();

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client == null) {
                return -4;
            }

            client.setStartPlay(true);
            return client.startPlayAudio(url, extraInfo, newID, speed);
        }

        @Override
        public int startPlayVideo(String url, String extraInfo, int newID, double speed) throws RemoteException {
            Log.d(TAG, "startPlayVideo");
            String caller = getCallerName();

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client == null) {
                return -4;
            }

            client.setStartPlay(true);
            return client.startPlayVideo(url, extraInfo, newID, speed);
        }

        @Override
        public int startSlideshow(int duration, boolean isShuffle) throws RemoteException {
            Log.d(TAG, "startSlideshow");
            String caller = getCallerName();

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client == null) {
                return -4;
            }

            return client.startSlideshow(duration, isShuffle);
        }

        @Override
        public int stopSlideshow() throws RemoteException {
            Log.d(TAG, "stopSlideshow");
            String caller = getCallerName();

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client == null) {
                return -4;
            }

            return client.stopSlideshow();
        }

        /**
         * The playing mark is cleared before the stop request, whatever the stop returns.
         */
        @Override
        public int stopPlay() throws RemoteException {
            Log.d(TAG, "stopPlay");
            String caller = getCallerName();

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client == null) {
                return -4;
            }

            client.setStartPlay(false);
            return client.stopPlay();
        }

        @Override
        public int setPlaybackProgress(int newONsec) throws RemoteException {
            Log.d(TAG, "setPlaybackProgress");
            String caller = getCallerName();

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client == null) {
                return -4;
            }

            return client.setPlaybackProgress(newONsec);
        }

        @Override
        public int setPlaybackRate(int speed) throws RemoteException {
            Log.d(TAG, "setPlaybackRate");
            String caller = getCallerName();

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client == null) {
                return -4;
            }

            return client.setPlaybackRate(speed);
        }

        @Override
        public int getPlaybackRate() throws RemoteException {
            Log.d(TAG, "getPlaybackRate");
            String caller = getCallerName();

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client == null) {
                return -4;
            }

            return client.getPlaybackRate();
        }

        @Override
        public int getPlaybackDuration() throws RemoteException {
            Log.d(TAG, "getPlaybackDuration");
            String caller = getCallerName();

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client == null) {
                return -4;
            }

            return client.getPlaybackDuration();
        }

        @Override
        public int getPlaybackProgress() throws RemoteException {
            Log.d(TAG, "getPlaybackProgress");
            String caller = getCallerName();

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client == null) {
                return -4;
            }

            return client.getPlaybackProgress();
        }

        @Override
        public int startShow() throws RemoteException {
            Log.d(TAG, "startShow");
            String caller = getCallerName();

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client == null) {
                return -4;
            }

            client.setStartPlay(true);
            return client.startShow();
        }

        @Override
        public int stopShow() throws RemoteException {
            Log.d(TAG, "stopShow");
            String caller = getCallerName();

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client == null) {
                return -4;
            }

            return client.stopShow();
        }

        @Override
        public int show(String url) throws RemoteException {
            Log.d(TAG, "show");
            String caller = getCallerName();

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client == null) {
                return -4;
            }

            return client.show(url);
        }

        /**
         * Unlike startPlayVideo, this and startPlayAudioEx leave the client's playing mark
         * unchanged.
         */
        @Override
        public int startPlayVideoEx(String url, String poster_url, String desc, int newOnsec, double speed) {
            Log.d(TAG, "startPlayVideoEx");
            String caller = getCallerName();

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client == null) {
                return -4;
            }

            return client.startPlayVideo(url, poster_url, desc, newOnsec, speed);
        }

        @Override
        public int startPlayAudioEx(String url, String poster_url, String desc, int newOnsec, double speed) {
            Log.d(TAG, "startPlayAudioEx");
            String caller = getCallerName();

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client == null) {
                return -4;
            }

            return client.startPlayAudio(url, poster_url, desc, newOnsec, speed);
        }

        /**
         * Creates or reuses the caller's Client and then connects it. A new Client gets one
         * listener that serves as both data source and delegate, built from whatever the caller
         * has registered so far, which may still be absent.
         */
        @Override
        public int connect(String ip, int port) throws RemoteException {
            Log.d(TAG, "connect");
            PermissionUtil.checkPermissionIfNecessary(Mcs.this);
            String caller = getCallerName();
            StatHelper.trackEvent("content_cast_caller", caller);

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client == null) {
                IMcsDataSource dataSource = mCallers.getDataSource(caller);
                IMcsDelegate delegate = mCallers.getDelegate(caller);

                McsCallerClientListener listener = new McsCallerClientListener();
                listener.setCurrentCaller(Mcs.this, caller);
                listener.setDataSource(dataSource);
                listener.setDelegate(delegate);

                client = new Client(Mcs.this);
                client.setDeviceName(mDeviceName);
                client.setDataSource(listener);
                client.setDelegate(listener);
            } else {
                // A reused client that is still connected is disconnected first, so each caller
                // keeps at most one live connection.
                if (client.isConnected()) {
                    Log.d(TAG, String.format("client is already connected: (%d)", client.getInstanceId()));
                    client.disconnect();
                }
            }
            // Resets the playing mark for both new and reused clients, and add stores or replaces
            // the caller's entry before the connect result is returned.
            client.setStartPlay(false);
            McsCallerClientList.getInstance().add(caller, client);

            return client.connect(ip, port);
        }

        @Override
        public int disconnect() throws RemoteException {
            Log.d(TAG, "disconnect");
            String caller = getCallerName();

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client == null) {
                return -4;
            }

            return client.disconnect();
        }

        @Override
        public int rotatePhoto(String poster_url, boolean right, float pitch) throws RemoteException {
            Log.d(TAG, "rotatePhoto");
            String caller = getCallerName();

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client == null) {
                return -4;
            }

            return client.rotatePhoto(poster_url, right, pitch);
        }

        @Override
        public int zoomPhoto(String poster_url, int s_x, int s_y, int e_x, int e_y, int pitch_x, int pitch_y, float s)
                throws RemoteException {
            Log.d(TAG, "zoomPhoto");
            String caller = getCallerName();

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client == null) {
                return -4;
            }

            return client.zoomPhoto(poster_url, s_x, s_y, e_x, e_y, pitch_x, pitch_y, s);
        }

        /**
         * Stores the delegate for the caller, and for three specific caller packages first shows
         * the privacy dialog when consent has not been recorded; the dialog is shown in addition
         * to storing, not instead of it.
         */
        @Override
        public void setDelegate(IMcsDelegate delegate) throws RemoteException {
            String caller = getCallerName();

            if ((caller.equals("com.miui.video") || caller.equals("com.miui.videoplayer") || caller.equals("com.miui.player"))
                    && !PrefWrapper.isCTAAgreed(DrariRoApplication.getAppContext())) {
                Intent intent = new Intent(DrariRoApplication.getAppContext(), PrivacyDialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

            Log.d(TAG, "setDelegate:" + caller);
            mCallers.addDelegate(caller, delegate);

            // For a client built by connect, the delegate is the McsCallerClientListener set
            // there, so swapping its delegate redirects an existing session to the new binder
            // without reconnecting.
            Client client = McsCallerClientList.getInstance().get(caller);
            if (client != null) {
                Log.d(TAG, String.format("%s is crashed, but client is exist, update delegate", caller));
                McsCallerClientListener listener = (McsCallerClientListener) client.getDelegate();
                listener.setDelegate(delegate);
            }
        }

        /**
         * Removal is by the delegate object rather than by caller, so the caller name is not
         * needed here.
         */
        @Override
        public void unsetDelegate(IMcsDelegate delegate) throws RemoteException {
            Log.d(TAG, "unsetDelegate");
            mCallers.removeDelegate(delegate);
        }

        /**
         * Mirrors setDelegate for data sources, updating a live client's listener when one exists.
         */
        @Override
        public void setDataSource(IMcsDataSource dataSource) throws RemoteException {
            Log.d(TAG, "setDataSource");
            String caller = getCallerName();
            mCallers.addDataSource(caller, dataSource);

            Client client = McsCallerClientList.getInstance().get(caller);
            if (client != null) {
                Log.d(TAG, String.format("%s is crashed, but client is exist, update data source", caller));
                McsCallerClientListener listener = (McsCallerClientListener) client.getDataSource();
                listener.setDataSource(dataSource);
            }
        }

        @Override
        public void unsetDataSource(IMcsDataSource datSource) throws RemoteException {
            Log.d(TAG, "unsetDataSource");
            mCallers.removeDataSource(datSource);
        }

        /**
         * Device listeners are held by DeviceManager, not per caller, and are cleared on destroy.
         */
        @Override
        public void setDeviceListener(IMcsDeviceListener listener) throws RemoteException {
            Log.d(TAG, "setDeviceListener");
            DeviceManager.getsInstance().addRemoteListener(listener);
        }

        @Override
        public void unsetDeviceListener(IMcsDeviceListener listener) throws RemoteException {
            Log.d(TAG, "unsetDeviceListener");
            DeviceManager.getsInstance().removeRemoteListener(listener);
        }

        /**
         * When the cast condition check returns non-zero, a toast is posted to the main looper,
         * because binder threads have no looper, and nothing else happens, so no callback is
         * stored and no dialog opens.
         */
        @Override
        public void showScanList(IMcsScanListCallback deviceScanListCallback, int displayFlag) throws RemoteException {
            int invalidCondition = CastCondition.checkCastCondition();
            if (invalidCondition != 0) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CastCondition.toastInvalidCondition(invalidCondition);
                    }
                });
                return;
            }
            Log.d(TAG, "showScanList :" + (deviceScanListCallback == null) + " displayFlag:" + displayFlag);
            // Stored as the one shared scan-list callback; a later showScanList from another
            // caller replaces it.
            DrariRoApiCallback.getInstance().setDeviceOperateCallback(deviceScanListCallback);
            // close lowlatency
            WifiUtil.closeLowLatency(getApplicationContext());
            //set screen project caller packagename
            String caller = getCallerName();
            Log.d(TAG, "showScanList caller=" + caller + ", flag=" + displayFlag);
            CommonUtil.setScreenProjectCaller(getApplicationContext(), caller);
            // Without consent the privacy dialog opens instead, carrying displayFlag under
            // display_flag; with consent the display dialog opens directly, and a displayFlag of 2
            // adds isOnlyContent. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
            // service context.
            if (!PrefWrapper.isCTAAgreed(DrariRoApplication.getAppContext())) {
                Bundle args = new Bundle();
                args.putInt("display_flag", displayFlag);
                PrivacyDialogActivity.show(getApplicationContext(), 1, args);
            } else {
                Intent intent = new Intent(getApplicationContext(), DisplayDialogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (2 == displayFlag) {
                    intent.putExtra("isOnlyContent", true);
                }
                startActivity(intent);
            }
        }

        /**
         * Stops flag 31 for this caller. Because stopScan masks out bits other purposes still
         * hold, an active content scan (flag 16) survives: 31 & ~16 = 15 is what gets stopped.
         */
        @Override
        public void dismissScanList() throws RemoteException {
            DrariRoApiCallback.getInstance().setDeviceOperateCallback(null);
            stopScan(getCallerName(), 31);
        }

        /**
         * Always returns true; the scan is recorded under the caller's package name with flag 15
         * and replaces any earlier flag for that caller.
         */
        @Override
        public boolean startWifiDisplayScan() throws RemoteException {
            String callerName = getCallerName();
            Log.d(TAG, "startWifiDisplayScan, callerName:" + callerName);
            startScan(callerName, 15);
            return true;
        }

        @Override
        public boolean stopWifiDisplayScan() throws RemoteException {
            String callerName = getCallerName();
            Log.d(TAG, "stopWifiDisplayScan, callerName:" + callerName);
            stopScan(callerName, 15);
            return true;
        }

        /**
         * Forwards a selection to the callback stored by showScanList and does nothing once
         * dismissScanList or a privacy rejection has cleared it.
         */
        @Override
        public void selectDevice(String deviceId, String ip, String extraInfo) throws RemoteException {
            IMcsScanListCallback deviceOperateCallback = DrariRoApiCallback.getInstance().getDeviceOperateCallback();
            if (deviceOperateCallback != null) {
                Log.d(TAG, "selectDevice " + ip);
                deviceOperateCallback.onSelectDevice(deviceId, ip, extraInfo);
            }
        }

        /**
         * Returns 0 as soon as the request is handed off; the outcome is reported later through
         * the stored callback, and a new call replaces the previous callback.
         */
        @Override
        public int connectWifiDisplay(String ip, String p2pMac, String wifiMac, IMcsMiracastConnectCallback callback) throws RemoteException {
            Log.p(TAG, "connectWifiDisplay:" + ip, "p2pMac=" + p2pMac + ", wifiMac=" + wifiMac);
            DrariRoApiCallback.getInstance().setMiracastConnectCallback(callback);
            WifiDisplayAdmin.getInstance().connect(ip, p2pMac, wifiMac);
            return 0;
        }

        /**
         * Each controller is checked on its own, so any mix of active sessions is stopped, and 0
         * is returned even when nothing was displaying.
         */
        @Override
        public int disconnectWifiDisplay() throws RemoteException {
            Log.d(TAG, "disconnectWifiDisplay");
            if (WifiDisplayAdmin.getInstance().isDisplaying() || WifiDisplayAdmin.getInstance().isConnecting()) {
                WifiDisplayAdmin.getInstance().disconnectWifiDisplay();
            }
            if (MiPlayAdmin.getInstance().isDisplaying()) {
                MiPlayAdmin.getInstance().disconnectDevice();
            }
            if (LeLinkController.getInstance().isDisplaying()) {
                LeLinkController.getInstance().stop();
            }
            StatHelper.trackEvent("cast_stop_way", getCallerName());
            return 0;
        }

        /**
         * The listener is stored for every type, but only the AIRKAN type starts a connection; any
         * other type returns 0 with no connection attempt.
         */
        @Override
        public int startTvMiracast(String name, String ip, String p2pMac, String wifiMac, String miracastType, final IMcsOpenMiracastListener listener) throws RemoteException {
            Log.p(TAG, "startTvMiracast: type=" + miracastType + ", name=" + name, "p2pMac=" + p2pMac + ", wifiMac=" + wifiMac);
            DrariRoApiCallback.getInstance().setMiracastOpenCallback(listener);
            if (DeviceType.getString(DeviceType.AIRKAN).equals(miracastType)) {
                BonjourAdmin.getInstance().connect(name, ip, p2pMac, wifiMac);
            }
            return 0;
        }
    }

    /**
     * Pushes ProjectionBlackList.BLACK_LIST to the window manager through a hidden system API.
     * LinkageError is caught alongside Exception so a missing method on the running platform is
     * only logged and onCreate continues.
     */
    private void updateSystemProjectionBlackList() {
        Log.i(TAG, "updateSystemProjectionBlackList");
        try {
            IWindowManager wms = WindowManagerGlobal.getWindowManagerService();
            wms.setScreenProjectionBlacklist(ProjectionBlackList.BLACK_LIST);
        } catch (Exception e) {
            Log.i(TAG, "catch updateSystemProjectionBlackList error: " + e.getMessage());
        } catch (LinkageError e) {
            Log.i(TAG, "catch updateSystemProjectionBlackList error: " + e.getMessage());
        }
    }

    /**
     * The content scan uses flag 16 (binary 10000) under its own purpose key, so it is tracked
     * apart from caller scans.
     */
    private void startContentScan() {
        if (hasBind && hasPrivacyAgree && hasWifiConnected) {
            startScan(SCAN_PURPOSE_CONTENT, 16);
        }
    }

    /**
     * Unlike starting, stopping is not gated, so any one of the three conditions turning false
     * stops the scan.
     */
    private void stopContentScan() {
        stopScan(SCAN_PURPOSE_CONTENT, 16);
    }

    /**
     * Only the new purpose's flag is sent to the protocol manager, not the union of all recorded
     * flags; the record is kept even when the manager is gone.
     */
    private synchronized void startScan(String purpose, int flag) {
        Log.f(TAG, "Mcs add scan: purpose=" + purpose + ", flag=" + Integer.toBinaryString(flag));
        mScanRecordMap.put(purpose, flag);
        if (mProtocolManager != null) {
            mProtocolManager.startScan(flag);
        }
    }

    /**
     * Removing an absent purpose is harmless, but the remaining purposes still mask the flag. For
     * example, with content (16) and a caller (15) both recorded, the caller stopping 15 leaves
     * {16}, and 15 & ~16 = 15 is stopped, while the content bit stays on.
     */
    private synchronized void stopScan(String purpose, int flag) {
        mScanRecordMap.remove(purpose);
        // keep only the bits that the remaining scan purposes do not still need
        for (int flagValue : mScanRecordMap.values()) {
            flag &= ~flagValue;
        }
        Log.f(TAG, "Mcs remove scan: purpose=" + purpose + ", flag=" + Integer.toBinaryString(flag));
        if (mProtocolManager != null) {
            mProtocolManager.stopScan(flag);
        }
    }
}
