/*
 * Keeps the cast targets found by several discovery protocols and merges them into two views: a
 * mirror view (MiPlay, Miracast, AirKan with a known mac, LeLink) and a content view (AirKan and
 * DLNA). The public add, remove and update methods first record the raw discovery object in a
 * per-protocol map, then wrap it through DeviceTransfer and pass it to addToDisplay or
 * removeDisplay, which apply per-type rules. The insert rules settle duplicates seen at the same
 * ip or mac, with MiPlay outranking every other protocol. The remove rules use the raw maps to
 * bring back a device that had been hidden behind the removed one. Every change is reported to
 * in-process DeviceScanListeners and to remote IMcsDeviceListeners; only addRemoteListener,
 * removeRemoteListener and clean take the instance lock.
 */
package com.drariro.client.service.presence;

import android.hardware.display.WifiDisplay;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.drariro.api.v1.aidl.IMcsDeviceListener;
import com.drariro.client.service.statistic.StatHelper;
import com.drariro.client.service.type.DeviceType;
import com.drariro.client.service.type.DrariRoDevice;
import com.drariro.ui.setting.DebugModeFragment;
import com.drariro.util.Log;
import com.drariro.util.DrariRoURL;
import com.miui.bonjour.serviceinfo.BonjourServiceInfo;
import com.miui.upnp.UpnpDevice;
import com.xiaomi.miplay.client.MiPlayDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide singleton obtained through getsInstance; the constructor is private, so no other
 * instance can exist.
 */
public class DeviceManager {

    private static final String TAG = "ML::DeviceManager";

    /**
     * Volatile so that double-checked locking in getsInstance never hands out a reference to a
     * half-built object.
     */
    private static volatile DeviceManager sInstance;

    /**
     * Raw MiPlay objects keyed by their int id; their display key is the id as a string, as
     * removeMiPlayDevice shows.
     */
    private Map<Integer, MiPlayDevice> mMiPlayDeviceMap = new HashMap<>();
    /**
     * Raw Bonjour entries keyed by ip, holding only those with a wifiMac property; a second
     * service at the same ip replaces the first.
     */
    private Map<String, BonjourServiceInfo> mAirKanDeviceMap = new HashMap<>();
    /**
     * Raw LeLink entries keyed by ip, rebuilt by the diff in updateLeLinkDevice.
     */
    private Map<String, LelinkServiceInfo> mLeLinkDeviceMap = new HashMap<>();
    private Map<String, UpnpDevice> mDLNADeviceMap = new HashMap<>();
    /**
     * Raw Miracast displays keyed by device address, which removeMiPlay looks up with a MiPlay
     * wifi mac.
     */
    private Map<String, WifiDisplay> mMiracastDeviceMap = new HashMap<>();
    /**
     * Mirror view keyed by DrariRoDevice key; the ip and mac duplicate searches scan all of its
     * values.
     */
    private Map<String, DrariRoDevice> mMirrorDeviceMap = new HashMap<>();
    /**
     * Content view; AirKan and DLNA entries here are removed by ip, so their keys are used as ips.
     */
    private Map<String, DrariRoDevice> mContentDeviceMap = new HashMap<>();
    /**
     * Plain list with no lock; adds and removes must not happen while an event is being delivered.
     */
    private List<DeviceScanListener> mLocalListeners = new ArrayList<>();
    /**
     * Holds remote callbacks; each beginBroadcast must be paired with finishBroadcast before the
     * next one can start.
     */
    private final RemoteCallbackList<IMcsDeviceListener> mRemoteListeners = new RemoteCallbackList<>();

    public static DeviceManager getsInstance() {
        if (sInstance == null) {
            synchronized (DeviceManager.class) {
                if (sInstance == null) {
                    sInstance = new DeviceManager();
                }
            }
        }
        return sInstance;
    }

    private DeviceManager() {
    }

    /**
     * Routes a wrapped device to the insert rule for its type; a type with no case here is neither
     * stored nor reported.
     */
    private void addToDisplay(DrariRoDevice device) {
        Log.f(TAG, "addToDisplay");
        DeviceType deviceType = device.getType();

        switch (deviceType) {
            case MIPLAY:
                insertMiPlay(device);
                break;
            case MIRACAST:
                insertMiracast(device);
                break;
            case AIRKAN:
                // Only AirKan devices with a known MAC take part in mirroring
                String wifiMac = device.getWifiMac();
                String p2pMac = device.getP2pMac();
                if (wifiMac != null || p2pMac != null) {
                    insertAirKan(device);
                }
                // Every AirKan device goes into the content view, whether or not it has a mac.
                insertContentAirKan(device);
                break;
            case LELINK:
                insertLeLink(device);
                break;
            case DLNA_TV:
                // DLNA TVs from the own manufacturer are handled as AirKan devices
                if (DebugModeFragment.getSingleProtocol() != 16) {
                    UpnpDevice upnpDevice = (UpnpDevice) device.getDevice();
                    String manufactureUrl = upnpDevice.getManufacturerURL();
                    // A null or empty manufacturer URL fails this test, so the device is kept as
                    // DLNA.
                    if (!TextUtils.isEmpty(manufactureUrl) && manufactureUrl.startsWith(DrariRoURL.getMiManufacturer())) {
                        Log.f(TAG, "transfer DLNA to AirKan");
                        // The converted device re-enters this method as AIRKAN and follows that
                        // case, while the raw UpnpDevice stays in mDLNADeviceMap under its ip for
                        // removeDLNADevice to find.
                        addToDisplay(DeviceTransfer.wrap(DeviceTransfer.toAirKan(upnpDevice)));
                    } else {
                        insertContentDLNA(device);
                    }
                } else {
                    insertContentDLNA(device);
                }
                break;
            case DLNA_SPEAKER:
                insertContentDLNA(device);
                break;
        }
    }

    // Finds another mirror device (different key or protocol) with the same ip
    private DrariRoDevice getExistDeviceWithIp(String thisKey, DeviceType thisType, String ip) {
        // With no ip there is nothing to compare, so callers see no duplicate and go straight to
        // insert or update.
        if (TextUtils.isEmpty(ip)) {
            return null;
        }

        // Returns the first match in HashMap order, so one call settles at most one duplicate.
        for (Map.Entry<String, DrariRoDevice> entry : mMirrorDeviceMap.entrySet()) {
            DrariRoDevice drariRoDevice = entry.getValue();
            if (ip.equals(drariRoDevice.getIp())) {
                // The entry with the same key and protocol is the device being refreshed, not a
                // duplicate. Skipping it lets the update path keep its find time. AirKan and
                // Lelink entries are both keyed by ip, so the same key alone is not enough.
                if (thisKey.equals(drariRoDevice.getKey()) && thisType == drariRoDevice.getType()) {
                    continue;
                }
                return drariRoDevice;
            }
        }
        return null;
    }

    // Finds another mirror device (different key) whose wifi or p2p mac matches
    private DrariRoDevice getExistDeviceWithMac(String thisKey, String mac) {
        // An empty or all-zero mac matches nothing and returns null.
        if (!TextUtils.isEmpty(mac) && !"00:00:00:00:00:00".equals(mac)) {
            for (Map.Entry<String, DrariRoDevice> entry : mMirrorDeviceMap.entrySet()) {
                DrariRoDevice drariRoDevice = entry.getValue();
                // Compares case-insensitively against both stored macs, so a new device's wifi mac
                // can match a stored device's p2p mac.
                if (mac.equalsIgnoreCase(drariRoDevice.getWifiMac()) || mac.equalsIgnoreCase(drariRoDevice.getP2pMac())) {
                    // Unlike the ip search, the type is not checked; only the key must differ.
                    if (thisKey.equals(drariRoDevice.getKey())) {
                        continue;
                    }
                    return drariRoDevice;
                }
            }
        }
        return null;
    }

    private void insertAirKan(DrariRoDevice device) {
        boolean addItem = true;
        String key = device.getKey();

        {
            DrariRoDevice existDevice = getExistDeviceWithIp(key, device.getType(), device.getIp());
            if (existDevice != null) {
                DeviceType existType = existDevice.getType();
                String existKey = existDevice.getKey();
                if (existType == DeviceType.MIPLAY) {
                    addItem = false;
                    Log.f(TAG, "ignore, same ip miplay device exist");
                } else {
                    Log.f(TAG, "remove same ip device, name=" + existDevice.getName() + ", type=" + existType.getDesc());
                    mMirrorDeviceMap.remove(existKey);
                    onDisplayDeviceLost(existDevice);
                }
            }
        }

        {
            // Only the wifi mac is checked here; the p2p mac is matched from the Miracast side in
            // insertMiracast.
            DrariRoDevice existDevice = getExistDeviceWithMac(key, device.getWifiMac());
            if (existDevice != null) {
                DeviceType existType = existDevice.getType();
                String existKey = existDevice.getKey();
                if (existType == DeviceType.MIPLAY
                        || existType == DeviceType.MIRACAST) {
                    addItem = false;
                    Log.f(TAG, "ignore, same mac miplay or miracast device exist");
                } else {
                    Log.f(TAG, "remove same mac device, name=" + existDevice.getName() + ", type=" + existType.getDesc());
                    mMirrorDeviceMap.remove(existKey);
                    onDisplayDeviceLost(existDevice);
                }
            }
        }

        // A blocked device is neither stored nor reported, but its raw entry stays in
        // mAirKanDeviceMap, so removeMiPlay or removeMiracast can bring it back later.
        if (!addItem) {
            return;
        }
        // An update keeps the first find time, so refreshing a device does not reset when it was
        // found.
        if (mMirrorDeviceMap.containsKey(key)) {
            Log.f(TAG, "update");
            DrariRoDevice prevDevice = mMirrorDeviceMap.get(key);
            device.setFindTime(prevDevice.getFindTime());
            mMirrorDeviceMap.put(key, device);
            onDisplayDeviceUpdate(device);
        } else {
            Log.f(TAG, "insert");
            device.setFindTime(System.currentTimeMillis());
            mMirrorDeviceMap.put(key, device);
            onDisplayDeviceFound(device);
            // The statistics event fires only on a first insert, not on updates.
            protocolFoundTrack(device);
        }
    }

    /**
     * Content entries are keyed by key alone with no ip or mac check; a repeat becomes an update.
     */
    private void insertContentAirKan(DrariRoDevice device) {
        String key = device.getKey();
         if(mContentDeviceMap.containsKey(key)){
             Log.f(TAG, "update content");
             DrariRoDevice prevDevice = mContentDeviceMap.get(key);
             device.setFindTime(prevDevice.getFindTime());
             mContentDeviceMap.put(key,device);
             onDisplayDeviceUpdate(device);
         }else {
             Log.f(TAG, "insert content");
             device.setFindTime(System.currentTimeMillis());
             mContentDeviceMap.put(key, device);
             onDisplayDeviceFound(device);
             protocolFoundTrack(device);
         }
    }

    private void insertContentDLNA(DrariRoDevice device) {
        String key = device.getKey();
        if(mContentDeviceMap.containsKey(key)){
            DrariRoDevice drariRoDevice = mContentDeviceMap.get(key);
            // An AIRKAN entry under the same key wins, so DLNA never replaces it; removeDisplay
            // restores the DLNA view once that AirKan entry goes away.
            if (drariRoDevice.getType() == DeviceType.AIRKAN) {
                Log.f(TAG, "ignore, same ip airkan device exist");
                return;
            }
            Log.f(TAG, "update content");
            DrariRoDevice prevDevice = mContentDeviceMap.get(key);
            device.setFindTime(prevDevice.getFindTime());
            mContentDeviceMap.put(key,device);
            onDisplayDeviceUpdate(device);
        }else {
            Log.f(TAG, "insert content");
            device.setFindTime(System.currentTimeMillis());
            mContentDeviceMap.put(key, device);
            onDisplayDeviceFound(device);
            protocolFoundTrack(device);
        }
    }

    /**
     * LeLink is checked by ip only and yields to MiPlay and AirKan; a Miracast entry or a LeLink
     * entry under another key at the same ip is evicted.
     */
    private void insertLeLink(DrariRoDevice device) {
        String key = device.getKey();

        {
            DrariRoDevice existDevice = getExistDeviceWithIp(key, device.getType(), device.getIp());
            if (existDevice != null) {
                DeviceType existType = existDevice.getType();
                String existKey = existDevice.getKey();
                if (existType == DeviceType.MIPLAY
                        || existType == DeviceType.AIRKAN) {
                    Log.f(TAG, "ignore, same ip miplay or airkan device exist");
                    return;
                }

                Log.f(TAG, "remove same ip device, name=" + existDevice.getName() + ", type=" + existType.getDesc());
                mMirrorDeviceMap.remove(existKey);
                onDisplayDeviceLost(existDevice);
            }
        }

        if (mMirrorDeviceMap.containsKey(key)) {
            Log.f(TAG, "update");
            DrariRoDevice prevDevice = mMirrorDeviceMap.get(key);
            device.setFindTime(prevDevice.getFindTime());
            mMirrorDeviceMap.put(key, device);
            onDisplayDeviceUpdate(device);
        } else {
            Log.f(TAG, "insert");
            device.setFindTime(System.currentTimeMillis());
            mMirrorDeviceMap.put(key, device);
            onDisplayDeviceFound(device);
            protocolFoundTrack(device);
        }
    }

    /**
     * MiPlay is never refused: any other device sharing its ip or wifi mac is removed first, then
     * the MiPlay device is inserted or updated.
     */
    private void insertMiPlay(DrariRoDevice device) {
        String key = device.getKey();

        // MiPlay takes precedence: drop other devices with the same ip
        {
            DrariRoDevice existDevice = getExistDeviceWithIp(key, device.getType(), device.getIp());
            if (existDevice != null) {
                Log.f(TAG, "remove same ip device, name=" + existDevice.getName()
                        + ", type=" + existDevice.getType().getDesc());
                mMirrorDeviceMap.remove(existDevice.getKey());
                onDisplayDeviceLost(existDevice);
            }
        }

        // ... and with the same mac
        {
            DrariRoDevice existDevice = getExistDeviceWithMac(key, device.getWifiMac());
            if (existDevice != null) {
                Log.f(TAG, "remove same mac device, name=" + existDevice.getName()
                        + ", type=" + existDevice.getType().getDesc());
                mMirrorDeviceMap.remove(existDevice.getKey());
                onDisplayDeviceLost(existDevice);
            }
        }

        if (mMirrorDeviceMap.containsKey(key)) {
            Log.f(TAG, "update");
            DrariRoDevice prevDevice = mMirrorDeviceMap.get(key);
            device.setFindTime(prevDevice.getFindTime());
            mMirrorDeviceMap.put(key, device);
            onDisplayDeviceUpdate(device);
        } else {
            Log.f(TAG, "insert");
            device.setFindTime(System.currentTimeMillis());
            mMirrorDeviceMap.put(key, device);
            onDisplayDeviceFound(device);
            protocolFoundTrack(device);
        }
    }

    /**
     * Miracast is matched by p2p mac only, yields only to MiPlay, and evicts an AirKan or LeLink
     * device that shares the mac.
     */
    private void insertMiracast(DrariRoDevice device) {
        boolean addItem = true;
        String key = device.getKey();

        {
            DrariRoDevice existDevice = getExistDeviceWithMac(key, device.getP2pMac());
            if (existDevice != null) {
                DeviceType existType = existDevice.getType();
                String existKey = existDevice.getKey();
                if (existType == DeviceType.MIPLAY) {
                    addItem = false;
                    Log.f(TAG, "ignore, same mac miplay device exist");
                } else {
                    Log.f(TAG, "remove same mac device, name=" + existDevice.getName() + ", type=" + existType.getDesc());
                    mMirrorDeviceMap.remove(existKey);
                    onDisplayDeviceLost(existDevice);
                }
            }
        }
        if (!addItem) {
            return;
        }
        if (mMirrorDeviceMap.containsKey(key)) {
            Log.f(TAG, "update");
            DrariRoDevice prevDevice = mMirrorDeviceMap.get(key);
            device.setFindTime(prevDevice.getFindTime());
            mMirrorDeviceMap.put(key, device);
            onDisplayDeviceUpdate(device);
        } else {
            Log.f(TAG, "insert");
            device.setFindTime(System.currentTimeMillis());
            mMirrorDeviceMap.put(key, device);
            onDisplayDeviceFound(device);
            protocolFoundTrack(device);
        }
    }

    /**
     * Remote listeners hear first, then local ones, on the caller's thread.
     */
    private void onDisplayDeviceFound(DrariRoDevice device) {
        onRemoteDeviceFound(device);

        for (DeviceScanListener listener : mLocalListeners) {
            listener.onFound(device);
        }
    }

    private void onDisplayDeviceLost(DrariRoDevice device) {
        onRemoteDeviceLost(device);

        for (DeviceScanListener listener : mLocalListeners) {
            listener.onLost(device);
        }
    }

    /**
     * Remote listeners receive a lost and then a found for the same key, while local listeners get
     * onUpdate.
     */
    private void onDisplayDeviceUpdate(DrariRoDevice device) {
        onRemoteDeviceLost(device);
        onRemoteDeviceFound(device);

        for (DeviceScanListener listener : mLocalListeners) {
            listener.onUpdate(device);
        }
    }

    private void onRemoteDeviceFound(DrariRoDevice device) {
        try {
            // Returns the number of callbacks and throws IllegalStateException if a broadcast is
            // already open; that exception is caught below.
            final int N = mRemoteListeners.beginBroadcast();
            for (int i = 0; i < N; i++) {
                IMcsDeviceListener listener = mRemoteListeners.getBroadcastItem(i);
                // A listener that died must not keep the others from hearing, nor leave the
                // broadcast open.
                try {
                    // The connect time is sent as a decimal string, the same field layout
                    // addRemoteListener uses for its replay.
                    listener.onDeviceFound2(device.getKey(), device.getName(),
                            DeviceType.getString(device.getType()), device.getP2pMac(), device.getWifiMac(), String.valueOf(device.getConnectTime()));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            // Closing the broadcast is required before the next beginBroadcast can succeed.
            mRemoteListeners.finishBroadcast();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void onRemoteDeviceLost(DrariRoDevice device) {
        try {
            final int N = mRemoteListeners.beginBroadcast();
            for (int i = 0; i < N; i++) {
                IMcsDeviceListener listener = mRemoteListeners.getBroadcastItem(i);
                try {
                    listener.onDeviceLost(device.getKey());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            mRemoteListeners.finishBroadcast();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception while building or sending the statistics event is logged, so tracking never
     * stops an insert; the manufacturer may be null, which HashMap accepts.
     */
    private void protocolFoundTrack(DrariRoDevice device) {
        try {
            Map<String, String> parms = new HashMap<>();
            parms.put("protocol", device.getType().getDesc());
            parms.put("manufacturer", device.getManufacturer());
            StatHelper.trackEvent("found", parms);
        } catch (Exception e) {
            Log.e(TAG, "catch protocolFoundTrack error: " + e.getMessage());
        }
    }

    /**
     * A LeLink device at the same ip yields to AirKan, so removing the AirKan mirror entry re-adds
     * the raw LeLink entry through the normal rules.
     */
    private void removeAirKan(DrariRoDevice device) {
        String ip = device.getIp();
        if (mLeLinkDeviceMap.containsKey(ip)) {
            LelinkServiceInfo info = mLeLinkDeviceMap.get(ip);
            DrariRoDevice newDevice = DeviceTransfer.wrap(info);
            addToDisplay(newDevice);
        }
    }

    /**
     * Both the key and the type must match, so removing one protocol's device leaves a same-key
     * entry of another protocol in place. The mirror view is handled first, then the content view.
     */
    private void removeDisplay(String deviceKey, DeviceType deviceType) {
        Log.f(TAG, "removeDisplay");

        // After removing a device, show a device of another protocol that was hidden behind it
        {
            DrariRoDevice device = mMirrorDeviceMap.get(deviceKey);
            // A key missing from the view, or held by a device of another type, makes this block
            // do nothing.
            if (device != null && device.getType() == deviceType) {
                mMirrorDeviceMap.remove(deviceKey);
                onDisplayDeviceLost(device);
                switch (deviceType) {
                    case MIPLAY:
                        removeMiPlay(device);
                        break;
                    case MIRACAST:
                        removeMiracast(device);
                        break;
                    case AIRKAN:
                        removeAirKan(device);
                        break;
                }
            }
        }
        {
            DrariRoDevice device = mContentDeviceMap.get(deviceKey);
            if(device != null && device.getType() == deviceType){
                mContentDeviceMap.remove(deviceKey);
                onDisplayDeviceLost(device);
                switch (deviceType) {
                    case AIRKAN:
                        // A DLNA device at this ip was blocked by the AirKan content entry; it is
                        // rebuilt from the raw map and goes through addToDisplay again.
                        String ip = device.getIp();
                        if (mDLNADeviceMap.containsKey(ip)) {
                            UpnpDevice upnpDevice = mDLNADeviceMap.get(ip);
                            DrariRoDevice newDevice = DeviceTransfer.transfer(upnpDevice);
                            addToDisplay(newDevice);
                        }
                        break;
                }
            }
        }

    }

    /**
     * Tries the hidden devices in order, Miracast by wifi mac, then AirKan by ip, then LeLink by
     * ip, and re-adds only the first one found; that device then runs its own insert rules.
     */
    private void removeMiPlay(DrariRoDevice device) {
        String mac = device.getWifiMac();
        if (mMiracastDeviceMap.containsKey(mac)) {
            WifiDisplay display = mMiracastDeviceMap.get(mac);
            DrariRoDevice newDevice = DeviceTransfer.wrap(display);
            addToDisplay(newDevice);
            return;
        }

        String ip = device.getIp();
        if (mAirKanDeviceMap.containsKey(ip)) {
            BonjourServiceInfo info = mAirKanDeviceMap.get(ip);
            DrariRoDevice newDevice = DeviceTransfer.wrap(info);
            addToDisplay(newDevice);
            return;
        }

        if (mLeLinkDeviceMap.containsKey(ip)) {
            LelinkServiceInfo info = mLeLinkDeviceMap.get(ip);
            DrariRoDevice newDevice = DeviceTransfer.wrap(info);
            addToDisplay(newDevice);
        }
    }

    /**
     * Scans raw AirKan entries for one whose p2pMac or wifiMac property equals the removed
     * display's p2p mac, and re-adds only the first match.
     */
    private void removeMiracast(DrariRoDevice device) {
        String mac = device.getP2pMac();

        // Bring back the AirKan device whose p2p or wifi mac matches the removed Miracast device
        for (Map.Entry<String, BonjourServiceInfo> entry : mAirKanDeviceMap.entrySet()) {
            BonjourServiceInfo serviceInfo = entry.getValue();

            String p2pMac = serviceInfo.getProperties().get("p2pMac");
            String wifiMac = serviceInfo.getProperties().get("wifiMac");

            boolean find = mac.equals(p2pMac) || mac.equals(wifiMac);
            if (!find) {
                continue;
            }

            addToDisplay(DeviceTransfer.wrap(serviceInfo));
            break;
        }
    }

    /**
     * An entry without a wifiMac property is dropped before it is stored, so it never reaches
     * either view.
     */
    public void addAirKanDevice(BonjourServiceInfo info) {
        if (info == null) {
            return;
        }
        String mac = info.getProperties().get("wifiMac");
        if (mac == null) {
            return;
        }
        String ip = info.getIp();
        Log.p(TAG, "add AirKan device: " + info.getName(), info.toString());
        mAirKanDeviceMap.put(ip, info);
        DrariRoDevice newDevice = DeviceTransfer.wrap(info);
        addToDisplay(newDevice);
    }

    /**
     * The raw entry is stored under its ip before wrapping, so removeDLNADevice and removeDisplay
     * can find it again by ip.
     */
    public void addDLNADevice(UpnpDevice device) {
        if (device == null) {
            return;
        }
        Log.p(TAG, "add DLNA device: name=" + device.getFriendlyName(), device.toString());

        String ip = device.getDeviceIp();
        mDLNADeviceMap.put(ip, device);
        DrariRoDevice newDevice = DeviceTransfer.transfer(device);
        addToDisplay(newDevice);
    }

    public void addListener(DeviceScanListener listener) {
        mLocalListeners.add(listener);
    }

    /**
     * Adding an id that is already known replaces the raw entry, and addToDisplay then treats it
     * as an update.
     */
    public void addMiPlayDevice(MiPlayDevice device) {
        if (device == null) {
            return;
        }
        int id = device.getId();
        Log.p(TAG, "update MiPlay device: id=" + device.getId() + ", name=" + device.getName(), device.toString());
        mMiPlayDeviceMap.put(id, device);
        DrariRoDevice newDevice = DeviceTransfer.wrap(device);
        addToDisplay(newDevice);
    }

    /**
     * Replays the current content devices and then the mirror devices to the new listener before
     * registering it, so it starts with the full list. Miracast entries are left out of this
     * replay, although later broadcasts include them. A RemoteException ends the replay early, but
     * the listener is still registered.
     */
    public void addRemoteListener(final IMcsDeviceListener listener) {
        synchronized (this) {
            // Report the already known devices to the new listener
            try {
                for (DrariRoDevice device : mContentDeviceMap.values()) {
                    listener.onDeviceFound2(device.getKey(), device.getName(),
                            DeviceType.getString(device.getType()), device.getP2pMac(),
                            device.getWifiMac(), String.valueOf(device.getConnectTime()));
                }
                for (DrariRoDevice device : mMirrorDeviceMap.values()) {
                    if(DeviceType.MIRACAST == device.getType()){
                        Log.d(TAG,"miracast device don't show!");
                    }else {
                        listener.onDeviceFound2(device.getKey(), device.getName(),
                                DeviceType.getString(device.getType()), device.getP2pMac(),
                                device.getWifiMac(), String.valueOf(device.getConnectTime()));
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            mRemoteListeners.register(listener);

        }
    }

    public void clean() {
        Log.f(TAG, "clean all device");
        // Locks on the instance, the same monitor the listener methods use, so it excludes those
        // methods.
        synchronized (this) {
            // DLNA and LeLink are cleared first so that removing AirKan and MiPlay entries finds
            // no DLNA or LeLink device to bring back; a Miracast display re-added by removeMiPlay
            // is removed again by clearMiracastMap.
            clearDLNAMap();
            clearLeLinkMap();

            clearAirKanMap();

            clearMiPlayMap();
            clearMiracastMap();

            // Any view entry not removed through a raw map is dropped here without a lost event.
            mMirrorDeviceMap.clear();
            mContentDeviceMap.clear();
        }
    }

    /**
     * The raw map is cleared only after the loop, so removeDisplay runs while the AirKan entries
     * are still present.
     */
    public void clearAirKanMap() {
        for (BonjourServiceInfo info : mAirKanDeviceMap.values()) {
            String ip = info.getIp();
            removeDisplay(ip, DeviceType.AIRKAN);
        }

        mAirKanDeviceMap.clear();
    }

    public void clearDLNAMap() {
        // A copy: each removal takes its device out of the raw map first, so a removed AirKan
        // entry is not brought back as DLNA.
        for (UpnpDevice upnpDevice : new ArrayList<>(mDLNADeviceMap.values())) {
            removeDLNADevice(upnpDevice);
        }
    }

    /**
     * LeLink removal has no case in removeDisplay, so it brings nothing back.
     */
    public void clearLeLinkMap() {
        for (LelinkServiceInfo info : mLeLinkDeviceMap.values()) {
            String ip = info.getIp();
            removeDisplay(ip, DeviceType.LELINK);
        }
        mLeLinkDeviceMap.clear();
    }

    public void clearMiPlayMap() {
        for (MiPlayDevice device : mMiPlayDeviceMap.values()) {
            int id = device.getId();
            // MiPlay display keys are the id as a string, matching removeMiPlayDevice.
            removeDisplay(String.valueOf(id), DeviceType.MIPLAY);
        }

        mMiPlayDeviceMap.clear();
    }

    public void clearMiracastMap() {
        for (WifiDisplay display : mMiracastDeviceMap.values()) {
            String mac = display.getDeviceAddress();
            removeDisplay(mac, DeviceType.MIRACAST);
        }

        mMiracastDeviceMap.clear();
    }

    /**
     * Unregisters every callback; calling unregister inside the broadcast works because
     * getBroadcastItem reads the snapshot that beginBroadcast took.
     */
    public void clearRemoteListener() {
        try {
            final int N = mRemoteListeners.beginBroadcast();
            for (int i = 0; i < N; i++) {
                IMcsDeviceListener listener = mRemoteListeners.getBroadcastItem(i);
                mRemoteListeners.unregister(listener);
                Log.d(TAG, "unregister listener");
            }

            mRemoteListeners.finishBroadcast();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live map, so a caller's changes skip every rule and event in this class.
     */
    public Map<String, BonjourServiceInfo> getAirKanMap() {
        return mAirKanDeviceMap;
    }

    public DrariRoDevice getContentDevice(String key){
        return mContentDeviceMap.get(key);
    }

    public Map<String, DrariRoDevice> getContentDevice() {
        return mContentDeviceMap;
    }

    public Map<String, UpnpDevice> getDLNAMap() {
        return mDLNADeviceMap;
    }

    public Map<String, LelinkServiceInfo> getLeLinkMap() {
        return mLeLinkDeviceMap;
    }

    public Map<Integer, MiPlayDevice> getMiPlayMap() {
        return mMiPlayDeviceMap;
    }

    public Map<String, WifiDisplay> getMiracastMap() {
        return mMiracastDeviceMap;
    }

    public Map<String, DrariRoDevice> getMirrorDevice() {
        return mMirrorDeviceMap;
    }

    public void removeAirKanDevice(BonjourServiceInfo info) {
        if (info == null) {
            return;
        }
        Log.p(TAG, "remove AirKan device, name=" + info.getName(), info.toString());

        // The ip is the key in the raw map and in both views, so one value serves for all the
        // removals.
        String ip = info.getIp();
        mAirKanDeviceMap.remove(ip);
        removeDisplay(ip, DeviceType.AIRKAN);
    }

    public void removeDLNADevice(UpnpDevice device) {
        if (device == null) {
            return;
        }
        Log.p(TAG, "remove DLNA device, name=" + device.getFriendlyName(), device.toString());

        String ip = device.getDeviceIp();
        // Removing the raw entry first keeps the AIRKAN removal below from re-adding this same
        // DLNA device through removeDisplay's content branch.
        mDLNADeviceMap.remove(ip);
        // removeDisplay matches by type, so both DLNA kinds are tried.
        removeDisplay(ip, DeviceType.DLNA_TV);
        removeDisplay(ip, DeviceType.DLNA_SPEAKER);
        // A TV turned into AirKan is shown as AIRKAN under its ip; one found by mDNS stays.
        if (!mAirKanDeviceMap.containsKey(ip)) {
            removeDisplay(ip, DeviceType.AIRKAN);
        }
    }

    public void removeListener(DeviceScanListener listener) {
        mLocalListeners.remove(listener);
    }

    public void removeMiPlayDevice(int id) {
        Log.f(TAG, "remove MiPlay device, id=" + id);
        // The int id autoboxes to an Integer, matching the map's key type.
        mMiPlayDeviceMap.remove(id);

        removeDisplay(String.valueOf(id), DeviceType.MIPLAY);
    }

    public void removeRemoteListener(final IMcsDeviceListener listener) {
        synchronized (this) {
            mRemoteListeners.unregister(listener);
        }
    }

    /**
     * Diffs a full LeLink scan against the raw map: a null list means all devices are gone.
     * Entries with no ip are skipped, and a later entry with the same ip overwrites an earlier
     * one.
     */
    public void updateLeLinkDevice(List<LelinkServiceInfo> infoList) {
        if (infoList == null) {
            clearLeLinkMap();
            return;
        }

        List<String> removeList = new ArrayList<>();
        Map<String, LelinkServiceInfo> tmpMap = new HashMap<>();
        for (LelinkServiceInfo info : infoList) {
            String manufacturer = info.getManufacturer();
            String ip = info.getIp();
            if (TextUtils.isEmpty(ip)) {
                continue;
            }
            if (DebugModeFragment.getSingleProtocol() != 8
                    && "\u5c0f\u7c73".equals(manufacturer)) {
                // Skip LeLink entries of this manufacturer unless only LeLink is being tested
                continue;
            }
            tmpMap.put(ip, info);
        }

        // Unchanged devices are dropped from tmpMap, vanished ones are collected for removal
        for (Map.Entry<String, LelinkServiceInfo> entry : mLeLinkDeviceMap.entrySet()) {
            String key = entry.getKey();
            LelinkServiceInfo info = entry.getValue();
            if (tmpMap.containsKey(key)) {
                LelinkServiceInfo newInfo = tmpMap.get(key);
                if (newInfo.equals(info)) {
                    tmpMap.remove(key);
                }
            } else {
                removeList.add(key);
            }
        }

        // Removals are collected first because the raw map cannot be changed while its entry set
        // is being iterated.
        for (String key : removeList) {
            LelinkServiceInfo info = mLeLinkDeviceMap.get(key);
            Log.f(TAG, "remove LeLink device, name=" + info.getName() + ", uid=" + info.getUid());
            mLeLinkDeviceMap.remove(key);
            removeDisplay(key, DeviceType.LELINK);
        }

        for (Map.Entry<String, LelinkServiceInfo> entry : tmpMap.entrySet()) {
            String key = entry.getKey();
            LelinkServiceInfo info = entry.getValue();
            Log.f(TAG, "add LeLink device, name=" + info.getName() + ", uid=" + info.getUid());
            mLeLinkDeviceMap.put(key, info);
            DrariRoDevice newDevice = DeviceTransfer.wrap(info);
            addToDisplay(newDevice);
        }
    }

    /**
     * Diffs a Miracast scan the same way; displays that are not available count as gone, and a
     * null array clears them all.
     */
    public void updateMiracastDevice(WifiDisplay[] displayList) {
        if (displayList == null) {
            clearMiracastMap();
            return;
        }

        List<String> removeList = new ArrayList<>();
        Map<String, WifiDisplay> tmpMap = new HashMap<>();
        for (WifiDisplay d : displayList) {
            if (d.isAvailable()) {
                tmpMap.put(d.getDeviceAddress(), d);
            }
        }

        // Unchanged displays are dropped from tmpMap, vanished ones are collected for removal
        for (Map.Entry<String, WifiDisplay> entry : mMiracastDeviceMap.entrySet()) {
            String key = entry.getKey();
            WifiDisplay display = entry.getValue();
            if (tmpMap.containsKey(key)) {
                WifiDisplay newDisplay = tmpMap.get(key);
                if (newDisplay.equals(display)) {
                    tmpMap.remove(key);
                }
            } else {
                removeList.add(key);
            }
        }

        for (String key : removeList) {
            WifiDisplay d = mMiracastDeviceMap.get(key);
            Log.p(TAG, "remove Miracast device, name=" + d.getDeviceName(), d.toString());
            mMiracastDeviceMap.remove(key);
            removeDisplay(key, DeviceType.MIRACAST);
        }

        for (Map.Entry<String, WifiDisplay> entry : tmpMap.entrySet()) {
            String key = entry.getKey();
            WifiDisplay display = entry.getValue();
            Log.p(TAG, "update Miracast device, name=" + display.getDeviceName(), display.toString());
            mMiracastDeviceMap.put(key, display);
            DrariRoDevice newDevice = DeviceTransfer.wrap(display);
            addToDisplay(newDevice);
        }
    }

    /**
     * Receives changes to both views synchronously on the thread that caused them; onUpdate marks
     * a refreshed key that keeps its first find time.
     */
    public interface DeviceScanListener {

        void onFound(DrariRoDevice device);
        void onUpdate(DrariRoDevice device);
        void onLost(DrariRoDevice device);
    }
}
