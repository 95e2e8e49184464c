/*
 * Drives device discovery over Miracast, MiPlay, AirKan, LeLink and DLNA, and feeds found and lost
 * devices into DeviceManager. Callers pass bit masks of protocol codes to startScan and stopScan.
 * mScanningProtocol records which protocols are marked running, so repeated requests are ignored;
 * debug settings, wifi state and MiPlay support further filter what starts. Each protocol's SDK
 * admin is fetched lazily on its first scan and given a listener. AirKan, LeLink and DLNA
 * callbacks are posted to a main-looper handler before they reach DeviceManager, while MiPlay
 * callbacks go straight through. Wifi state must be reported through onWifiConnected before
 * scanning, since AirKan and DLNA start only while wifi is marked connected.
 */
package com.drariro.client.service.presence;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.drariro.ui.DrariRoApplication;
import com.drariro.ui.setting.DebugModeFragment;
import com.drariro.util.Log;
import com.drariro.util.MiuiSdk;
import com.drariro.webserver.HttpServer;
import com.drariro.worker.DrariRoExecutors;
import com.miui.bonjour.BonjourAdmin;
import com.miui.bonjour.BonjourListener;
import com.miui.bonjour.serviceinfo.BonjourServiceInfo;
import com.miui.lelink.LeLinkController;
import com.miui.miplay.MiPlayAdmin;
import com.miui.upnp.UpnpDevice;
import com.miui.upnp.UpnpDeviceListener;
import com.miui.upnp.UpnpManager;
import com.miui.wifidisplay.WifiDisplayAdmin;
import com.xiaomi.miplay.client.MiPlayDevice;

import java.util.List;

/**
 * Description: 管理多协议的扫描，并把扫描到的设备交给DeviceManager
 */
public class ProtocolManager {
    private static final String TAG = "ML::ProtocolManager";

    /**
     * Protocol codes are single bits, so sets of protocols combine with OR, e.g. CODE_MIPLAY |
     * CODE_DLNA is 2 | 16 = 18; startScan, stopScan and mScanningProtocol all use this mask form.
     */
    public static final int CODE_MIRACAST = 1;
    public static final int CODE_MIPLAY = 1 << 1;
    public static final int CODE_AIRKAN = 1 << 2;
    public static final int CODE_LELINK = 1 << 3;

    public static final int CODE_DLNA = 1 << 4;
    /**
     * Equals 1|2|4|8 = 15, every protocol bit except DLNA.
     */
    public static final int CODE_MIRROR = CODE_MIRACAST | CODE_MIPLAY | CODE_AIRKAN | CODE_LELINK;

    /**
     * Has the same value, 16, as CODE_DLNA, so passing it selects DLNA in startScan and stopScan.
     */
    public static final int CODE_CONTENT = 1 << 4;

    /**
     * Message codes for mScanHandler; discovery callbacks post one of these instead of calling
     * DeviceManager on their own thread.
     */
    private static final int HANDLE_AIRKAN_DEVICE_FOUND_MSG = 1;
    private static final int HANDLE_AIRKAN_DEVICE_LOST_MSG = 2;
    private static final int HANDLE_LE_LINK_DEVICE_UPDATE_MSG = 3;
    private static final int HANDLE_DLNA_DEVICE_FOUND_MSG = 4;
    private static final int HANDLE_DLNA_DEVICE_LOST_MSG = 5;

    /**
     * Delay in ms that mBrowseListener applies when LeLink updates arrive too close together.
     */
    private static final long LE_LINK_UPDATE_INTERVAL = 2000;

    private Context mContext;

    private BonjourAdmin mAirKanAdmin;
    private WifiDisplayAdmin mMiracastAdmin;
    private LeLinkController mLeLinkAdmin;
    private UpnpManager mDLNAAdmin;
    private MiPlayAdmin mMiPlayAdmin;
    /**
     * Mask read from debug settings; a nonzero value restricts startScan to its bits, and zero
     * means no restriction.
     */
    private int mDebugProtocol;
    /**
     * Gates AirKan and DLNA scanning in startScan; changed only through onWifiConnected and
     * onWifiDisconnected.
     */
    private boolean mWifiConnected;

    /**
     * Held by the executor tasks that start and stop AirKan, so a start and a stop never run
     * inside the Bonjour admin at the same time.
     */
    public static final Object AIRKAN_LOCK = new Object();
    /**
     * Mask of protocols currently marked as scanning; startScan sets bits, stopScan clears them,
     * and both skip bits already in the matching state.
     */
    private int mScanningProtocol = 0;

    private Handler mScanHandler;
    /**
     * Latest list from the LeLink browse callback; the update message reads it when handled, so
     * only the newest list reaches DeviceManager.
     */
    private List<LelinkServiceInfo> mCurrLeLinkDevices;

    public ProtocolManager() {
        mContext = DrariRoApplication.getAppContext();
        mDebugProtocol = DebugModeFragment.getSingleProtocol();
        Log.f(TAG, "debug protocol: " + Integer.toBinaryString(mDebugProtocol));
        // Read once here; it decides whether MiPlay scans and, inverted, whether AirKan may scan.
        mMiPlaySupport = MiuiSdk.supportMiPlay();
        Log.i(TAG, "support miplay: " + mMiPlaySupport);

        // Bound to the main looper, so every DeviceManager add, remove and update from the AirKan,
        // LeLink and DLNA callbacks runs on the main thread, whatever thread the SDK calls back
        // on.
        mScanHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLE_AIRKAN_DEVICE_FOUND_MSG: {
                        BonjourServiceInfo device = (BonjourServiceInfo) msg.obj;
                        DeviceManager.getsInstance().addAirKanDevice(device);
                        break;
                    }
                    case HANDLE_AIRKAN_DEVICE_LOST_MSG:
                        BonjourServiceInfo serviceInfo = (BonjourServiceInfo) msg.obj;
                        DeviceManager.getsInstance().removeAirKanDevice(serviceInfo);
                        break;
                    // This message carries no obj; the list is taken from mCurrLeLinkDevices at
                    // handling time.
                    case HANDLE_LE_LINK_DEVICE_UPDATE_MSG:
                        DeviceManager.getsInstance().updateLeLinkDevice(mCurrLeLinkDevices);
                        break;
                    case HANDLE_DLNA_DEVICE_FOUND_MSG: {
                        UpnpDevice device = (UpnpDevice) msg.obj;
                        DeviceManager.getsInstance().addDLNADevice(device);
                        break;
                    }
                    case HANDLE_DLNA_DEVICE_LOST_MSG:
                        UpnpDevice upnpDevice = (UpnpDevice) msg.obj;
                        DeviceManager.getsInstance().removeDLNADevice(upnpDevice);
                        break;
                }
            }
        };
    }

    /**
     * Fetches the Bonjour singleton and attaches the listener only once; later calls do nothing
     * while the field is set. startScan calls it under AIRKAN_LOCK on an executor thread.
     */
    public void initAirKanAdmin() {
        if (mAirKanAdmin == null) {
            Log.f(TAG, "init airkan");
            mAirKanAdmin = BonjourAdmin.getInstance();
            mAirKanAdmin.setListener(mAirKanDeviceListener);
        }
    }

    public void initDLNAAdmin() {
        if (mDLNAAdmin == null) {
            Log.f(TAG, "init dlna");
            mDLNAAdmin = UpnpManager.getInstance();
            mDLNAAdmin.setListener(mUpnpDeviceListener);
        }
    }

    /**
     * Skipped on international builds, leaving mLeLinkAdmin null, so startScan then records the
     * LeLink bit but issues no scan.
     */
    public void initLeLinkAdmin() {
        if (!MiuiSdk.isInternational() && mLeLinkAdmin == null) {
            Log.f(TAG, "init lelink");
            mLeLinkAdmin = LeLinkController.getInstance();
            mLeLinkAdmin.registerScanListener(mBrowseListener);
        }
    }

    /**
     * init() runs before the listener is attached, and only on the first call.
     */
    public void initMiPlayAdmin() {
        if (mMiPlayAdmin == null) {
            Log.f(TAG, "init miplay");
            mMiPlayAdmin = MiPlayAdmin.getInstance();
            mMiPlayAdmin.init();
            mMiPlayAdmin.setOnMiPlayDeviceListener(mMiPlayListener);
        }
    }

    public void initMiracastAdmin() {
        if (mMiracastAdmin == null) {
            Log.f(TAG, "init miracast");
            mMiracastAdmin = WifiDisplayAdmin.getInstance();
        }
    }

    public void onWifiConnected() {
        Log.f(TAG, "wifi connected");
        mWifiConnected = true;
    }

    public void onWifiDisconnected() {
        Log.f(TAG, "wifi disconnected");
        mWifiConnected = false;
    }

    public void release() {
        // 31 is 0b11111, covering all five protocol bits, so every protocol still marked as
        // scanning is stopped.
        stopScan(31);
    }

    public void startScan(int protocols) {
        Log.f(TAG, "try scan=" + Integer.toBinaryString(protocols)
                + ", scanning=" + Integer.toBinaryString(mScanningProtocol));
        // Equals protocols & ~mScanningProtocol, dropping requests for protocols already scanning.
        // Example: request 0b10011 while scanning 0b00010 gives xor 0b10001 and result 0b10001, so
        // MiPlay is not restarted.
        protocols = protocols & (protocols ^ mScanningProtocol);
        Log.f(TAG, "actual scan: " + Integer.toBinaryString(protocols));
        // Example: debug mask 0b00001 turns request 0b10001 into 0b00001, so only Miracast is
        // scanned.
        if (mDebugProtocol != 0) {
            protocols = protocols & mDebugProtocol;
            Log.f(TAG, "after debug scan: " + Integer.toBinaryString(protocols));
        }

        if ((protocols & CODE_MIRACAST) != 0) {

            // The bit is recorded and old Miracast devices are cleared before the admin is
            // checked, so stopScan later treats Miracast as running.
            mScanningProtocol |= CODE_MIRACAST;
            DeviceManager.getsInstance().clearMiracastMap();
            if (mMiracastAdmin == null) {
                initMiracastAdmin();
            }
            if (mMiracastAdmin != null) {
                Log.f(TAG, "scan miracast");
                // Any running scan is stopped, and wifi display is turned on if needed, before a
                // fresh scan begins.
                mMiracastAdmin.stopWifiDisplayScan();
                if (!mMiracastAdmin.isWifiDisplayOn()) {
                    mMiracastAdmin.openWifiDisplay();
                }
                mMiracastAdmin.startWifiDisplayScan();
            }
        }

        // Without MiPlay support the bit stays clear, so a later call asks for MiPlay again and is
        // skipped again.
        if ((protocols & CODE_MIPLAY) != 0 && mMiPlaySupport) {
            mScanningProtocol |= CODE_MIPLAY;
            DeviceManager.getsInstance().clearMiPlayMap();
            if (mMiPlayAdmin == null) {
                initMiPlayAdmin();
            }
            if (mMiPlayAdmin != null) {
                Log.f(TAG, "scan miplay");
                mMiPlayAdmin.startScan();
            }
        }

        // AirKan runs only with wifi and only when MiPlay is unsupported, so AirKan and MiPlay
        // never both scan.
        if ((protocols & CODE_AIRKAN) != 0 && mWifiConnected && !mMiPlaySupport) {
            mScanningProtocol |= CODE_AIRKAN;
            DeviceManager.getsInstance().clearAirKanMap();
            // The bit and the map are updated at once on the calling thread, while init and start
            // happen later on an executor thread.
            DrariRoExecutors.execute(new Runnable() {
                @Override
                public void run() {
                    // The null check sits inside the lock because the admin is created lazily on
                    // this thread.
                    synchronized (AIRKAN_LOCK) {
                        if (mAirKanAdmin == null) {
                            initAirKanAdmin();
                        }
                        if (mAirKanAdmin != null) {
                            Log.f(TAG, "scan airkan");
                            mAirKanAdmin.start();
                        }
                    }
                }
            });
        }

        if ((protocols & CODE_LELINK) != 0) {
            mScanningProtocol |= CODE_LELINK;
            DeviceManager.getsInstance().clearLeLinkMap();
            if (mLeLinkAdmin == null) {
                initLeLinkAdmin();
            }
            if (mLeLinkAdmin != null) {
                Log.f(TAG, "scan lelink");
                mLeLinkAdmin.startScan();
            }
        }

        if ((protocols & CODE_DLNA) != 0 && mWifiConnected) {
            mScanningProtocol |= CODE_DLNA;
            DeviceManager.getsInstance().clearDLNAMap();
            if (mDLNAAdmin == null) {
                initDLNAAdmin();
            }
            if (mDLNAAdmin != null) {
                Log.f(TAG, "scan dlna");
                mDLNAAdmin.start();
            }
            // The HTTP server starts alongside DLNA and is stopped with it in stopScan; it starts
            // even if mDLNAAdmin stayed null.
            DrariRoExecutors.execute(new Runnable() {
                @Override
                public void run() {
                    HttpServer.getInstance().start();
                }
            });
        }
    }

    /**
     * Only protocols that are both requested and marked as scanning are handled, and each clears
     * its bit and device map at once. Miracast and MiPlay stop synchronously; AirKan, LeLink and
     * DLNA stop in executor tasks. Example: request 31 while scanning 0b01010 stops only MiPlay
     * and LeLink.
     */
    public void stopScan(int protocols) {
        Log.f(TAG, "stop scan: " + Integer.toBinaryString(protocols) +
                ", scanning=" + Integer.toBinaryString(mScanningProtocol));
        if ((protocols & CODE_MIRACAST) != 0 && (mScanningProtocol & CODE_MIRACAST) != 0) {
            mScanningProtocol = mScanningProtocol & (~CODE_MIRACAST);
            DeviceManager.getsInstance().clearMiracastMap();
            if (mMiracastAdmin != null) {
                Log.f(TAG, "stop scan miracast");
                mMiracastAdmin.stopWifiDisplayScan();
            }
        }

        if ((protocols & CODE_MIPLAY) != 0 && (mScanningProtocol & CODE_MIPLAY) != 0) {
            mScanningProtocol = mScanningProtocol & (~CODE_MIPLAY);
            DeviceManager.getsInstance().clearMiPlayMap();
            if (mMiPlayAdmin != null) {
                Log.f(TAG, "stop scan miplay");
                mMiPlayAdmin.stopScan();
            }
        }

        if ((protocols & CODE_AIRKAN) != 0 && (mScanningProtocol & CODE_AIRKAN) != 0) {
            mScanningProtocol = mScanningProtocol & (~CODE_AIRKAN);
            DeviceManager.getsInstance().clearAirKanMap();
            DrariRoExecutors.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (AIRKAN_LOCK) {
                        if (mAirKanAdmin != null) {
                            Log.f(TAG, "stop scan airkan");
                            // Discovery is stopped before Bonjour itself, under the same lock as
                            // the start task.
                            mAirKanAdmin.stopAllDiscovery();
                            mAirKanAdmin.stop();
                        }
                    }
                }
            });
        }

        if ((protocols & CODE_LELINK) != 0 && (mScanningProtocol & CODE_LELINK) != 0) {
            mScanningProtocol = mScanningProtocol & (~CODE_LELINK);
            DeviceManager.getsInstance().clearLeLinkMap();
            DrariRoExecutors.execute(new Runnable() {
                @Override
                public void run() {
                    if (mLeLinkAdmin != null) {
                        Log.f(TAG, "stop scan lelink");
                        mLeLinkAdmin.stopScan();
                    }
                }
            });
        }

        if ((protocols & CODE_DLNA) != 0 && (mScanningProtocol & CODE_DLNA) != 0) {
            mScanningProtocol = mScanningProtocol & (~CODE_DLNA);
            DeviceManager.getsInstance().clearDLNAMap();
            DrariRoExecutors.execute(new Runnable() {
                @Override
                public void run() {
                    if (mDLNAAdmin != null) {
                        Log.f(TAG, "stop scan dlna");
                        mDLNAAdmin.stop();
                    }
                    HttpServer.getInstance().stop();
                }
            });
        }

        Log.f(TAG, "after stop, scanning=" + Integer.toBinaryString(mScanningProtocol));
    }

    /**
     * Unlike the other listeners, it forwards straight to DeviceManager without going through
     * mScanHandler.
     */
    private MiPlayAdmin.OnMiPlayDeviceListener mMiPlayListener = new MiPlayAdmin.OnMiPlayDeviceListener() {
        @Override
        public void onDeviceFound(MiPlayDevice device) {
            DeviceManager.getsInstance().addMiPlayDevice(device);
        }

        @Override
        public void onDeviceLost(int deviceId) {
            DeviceManager.getsInstance().removeMiPlayDevice(deviceId);
        }

        @Override
        public void onDeviceClear() {
            DeviceManager.getsInstance().clearMiPlayMap();
        }
    };

    /**
     * Has no initializer, so it is false until the constructor assigns it.
     */
    private boolean mMiPlaySupport;

    /**
     * airkan listener
     */
    private BonjourListener mAirKanDeviceListener = new BonjourListener() {
        @Override
        public void onStarted() {
            // AirKan service discovery begins only once Bonjour reports that the start requested
            // by startScan succeeded.
            Log.i(TAG, "Bonjour start success, start discovery _airkan._tcp.");
            mAirKanAdmin.startDiscovery("_airkan._tcp.");
        }

        @Override
        public void onStartFailed() {
            Log.i(TAG, "Bonjour start failed");
        }

        @Override
        public void onStopped() {
            Log.i(TAG, "Bonjour stopped");
        }

        @Override
        public void onServiceFound(BonjourServiceInfo serviceInfo) {
            if (serviceInfo == null) {
                return;
            }
            // Accepts any type containing "airkan", while onServiceLost below requires the exact
            // type "_airkan._tcp.".
            if (serviceInfo.getType().contains("airkan")) {
                Message msg = mScanHandler.obtainMessage();
                msg.what = HANDLE_AIRKAN_DEVICE_FOUND_MSG;
                msg.obj = serviceInfo;
                msg.sendToTarget();
            }
        }

        @Override
        public void onServiceLost(BonjourServiceInfo serviceInfo) {
            if (serviceInfo == null) {
                return;
            }
            if (serviceInfo.getType().equals("_airkan._tcp.")) {
                Message msg = mScanHandler.obtainMessage();
                msg.what = HANDLE_AIRKAN_DEVICE_LOST_MSG;
                msg.obj = serviceInfo;
                msg.sendToTarget();
            }
        }
    };

    /**
     * Reference time for the LeLink throttle; the delayed branch applies only when this time is
     * within the last 2000 ms.
     */
    private long mLastUpdateTime = 0;
    private IBrowseListener mBrowseListener = new IBrowseListener() {
        @Override
        public void onBrowse(int event, List<LelinkServiceInfo> services) {
            mCurrLeLinkDevices = services;
            // Dropping any pending update first means a burst of callbacks yields one message. If
            // the reference time is more than 2000 ms old, the update goes at once; otherwise it
            // goes after 2000 ms.
            mScanHandler.removeMessages(HANDLE_LE_LINK_DEVICE_UPDATE_MSG);
            if (System.currentTimeMillis() - mLastUpdateTime > LE_LINK_UPDATE_INTERVAL) {
                mScanHandler.sendEmptyMessage(HANDLE_LE_LINK_DEVICE_UPDATE_MSG);
            } else {
                mScanHandler.sendEmptyMessageDelayed(HANDLE_LE_LINK_DEVICE_UPDATE_MSG, LE_LINK_UPDATE_INTERVAL);
            }
        }
    };

    /**
     * dlna listener
     */
    private UpnpDeviceListener mUpnpDeviceListener = new UpnpDeviceListener() {
        @Override
        public void onDeviceFound(UpnpDevice upnpDevice) {
            Message msg = mScanHandler.obtainMessage();
            msg.what = HANDLE_DLNA_DEVICE_FOUND_MSG;
            msg.obj = upnpDevice;
            msg.sendToTarget();
        }

        @Override
        public void onDeviceLost(UpnpDevice upnpDevice) {
            Message msg = mScanHandler.obtainMessage();
            msg.what = HANDLE_DLNA_DEVICE_LOST_MSG;
            msg.obj = upnpDevice;
            msg.sendToTarget();
        }
    };

}
