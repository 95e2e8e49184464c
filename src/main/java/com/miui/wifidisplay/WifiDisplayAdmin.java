/*
 * Manages Wi-Fi display (Miracast) work through the platform DisplayManager, using the
 * DisplayManagerCompat helper for the hidden Wi-Fi display calls. It covers scanning, reading
 * status, connecting, disconnecting and the global on/off setting. Every call to the compat helper
 * catches both exceptions and LinkageError and returns a fallback (null, -1 or false), so callers
 * never see a failure thrown. A connect request starts a WfdConnectThread that polls the scanned
 * display list until it finds a matching available device. The thread then connects to that device
 * or, on timeout, reports the failure to the cast manager on the main thread. The class is a
 * lazily created singleton, and it holds at most one connect thread at a time.
 */
package com.miui.wifidisplay;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.WifiDisplay;
import android.hardware.display.WifiDisplayStatus;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.drariro.client.service.presence.DrariRoCastManager;
import com.drariro.client.service.type.DeviceType;
import com.drariro.client.service.type.DrariRoDevice;
import com.drariro.miracast.DisplayManagerCompat;
import com.drariro.ui.DrariRoApplication;
import com.drariro.util.CommonUtil;
import com.drariro.util.Log;
import com.drariro.worker.DrariRoExecutors;

public class WifiDisplayAdmin {

    private static final String TAG = "ML::MiracastAdmin";

    /**
     * Values written to and compared against the global setting whose name comes from
     * DisplayManagerCompat; isWifiDisplayOn treats any value other than 0 as on.
     */
    private static final int WIFI_DISPLAY_OFF = 0;
    private static final int WIFI_DISPLAY_ON = 1;

    //WFD P2P mgr instance
    private WifiP2pManager mWifiP2pManager;

    //Display mgr instance
    private DisplayManager mDisplayManager;

    private WfdConnectThread mConnectThread = null;

    /**
     * volatile, so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile WifiDisplayAdmin mWifiDisplayAdmin = null;

    private WifiDisplayAdmin() {
        Context context = DrariRoApplication.getAppContext();
        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // The P2P manager is only fetched on API 30 (R) and above, so on older releases it stays
        // null and ensureP2PEnable does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            mWifiP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        }
    }

    private void ensureP2PEnable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || mWifiP2pManager == null) {
            return;
        }
        Log.i(TAG, "ensureP2PEnable");
        Context context = DrariRoApplication.getAppContext();
        // Opens a P2P channel on the main looper with no listener; the Channel returned is not
        // stored.
        mWifiP2pManager.initialize(context, context.getMainLooper(), null);
    }

    public static WifiDisplayAdmin getInstance() {
        if (mWifiDisplayAdmin == null) {
            synchronized (WifiDisplayAdmin.class) {
                if (mWifiDisplayAdmin == null) {
                    mWifiDisplayAdmin = new WifiDisplayAdmin();
                }
            }
        }
        return mWifiDisplayAdmin;
    }

    /**
     * Returns null both when the manager is missing and when the status call fails, so callers
     * cannot tell "no displays" from "error" except by the log.
     */
    public WifiDisplay[] getDisplays() {
        WifiDisplay[] displays = null;
        if (mDisplayManager != null) {
            try {
                WifiDisplayStatus wifiDisplayStatus = DisplayManagerCompat.getWifiDisplayStatus(mDisplayManager);
                displays = wifiDisplayStatus.getDisplays();
            } catch (Exception | LinkageError e) {
                Log.e(TAG, "getDisplays: null, with error: ", e);
            }
        }
        Log.i(TAG, "getDisplays: " + (displays == null ? "null" : displays.length));
        return displays;
    }

    /**
     * 查找可连接的显示设备：p2p mac 完全一致的可用设备优先，
     * 否则取地址与 wifi mac 相似的可用设备。
     *
     * @return 设备地址，未找到或出错时为 null
     */
    public String checkConnectDisplay(String deviceName, String mac, String wifiMac) {
        String targetMac = null;
        if (mDisplayManager != null) {
            try {
                WifiDisplay[] displays = getDisplays();
                if (displays != null && displays.length > 0) {
                    for (WifiDisplay device : displays) {
                        if (device.isAvailable()) {
                            //check wifi mac
                            if (deviceName != null && device.getDeviceName() != null) {
                                if (CommonUtil.getWifiAndP2pMacSimilarity(wifiMac, device.getDeviceAddress()) > 10) {
                                    Log.p(TAG, "find similarity device mac", "target wifiMac=" + wifiMac + ", device wifiMac=" + device.getDeviceAddress());
                                    targetMac = device.getDeviceAddress();
                                }
                            }
                        }
                        //check deviceAddress
                        if (TextUtils.equals(device.getDeviceAddress(), mac) && device.isAvailable()) {
                            targetMac = device.getDeviceAddress();
                            break;
                        }
                    }
                }
            } catch (Exception | LinkageError e) {
                Log.e(TAG, "checkConnectDisplay error: ", e);
                // Any failure part-way through discards a similarity match found before it.
                targetMac = null;
            }
        }
        Log.i(TAG, "checkConnectDisplay: " + (targetMac != null));
        return targetMac;
    }

    public int getScanState() {
        // -1 marks "unknown" whenever the manager is null or the status call fails.
        int state = -1;
        if (mDisplayManager != null) {
            try {
                WifiDisplayStatus wifiDisplayStatus = DisplayManagerCompat.getWifiDisplayStatus(mDisplayManager);
                state = wifiDisplayStatus.getScanState();
            } catch (Exception | LinkageError e) {
                Log.e(TAG, "getScanState: -1, with error: ", e);
            }
        }
        Log.i(TAG, "getScanState: " + state);
        return state;
    }

    public WifiDisplay getActiveDisplay() {
        WifiDisplay wifiDisplay = null;
        if (mDisplayManager != null) {
            try {
                WifiDisplayStatus wifiDisplayStatus = DisplayManagerCompat.getWifiDisplayStatus(mDisplayManager);
                wifiDisplay = wifiDisplayStatus.getActiveDisplay();
            } catch (Exception | LinkageError e) {
                Log.e(TAG, "getActiveDisplay: null, with error: ", e);
            }
        }
        Log.i(TAG, "getActiveDisplay: " + (wifiDisplay == null ? "null" : wifiDisplay.getDeviceName()));
        return wifiDisplay;
    }

    public int getActiveDisplayState() {
        // -1 matches neither DISPLAY_STATE_CONNECTED nor DISPLAY_STATE_CONNECTING, so isDisplaying
        // and isConnecting report false on error.
        int state = -1;
        if (mDisplayManager != null) {
            try {
                WifiDisplayStatus wifiDisplayStatus = DisplayManagerCompat.getWifiDisplayStatus(mDisplayManager);
                state = wifiDisplayStatus.getActiveDisplayState();
            } catch (Exception | LinkageError e) {
                Log.e(TAG, "getActiveDisplayState: -1, with error: ", e);
            }
        }
        Log.i(TAG, "getActiveDisplayState: " + state);
        return state;
    }

    /**
     * Returns true only when the compat call returned without throwing; scan results arrive later
     * and are read through getDisplays.
     */
    public boolean startWifiDisplayScan() {
        //Ensure life-cycle state of P2P.
        ensureP2PEnable();

        boolean ret = false;
        if (mDisplayManager != null) {
            try {
                DisplayManagerCompat.startWifiDisplayScan(mDisplayManager);
                ret = true;
            } catch (Exception | LinkageError e) {
                Log.e(TAG, "startWifiDisplayScan: false, with error: ", e);
            }
        }
        Log.i(TAG, "startWifiDisplayScan: " + ret);
        return ret;
    }

    public boolean stopWifiDisplayScan() {
        boolean ret = false;
        if (mDisplayManager != null) {
            try {
                DisplayManagerCompat.stopWifiDisplayScan(mDisplayManager);
                ret = true;
            } catch (Exception | LinkageError e) {
                Log.e(TAG, "stopWifiDisplayScan: false, with error: ", e);
            }
        }
        Log.i(TAG, "stopWifiDisplayScan: " + ret);
        return ret;
    }

    /**
     * Unlike the scan and status methods, this does not check mDisplayManager for null before the
     * call; any failure there is caught and returned as false.
     */
    public boolean connectWifiDisplay(String macAddr) {
        boolean ret = false;
        try {
            DisplayManagerCompat.connectWifiDisplay(mDisplayManager, macAddr);
            ret = true;
        } catch (Exception | LinkageError e) {
            Log.e(TAG, "connectWifiDisplay: false, with error: ", e);
        }
        Log.i(TAG, "connectWifiDisplay: " + ret);
        return ret;
    }

    public boolean disconnectWifiDisplay() {
        boolean ret = false;
        try {
            DisplayManagerCompat.disconnectWifiDisplay(mDisplayManager);
            ret = true;
        } catch (Exception | LinkageError e) {
            Log.e(TAG, "disconnectWifiDisplay: false, with error: ", e);
        }
        Log.i(TAG, "disconnectWifiDisplay: " + ret);
        return ret;
    }

    public int getGlobalSettingsInt(Context context, String name, int def) {
        return Settings.Global.getInt(context.getContentResolver(), name, def);
    }

    public boolean setGlobalSettingsInt(Context context, String name, int value) {
        return Settings.Global.putInt(context.getContentResolver(), name, value);
    }

    /**
     * An empty or null setting name from the compat helper leaves the result false without reading
     * Settings.
     */
    public boolean isWifiDisplayOn() {
        boolean foround = false;
        try {
            String wifiDisplayOnName = DisplayManagerCompat.getSettingsWifiDisplayFlag();
            if (!TextUtils.isEmpty(wifiDisplayOnName)) {
                int ret = getGlobalSettingsInt(DrariRoApplication.getAppContext(), wifiDisplayOnName, 0);
                if (ret != WIFI_DISPLAY_OFF) foround = true;
            }
        } catch (Exception | LinkageError e) {
            Log.e(TAG, "isWifiDisplayOn: false, with error: ", e);
        }
        Log.d(TAG, "isWifiDisplayOn: " + foround);
        return foround;
    }

    /**
     * Writes WIFI_DISPLAY_ON (1) to the global setting named by the compat helper. It returns the
     * result of Settings.Global.putInt, or false when the name is empty. On an exception it
     * returns early and skips the final log line.
     */
    public boolean openWifiDisplay() {
        boolean res = false;
        try {
            String wifiDisplayOnName = DisplayManagerCompat.getSettingsWifiDisplayFlag();
            if (!TextUtils.isEmpty(wifiDisplayOnName)) {
                res = setGlobalSettingsInt(DrariRoApplication.getAppContext(),
                                wifiDisplayOnName, WIFI_DISPLAY_ON);
            }
        } catch (Exception | LinkageError e) {
            Log.e(TAG, "openWifiDisplay: false, with error: ", e);
            return false;
        }
        Log.i(TAG, "openWifiDisplay: " + res);
        return res;
    }

    /**
     * Mirror of openWifiDisplay writing 0, except that a failure falls through to the log and
     * returns false.
     */
    public boolean closeWifiDisplay() {
        boolean res = false;
        try {
            String wifiDisplayOnName = DisplayManagerCompat.getSettingsWifiDisplayFlag();
            if (!TextUtils.isEmpty(wifiDisplayOnName)) {
                res = setGlobalSettingsInt(DrariRoApplication.getAppContext(),
                                wifiDisplayOnName, WIFI_DISPLAY_OFF);
            }
        } catch (Exception | LinkageError e) {
            Log.e(TAG, "closeWifiDisplay: false, with error: ", e);
        }
        Log.i(TAG, "closeWifiDisplay: " + res);
        return res;
    }

    public boolean isDisplaying() {
        return (getActiveDisplayState() == WifiDisplayStatus.DISPLAY_STATE_CONNECTED);
    }

    public boolean isConnecting() {
        return (getActiveDisplayState() == WifiDisplayStatus.DISPLAY_STATE_CONNECTING);
    }

    /**
     * Any previous thread gets its run flag cleared and is waited on for at most 500 ms. If it has
     * not finished by then, it may still be running when the new thread starts. Parameters must be
     * set before start(), because run() reads them once at its beginning.
     */
    public void connect(String deviceName, String p2pMac, String wifiMac) {
        if (mConnectThread != null) {
            mConnectThread.setRunFlag(false);
            try {
                mConnectThread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        mConnectThread = new WfdConnectThread();
        if (mConnectThread != null) {
            mConnectThread.setRunFlag(true);
            mConnectThread.setConnectParameter(deviceName, p2pMac, wifiMac);
            mConnectThread.start();
        }
    }

    /**
     * Clears the run flag so the poll loop exits at its next check. A thread already past the loop
     * still finishes its connect or failure report.
     */
    public void stopConnectThread() {
        if (mConnectThread != null) {
            mConnectThread.setRunFlag(false);
            try {
                mConnectThread.join(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Single-use worker: it holds the connect parameters and a run flag that connect and
     * stopConnectThread toggle from outside.
     */
    private class WfdConnectThread extends Thread {
        private String deviceName = null;
        private String p2pMac = null;
        private String wifiMac = null;
        private boolean runFlag = false;

        @Override
        public void run() {

            String targetMac = checkConnectDisplay(deviceName, p2pMac, wifiMac);
            /*如果p2p mac或返回的mac为空，则可能没有扫描到，重新扫描尝试刷新*/
            if (p2pMac == null || targetMac == null) {
                stopWifiDisplayScan();
                startWifiDisplayScan();
            }

            //如果返回的mac为空，最多循环51次尝试拿到mac
            int loopCount = 0;
            int waitTime = 500;

            // loopCount runs from 0 to 50, so there are up to 51 rechecks, each after a 500 ms
            // sleep. Counting the first check, that makes 52 checks and about 25.5 s at most
            // before giving up. Clearing runFlag ends the wait early, and targetMac then stays
            // null.
            while (targetMac == null && loopCount <= 50 && runFlag) {
                try {
                    sleep(waitTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt status that sleep cleared, so the interruption stays
                    // visible to code that checks the thread state later.
                    Thread.currentThread().interrupt();
                }
                // checkConnectDisplay返回数据为空
                targetMac = checkConnectDisplay(deviceName, p2pMac, wifiMac);
                loopCount++;
            }

            // Reached both after a timeout and after runFlag is cleared with no match, so a
            // stopped thread also reports failure.
            if (targetMac == null) {
                //多次尝试后仍没有发现可连接的设备，即认为连接失败
                DrariRoExecutors.executeMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The p2p MAC serves as the device identifier here and may be null if the
                        // caller passed none.
                        DrariRoDevice device = new DrariRoDevice(p2pMac, DeviceType.MIRACAST);
                        // onFail reports the device's p2p MAC to the caller.
                        device.setP2pMac(p2pMac);
                        DrariRoCastManager.getInstance().onFail(device);
                    }
                });
                return;
            }
            Log.d(TAG, "start to connect");
            // The boolean result is not checked, so a failed connect call is only logged and no
            // failure is reported to the cast manager.
            connectWifiDisplay(targetMac);
        }

        public void setConnectParameter(String deviceName, String p2pMac, String wifiMac) {
            this.deviceName = deviceName;
            this.p2pMac = p2pMac;
            this.wifiMac = wifiMac;
        }

        public void setRunFlag(boolean runFlag) {
            this.runFlag = runFlag;
        }
    }
}
