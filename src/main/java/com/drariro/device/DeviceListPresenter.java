/*
 * Mediates between device discovery, cast control and a device list view. Scan events from
 * DeviceManager and cast start or stop from DrariRoCastManager are filtered by mode, content
 * casting or mirroring, and relayed to registered UpdateListeners as change signals, sorted lists
 * or status codes. At most one device is held as the connecting device; while it is set, scan
 * events are dropped and mirror connect calls ignored until onStop or release clears it. In mirror
 * mode it binds the IMcs service to run Wi-Fi display scans. The calls go registerUpdateListener,
 * startScan, connect or disconnect, then release.
 */
package com.drariro.device;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.drariro.api.v1.aidl.IMcs;
import com.drariro.client.service.presence.DeviceManager;
import com.drariro.client.service.presence.DrariRoCastManager;
import com.drariro.client.service.statistic.StatHelper;
import com.drariro.client.service.type.DeviceType;
import com.drariro.client.service.type.DrariRoDevice;
import com.drariro.ui.DrariRoApplication;
import com.drariro.ui.service.ProjectionService;
import com.drariro.util.BleUtil;
import com.drariro.util.CommonUtil;
import com.drariro.util.Log;
import com.drariro.util.WifiUtil;
import com.miui.bonjour.BonjourAdmin;
import com.miui.bonjour.serviceinfo.BonjourServiceInfo;
import com.miui.lelink.LeLinkController;
import com.miui.miplay.MiPlayAdmin;
import com.miui.wifidisplay.WifiDisplayAdmin;
import com.xiaomi.miplay.client.MiPlayDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DeviceListPresenter {
    private static final String TAG = "ML::DeviceListPresenter";

    private Context mContext;
    /**
     * Set when the service binds and cleared on disconnect or release; every call through it
     * checks for null first because binding completes asynchronously.
     */
    private IMcs mService;
    /**
     * True for content mode, false for mirroring; fixed at construction, it selects which device
     * map, filter and connect path apply.
     */
    private boolean mOnlyContent;
    /**
     * The device a mirror connection is pending or active on; while non-null it blocks scan
     * updates and new connects until onStop or release clears it.
     */
    private DrariRoDevice mConnectingDevice;
    private List<UpdateListener> mUpdateListenerList = new ArrayList<>();
    /**
     * Last sorted list built by getDisplayDeviceList; null until that is first called, which
     * connect counts as zero devices.
     */
    private ArrayList<DrariRoDevice> mDisplayDeviceList;
    /**
     * Holds the result of bindService, so release only unbinds a connection that was actually
     * bound.
     */
    private boolean mBound;

    public DeviceListPresenter(Context context, boolean onlyContent) {
        mContext = context;
        mOnlyContent = onlyContent;
    }

    /**
     * Starts the Wi-Fi display scan as soon as the service binds, in mirror mode only; a
     * RemoteException is only printed.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            mService = IMcs.Stub.asInterface(service);
            if (!mOnlyContent && mService != null) {
                try {
                    mService.startWifiDisplayScan();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            mService = null;
        }
    };

    /**
     * Found, updated and lost events all go to updateDevice, which only decides whether to send a
     * change signal; null devices are dropped.
     */
    private DeviceManager.DeviceScanListener mDeviceScanListener = new DeviceManager.DeviceScanListener() {
        @Override
        public void onFound(DrariRoDevice drariRoDevice) {
            if (drariRoDevice == null) {
                return;
            }
            Log.p(TAG, "found: name=" + drariRoDevice.getName(), drariRoDevice.toString());
            updateDevice(drariRoDevice);
        }

        @Override
        public void onUpdate(DrariRoDevice drariRoDevice) {
            if (drariRoDevice == null) {
                return;
            }
            Log.p(TAG, "update: name=" + drariRoDevice.getName(), drariRoDevice.toString());
            updateDevice(drariRoDevice);
        }

        @Override
        public void onLost(DrariRoDevice drariRoDevice) {
            if (drariRoDevice == null) {
                return;
            }
            Log.p(TAG, "lost: name=" + drariRoDevice.getName(), drariRoDevice.toString());
            updateDevice(drariRoDevice);
        }
    };

    /**
     * Reflects cast progress back onto the connecting device and out to listeners.
     */
    private DrariRoCastManager.ICastListener mDeviceConnectListener = new DrariRoCastManager.ICastListener() {
        @Override
        public void onStart(DrariRoDevice drariRoDevice) {
            // 2: connected
            notifyUpdateConnectStatus(2, "");
        }

        @Override
        public void onStop(DrariRoDevice drariRoDevice, int reason) {
            notifyFoundUpdate();
            // Restarts the MiPlay scan once a cast ends.
            MiPlayAdmin.getInstance().startScan();
            // 3: stopped, reason passed as code
            notifyUpdateConnectStatus(3, String.valueOf(reason));
            // Cleared last, because notifyUpdateConnectStatus just above needs mConnectingDevice
            // to set state 3 on it and on its matching list entry; clearing also lets scan updates
            // and connect calls through again.
            mConnectingDevice = null;
        }
    };

    /**
     * A match on key, on equal non-null P2P MAC, or on a similarity score above 10 between one
     * side's Wi-Fi MAC and the other's P2P MAC, compared both ways.
     */
    private boolean isLastConnectDevice(DrariRoDevice drariRoDevice) {
        if (mConnectingDevice == null) {
            return false;
        }

        // Example: a device rediscovered under another key still matches if its P2P MAC equals
        // that of the connecting device.
        if (drariRoDevice.getKey().equals(mConnectingDevice.getKey())) {
            return true;
        }

        if ((drariRoDevice.getP2pMac() != null && drariRoDevice.getP2pMac().equals(mConnectingDevice.getP2pMac()))
                || CommonUtil.getWifiAndP2pMacSimilarity(mConnectingDevice.getWifiMac(), drariRoDevice.getP2pMac()) > 10
                || CommonUtil.getWifiAndP2pMacSimilarity(drariRoDevice.getWifiMac(), mConnectingDevice.getP2pMac()) > 10) {
            return true;
        }
        return false;
    }

    /**
     * The signal carries no device data; the sorted list itself is built by getDisplayDeviceList.
     */
    private void notifyFoundUpdate() {
        // Every listener fan-out, as well as register and unregister, locks on this presenter, so
        // another thread cannot change the list mid-iteration.
        synchronized (this) {
            for (UpdateListener updateListener : mUpdateListenerList) {
                updateListener.onFoundUpdate();
            }
        }
    }

    private void notifyOpenBtAndWifi(OpenBtAndWifiCallback callback) {
        synchronized (this) {
            for (UpdateListener updateListener : mUpdateListenerList) {
                updateListener.onOpenBtAndWifi(callback);
            }
        }
    }

    private void notifyScanning() {
        synchronized (this) {
            Log.i(TAG, "notifyScanning");
            for (UpdateListener updateListener : mUpdateListenerList) {
                updateListener.onScanning();
            }
        }
    }

    /**
     * Writes the status code to the connecting device, copies it to the first display-list entry
     * isLastConnectDevice matches, then tells every listener; connect passes 1, onStart 2, onStop
     * 3 with the stop reason as text, for example reason 5 becomes "5".
     */
    private void notifyUpdateConnectStatus(int type, String code) {
        synchronized (this) {
            if (mConnectingDevice != null) {
                mConnectingDevice.setState(type);
            }

            if (mDisplayDeviceList != null) {
                for (DrariRoDevice drariRoDevice : mDisplayDeviceList) {
                    // The list entry may be a different object from mConnectingDevice, so it is
                    // matched and updated separately; a match implies mConnectingDevice is
                    // non-null, and break stops at the first one.
                    if (isLastConnectDevice(drariRoDevice)) {
                        drariRoDevice.setState(mConnectingDevice.getState());
                        break;
                    }
                }
            }

            for (UpdateListener updateListener : mUpdateListenerList) {
                updateListener.onUpdateConnectStatus(type, code);
            }
        }
    }

    private void notifyUpdateDeviceList(ArrayList<DrariRoDevice> deviceList) {
        synchronized (this) {
            for (UpdateListener updateListener : mUpdateListenerList) {
                updateListener.onUpdateDeviceList(deviceList);
            }
        }
    }

    /**
     * Decides only whether a scan event should trigger a change signal; the event's device is not
     * stored here.
     */
    private void updateDevice(DrariRoDevice drariRoDevice) {
        // While a connection is pending every scan event is dropped, lost events included.
        if (mConnectingDevice != null) {
            Log.i(TAG, "connecting, ignore update request");
            return;
        }

        DeviceType type = drariRoDevice.getType();
        String wifiMac = drariRoDevice.getWifiMac();
        String p2pMac = drariRoDevice.getP2pMac();

        // Content mode keeps only Airkan and DLNA TV or speaker devices; a MIRACAST device, for
        // example, is ignored here.
        if (mOnlyContent) {
            if (type == DeviceType.AIRKAN
                    || type == DeviceType.DLNA_TV
                    || type == DeviceType.DLNA_SPEAKER) {
                notifyFoundUpdate();
            } else {
                Log.i(TAG, "ignore");
            }
        } else {
            // Mirror mode keeps everything except DLNA devices and Airkan devices with neither a
            // Wi-Fi nor a P2P MAC; an Airkan device with a Wi-Fi MAC still triggers the signal.
            boolean isCastBackAirkanDevice = type == DeviceType.AIRKAN && wifiMac == null && p2pMac == null;
            boolean isDlnaDevice = type == DeviceType.DLNA_TV || type == DeviceType.DLNA_SPEAKER;
            if (isDlnaDevice || isCastBackAirkanDevice) {
                Log.i(TAG, "ignore");
            } else {
                notifyFoundUpdate();
            }
        }
    }

    /**
     * Reached from startScan once Bluetooth and Wi-Fi are on or confirmed; adds both listeners,
     * tells listeners whether to show scanning or the cached list, then binds the service.
     */
    private void doStartScan() {
        DeviceManager.getsInstance().addListener(mDeviceScanListener);
        DrariRoCastManager.getInstance().addListener(mDeviceConnectListener);

        Map<String, DrariRoDevice> displayDeviceList;
        if (mOnlyContent) {
            displayDeviceList = DeviceManager.getsInstance().getContentDevice();
        } else {
            displayDeviceList = DeviceManager.getsInstance().getMirrorDevice();
        }

        // A null or empty map means nothing is cached yet, so listeners get onScanning; otherwise
        // they get a change signal at once.
        if (displayDeviceList == null || displayDeviceList.isEmpty()) {
            notifyScanning();
        } else {
            notifyFoundUpdate();
        }

        // Binds by the IMcs interface name inside the service package; the return value sets
        // mBound, while onServiceConnected arrives later.
        Intent intent = new Intent(IMcs.class.getName());
        intent.setPackage("com.drariro.service");
        mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * 连接设备
     */
    public boolean connect(DrariRoDevice drariRoDevice, Activity activity) {

        Log.p(TAG, "connect device: name=" + drariRoDevice.getName(), drariRoDevice.toString());

        String wifiMac = drariRoDevice.getWifiMac();
        String p2pMac = drariRoDevice.getP2pMac();
        String name = drariRoDevice.getName();
        DeviceType type = drariRoDevice.getType();

        // Content mode hands the device to DrariRoCastManager, finishes the activity and returns
        // false without recording a connecting device.
        if (mOnlyContent) {
            Log.i(TAG, "tv connect from other app");
            DrariRoCastManager.getInstance().onContentConnecting(drariRoDevice);
            activity.finish();
            return false;
        }

        // Returns true without doing anything while another connection is pending, so a repeated
        // call does not start a second connection.
        if (mConnectingDevice != null) {
            Log.i(TAG, "connecting, ignore connect request");
            return true;
        }

        DrariRoCastManager.getInstance().onMirrorConnecting(drariRoDevice);
        // Set before status 1 is sent, so notifyUpdateConnectStatus can mark this device and its
        // list entry as connecting.
        mConnectingDevice = drariRoDevice;
        // 1: connecting
        notifyUpdateConnectStatus(1, "");

        // Miracast connects by name and MAC addresses, while the other protocols cast getDevice()
        // to their own type; any other type is only logged, though state 1 has already been set.
        switch (type) {
            case MIRACAST:
                Log.i(TAG, "miracast connect");
                WifiDisplayAdmin.getInstance().connect(name, p2pMac, wifiMac);
                break;
            case MIPLAY:
                Log.i(TAG, "miplay connect");
                MiPlayDevice miPlayDevice = (MiPlayDevice) drariRoDevice.getDevice();
                MiPlayAdmin.getInstance().connectDevice(miPlayDevice);
                break;
            case AIRKAN:
                Log.i(TAG, "airkan connect");
                BonjourServiceInfo bonjourServiceInfo = (BonjourServiceInfo) drariRoDevice.getDevice();
                BonjourAdmin.getInstance().connect(bonjourServiceInfo);
                break;
            case LELINK:
                Log.i(TAG, "lelink connect");
                LelinkServiceInfo lelinkServiceInfo = (LelinkServiceInfo) drariRoDevice.getDevice();
                // A LeLink device without service info skips both the projection service start and
                // the connect.
                if (lelinkServiceInfo != null) {
                    ProjectionService.start(DrariRoApplication.getAppContext(), lelinkServiceInfo.getName(), 0);
                    LeLinkController.getInstance().connect(lelinkServiceInfo);
                }
                break;
            default:
                Log.i(TAG, type + " connect, ignore");
                break;
        }

        // Records how many devices were listed at connect time, 0 if the list was never built.
        long count = mDisplayDeviceList == null ? 0 : mDisplayDeviceList.size();
        StatHelper.trackEvent("device_count", count);
        return true;
    }

    /**
     * 主动停止投屏
     */
    public void disconnect() {
        // Asks the service to end Wi-Fi display only while a mirror connection is recorded; any
        // exception is logged and swallowed, and the connecting device is left for onStop to
        // clear.
        try {
            if (mConnectingDevice != null && mService != null) {
                mService.disconnectWifiDisplay();
            }
        } catch (Exception e) {
            Log.e(TAG, "catch disconnect error: " + e.getMessage());
        }
    }
    
    /**
     * Copies the mode's device map into a new list, sorts it by the natural order of
     * DrariRoDevice, stores it and hands that same list to listeners; a null map yields an empty
     * list.
     */
    public void getDisplayDeviceList() {
        ArrayList<DrariRoDevice> deviceList = new ArrayList<>();

        Map<String, DrariRoDevice> displayDeviceList;
        if (mOnlyContent) {
            displayDeviceList = DeviceManager.getsInstance().getContentDevice();
        } else {
            displayDeviceList = DeviceManager.getsInstance().getMirrorDevice();
        }

        if (displayDeviceList != null) {
            for (Map.Entry<String, DrariRoDevice> entry : displayDeviceList.entrySet()) {
                deviceList.add(entry.getValue());
            }
        }

        Collections.sort(deviceList);

        // The stored list is what notifyUpdateConnectStatus and the connect statistic read.
        mDisplayDeviceList = deviceList;
        notifyUpdateDeviceList(deviceList);
    }

    public void registerUpdateListener(UpdateListener updateListener) {
        synchronized (this) {
            mUpdateListenerList.add(updateListener);
        }
    }

    /**
     * Scan listeners are removed and the service unbound if it was bound, even when release comes
     * before onServiceConnected.
     */
    public void release() {
        DeviceManager.getsInstance().removeListener(mDeviceScanListener);
        DrariRoCastManager.getInstance().removeListener(mDeviceConnectListener);

        try {
            // The scan is stopped only in mirror mode and only if the service had connected.
            if (mService != null) {
                if (!mOnlyContent) {
                    mService.stopWifiDisplayScan();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        // Cleared here because unbinding does not trigger onServiceDisconnected.
        mService = null;

        // Releasing drops any pending connection without sending a status notification.
        mConnectingDevice = null;
    }

    /**
     * Restarts the Wi-Fi display scan on the bound service; does nothing in content mode or before
     * the service connects.
     */
    public void retryScan() {
        if (!mOnlyContent && mService != null) {
            try {
                mService.startWifiDisplayScan();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void startScan() {
        // If either Bluetooth LE or Wi-Fi is off, scanning waits until a listener invokes
        // onConfirm on the passed callback; without that, no scan starts.
        if (!BleUtil.isBleEnabled() || !WifiUtil.isWifiEnabled(DrariRoApplication.getAppContext())) {
            notifyOpenBtAndWifi(new OpenBtAndWifiCallback() {
                @Override
                public void onConfirm() {
                    // Turning both radios on and starting the scan happen in one step; the scan
                    // does not wait for the radios to report enabled.
                    BleUtil.openBle();
                    WifiUtil.openWifi();
                    doStartScan();
                }
            });
        } else {
            doStartScan();
        }
    }

    public void unregisterUpdateListener(UpdateListener updateListener) {
        synchronized (this) {
            mUpdateListenerList.remove(updateListener);
        }
    }
}
