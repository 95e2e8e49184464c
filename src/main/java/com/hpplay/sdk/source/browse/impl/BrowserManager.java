/*
 * Coordinates device discovery. startBrowse checks verification, builds one browse adapter per
 * protocol type, starts each scan and schedules an automatic stop. Adapters report found, alive
 * and removed devices to ServiceCallback. It merges them into rawServices, keeps the online,
 * filtered and sorted subset in services, and hands that subset to the IBrowseListener with a
 * status code. When device sync is enabled, BrowserSyncListener merges stored devices from
 * LelinkDeviceManagerProxy with rawServices, writes uid-bearing ones back and feeds their browser
 * infos to the matching adapters. The network change callbacks and the stop methods clear both
 * lists and stop or release the adapters.
 */
package com.hpplay.sdk.source.browse.impl;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import com.hpplay.common.utils.NetworkUtil;
import com.hpplay.sdk.source.browse.adapter.BaseBrowseAdapter;
import com.hpplay.sdk.source.browse.adapter.DLNABrowserAdapter;
import com.hpplay.sdk.source.browse.adapter.IMBrowserAdapter;
import com.hpplay.sdk.source.browse.adapter.LelinkBrowserAdapter;
import com.hpplay.sdk.source.browse.adapter.NewLelinkBrowseAdapter;
import com.hpplay.sdk.source.browse.api.IBrowseListener;
import com.hpplay.sdk.source.browse.api.IParceResultListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.browse.discovery.DeviceBrowser;
import com.hpplay.sdk.source.browse.listener.BrowseListener;
import com.hpplay.sdk.source.common.cloud.AuthSDK;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.util.DeviceModeChecker;
import com.hpplay.sdk.source.util.LogBridge;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Status codes sent to IBrowseListener.onBrowse: -1 when browsing is refused for lack of
 * verification, 1 after each list update, 2 when the lists are cleared, and 3 when the automatic
 * stop has run.
 */
public class BrowserManager {

    /**
     * Lelink协议
     */
    public static final int TYPE_LELINK = 1;

    /**
     * DLNA协议
     */
    public static final int TYPE_DLNA = 3;

    /**
     * mobile
     */
    public static final int TYPE_MOBILE = 4;

    /**
     * NONE
     */
    public static final int TYPE_NONE = -2500;

    /**
     * MIRROR
     */
    public static final int TYPE_MIRROR = 5;

    private static final String TAG = "BrowserManager";

    /**
     * Bit flags used only inside createAdapters to choose which adapters to build; they sit in
     * separate bits (1, 16, 256) so they can be OR-ed together.
     */
    private static final int FLAG_LELINK = 1 << 0;
    private static final int FLAG_DLNA = 1 << 4;
    private static final int FLAG_MOBILE = 1 << 8;

    private static final String FLAG_ON = "2";

    private static final String FLAG_OFF = "1";

    /**
     * Delay after each startBrowse before the main-thread handler stops every adapter: 30 * 1000 =
     * 30,000 ms.
     */
    private static final int AUTO_STOP_DELAY_MS = 30 * 1000;
    private ServiceCallback serviceCallback;
    private Context context;
    /**
     * When true, startBrowse, stopBrowse and stopAndClear leave the device manager alone.
     */
    private boolean standalone;// 是否是独立实例，独立实例不接入超连接管模块

    /**
     * Browse adapters keyed by protocol type (TYPE_LELINK, TYPE_MIRROR, TYPE_DLNA, TYPE_MOBILE);
     * dispatchBrowserInfo looks them up by BrowserInfo.getType().
     */
    private SparseArray<BaseBrowseAdapter> adapters;
    /**
     * Online, de-duplicated, sorted subset of rawServices that is handed to the listener; both are
     * CopyOnWriteArrayLists, so iteration works on a snapshot while other code adds or removes
     * entries.
     */
    private List<LelinkServiceInfo> services;
    /**
     * Every device merged from adapter callbacks, online or not; entries are matched by uid, or by
     * name and ip when either uid is empty.
     */
    private List<LelinkServiceInfo> rawServices;

    private IBrowseListener listener;
    private Handler handler;
    /**
     * Type passed to the last startBrowse, reset to TYPE_NONE by the stop methods; onMobileEnabled
     * restarts browsing only when it is not TYPE_NONE.
     */
    private int currentType = TYPE_NONE;
    private LelinkDeviceManagerProxy deviceManager;
    private BrowserSyncListener syncListener;
    private boolean released;
    /**
     * Cached verification result; once true it is not read from Preference again.
     */
    private boolean verified;

    BrowserManager(Context context) {
        this(context, false);
    }

    BrowserManager(Context context, boolean isStandAlone) {
        this.context = context;
        this.standalone = isStandAlone;
        adapters = new SparseArray<>();
        rawServices = new CopyOnWriteArrayList<>();
        services = new CopyOnWriteArrayList<>();
        serviceCallback = new ServiceCallback(this);
        handler = new Handler(context.getMainLooper());
        // The device manager and its sync listener exist only when device sync is enabled;
        // otherwise deviceManager stays null and every use of it is guarded. The listener set here
        // is set again after load in startBrowse, because the proxy ignores it until its inner
        // manager is loaded.
        if (!DeviceModeChecker.isDeviceSyncDisabled()) {
            syncListener = new BrowserSyncListener(this);
            deviceManager = LelinkDeviceManagerProxy.getInstance();
            deviceManager.setListener(syncListener);
        }
    }

    /**
     * Receives stored devices from the device manager and holds the BrowserManager only through a
     * weak reference, so this listener does not keep it reachable.
     */
    private static class BrowserSyncListener implements DeviceBrowser.DeviceListener {

        private static final String TAG = "SyncListener";
        private WeakReference<BrowserManager> managerRef;

        BrowserSyncListener(BrowserManager manager) {
            managerRef = new WeakReference<>(manager);
        }

        @Override
        public void onAddDevice(LelinkServiceInfo... infos) {

        }

        /**
         * Incoming devices that match a raw entry under isSameService take the discovered name, ip
         * and every browser info, so freshly found values win over stored ones. If any matched,
         * the uid-bearing devices are written back to the device manager. All incoming devices are
         * then dispatched to adapters, matched or not.
         */
        @Override
        public void onSync(int status, List<LelinkServiceInfo> infos) {
            LogBridge.logInfo(TAG, "SyncListener onSync:" + infos);
            // A null list is logged and ignored; an empty list passes through with nothing changed
            // or dispatched.
            if (infos == null) {
                LogBridge.logError(TAG, "SyncListener infos is empty");
                return;
            }
            BrowserManager manager = managerRef.get();
            if (manager == null) {
                LogBridge.logError(TAG, "onRead browserManager is empty");
                return;
            }
            boolean isChange = false;
            // Each incoming device is compared with every raw entry; if several match, the last
            // one's name and ip win.
            for (LelinkServiceInfo info : infos) {
                for (LelinkServiceInfo info1 : manager.rawServices) {
                    if (manager.isSameService(info, info1)) {
                        // Records only that some match was found, not that any value actually
                        // differed.
                        isChange = true;
                        info.setName(info1.getName());
                        info.setIp(info1.getIp());
                        Map<Integer, BrowserInfo> infoMap = info1.getBrowserInfos();
                        if (infoMap != null && !infoMap.isEmpty()) {
                            for (Integer type : infoMap.keySet()) {
                                BrowserInfo browserInfo = infoMap.get(type);
                                info.updateByBroserInfo(browserInfo.getTypes(), browserInfo);
                            }
                        }
                    }
                }
            }
            LogBridge.logInfo(TAG, "SyncListener isChange:" + isChange);
            if (isChange) {
                //向device service同步数据
                List<LelinkServiceInfo> addServices = manager.filterByUid(infos);
                manager.deviceManager.addDevices(addServices.toArray(new LelinkServiceInfo[addServices.size()]));
            }
            // 分发绑定数据给到session
            manager.dispatchServiceInfos(infos);
        }

    }

    /**
     * Feeds each browser info of each device to the adapter registered for that info's type,
     * through dispatchBrowserInfo.
     */
    private void dispatchServiceInfos(List<LelinkServiceInfo> infos) {
        LogBridge.logInfo(TAG, "aliveDispatchLelinkServiceInfoToSession");
        if (infos != null) {
            for (LelinkServiceInfo info : infos) {
                Map<Integer, BrowserInfo> infoMap = info.getBrowserInfos();
                if (infoMap != null && infoMap.size() > 0) {
                    for (Integer key : infoMap.keySet()) {
                        dispatchBrowserInfo(infoMap.get(key));
                    }
                }
            }
        }
    }


    private void dispatchBrowserInfo(BrowserInfo browserInfo) {
        LogBridge.logInfo(TAG, "aliveDispatchBrowserInfoToSession info:" + browserInfo);
        if (browserInfo == null) {
            return;
        }
        if (adapters != null) {
            // get returns null for a type with no adapter, for example after the auto-stop has
            // cleared them, and the info is then ignored.
            BaseBrowseAdapter adapter = adapters.get(browserInfo.getType());
            if (adapter != null) {
                adapter.addBrowserInfo(browserInfo);
            }
        }
    }

    /**
     * Two entries are the same when both uids are non-null and equal; otherwise name and ip must
     * both match. Example: uids "a" and "a" match at once, while uid "a" against a null uid falls
     * back to comparing name and ip.
     */
    private boolean isSameService(LelinkServiceInfo info, LelinkServiceInfo info1) {
        synchronized (this) {
            if (info.getUid() == null || info1.getUid() == null || !TextUtils.equals(info.getUid(), info1.getUid())) {
                // 无uid或uid不同时用name & ip 判断
                return TextUtils.equals(info.getName(), info1.getName()) && TextUtils.equals(info.getIp(), info1.getIp());
            }
            return true;
        }
    }

    /**
     * Keeps only devices with a non-empty uid, in input order; only these are sent to the device
     * manager.
     */
    private List<LelinkServiceInfo> filterByUid(List<LelinkServiceInfo> infos) {
        List<LelinkServiceInfo> results = new CopyOnWriteArrayList<>();
        for (LelinkServiceInfo info : infos) {
            if (TextUtils.isEmpty(info.getUid())) {
                continue;
            }
            results.add(info);
        }

        return results;
    }

    /**
     * Receives adapter events. resolveInfo and serviceRemoved change the manager's rawServices,
     * then rebuild services and notify the listener. Its synchronized blocks lock this callback
     * object, not the manager.
     */
    private static class ServiceCallback implements BrowseListener {

        private WeakReference<BrowserManager> managerRef;

        ServiceCallback(BrowserManager implWeakReference) {
            this.managerRef = new WeakReference<>(implWeakReference);
        }

        /**
         * Sorts a copied array by LelinkServiceInfo's natural order, then replaces the list's
         * contents with the sorted copy.
         */
        private void sortServices(List<LelinkServiceInfo> services) {
            synchronized (this) {
                LelinkServiceInfo[] serviceinfos = services.toArray(new LelinkServiceInfo[]{});
                //排序
                List<LelinkServiceInfo> list = Arrays.asList(serviceinfos);
                Collections.sort(list);
                services.clear();
                services.addAll(list);
            }
        }

        /**
         * Merges one browser info into rawServices. isFound stays true only when no raw entry
         * matched, and a new LelinkServiceInfo is then appended. When both sides have a uid, a uid
         * match is updated through the alive path if isAlive is true, otherwise through
         * updateByBroserInfo. When either uid is empty, a name and ip match always uses
         * updateByBroserInfo. Every matching entry is updated, not just the first.
         */
        private void resolveInfo(boolean isAlive, BrowserInfo browserInfo) {
            synchronized (this) {
                if (managerRef != null) {
                    if (browserInfo == null) {
                        LogBridge.logInfo(TAG, "resolveInfo BrowserInfo is null");
                        return;
                    }
                    BrowserManager implWeak = managerRef.get();
                    if (implWeak == null) {
                        LogBridge.logInfo(TAG, "resolveInfo manager is null");
                        return;
                    }

                    List<LelinkServiceInfo> foundServices = implWeak.rawServices;
                    boolean isFound = true;
                    for (LelinkServiceInfo foundInfo : foundServices) {
                        if (!TextUtils.isEmpty(foundInfo.getUid()) && !TextUtils.isEmpty(browserInfo.getUid())) {
                            if (TextUtils.equals(foundInfo.getUid(), browserInfo.getUid())) {//用uid做标识符来判断
                                isFound = false;
                                if (isAlive) {
                                    foundInfo.updateByAliveBroserInfo(browserInfo);
                                } else {
                                    foundInfo.updateByBroserInfo(browserInfo.getTypes(), browserInfo);
                                }
                            }
                        } else {
                            if (TextUtils.equals(foundInfo.getName(), browserInfo.getName())
                                    && TextUtils.equals(foundInfo.getIp(), browserInfo.getIp())) {//用name & ip 做标识符来判断
                                isFound = false;
                                foundInfo.updateByBroserInfo(browserInfo.getTypes(), browserInfo);
                            }
                        }
                    }
                    if (isFound) {
                        foundServices.add(new LelinkServiceInfo(browserInfo.getTypes(), browserInfo));
                    }

                    // The filtered, sorted list is rebuilt only when a listener is set, so with no
                    // listener, services keeps its last contents.
                    if (implWeak.listener != null) {
                        filterServices(foundServices, implWeak.services);
                        sortServices(implWeak.services);
                        implWeak.listener.onBrowse(1, implWeak.services);
                    }
                } else {
                    LogBridge.logInfo(TAG, "resolveInfo reference is null");
                }
            }
        }

        /**
         * Rebuilds resultServices from online entries, skipping ones already added according to
         * equals. When the manufacturer config map is loaded, the manufacturer is looked up by
         * package name, falling back to "unknow". With Session.isOnlyLelink set, entries whose
         * types lack "Lelink" are logged and left out; for example, a DLNA-only device is dropped.
         */
        private void filterServices(List<LelinkServiceInfo> sourceServices, List<LelinkServiceInfo> resultServices) {
            synchronized (this) {
                resultServices.clear();
                for (LelinkServiceInfo info : sourceServices) {
                    if (info.isOnLine() && !resultServices.contains(info)) {
                        if (HapplayUtils.getConfigMaps().size() > 0) {
                            String manufacturer = HapplayUtils.getConfigMaps().get(info.getPackageName());
                            if (TextUtils.isEmpty(manufacturer)) {
                                manufacturer = "unknow";
                            }
                            LogBridge.logInfo(TAG, "get mf is " + manufacturer);
                            info.setManufacturer(manufacturer);
                        }
                        if (Session.getInstance().isOnlyLelink && !info.getTypes().contains("Lelink")) {
                            LogBridge.logInfo(TAG, "filter " + info.getName() + ";" + info.getTypes());
                        } else {
                            resultServices.add(info);
                        }
                    }
                }
            }
        }

        /**
         * Returns early on a missing reference, a null info or a collected manager; otherwise
         * merges with isAlive false.
         */
        @Override
        public void serviceAdded(BrowserInfo browserInfo) {
            if (managerRef == null) {
                LogBridge.logError(TAG, "serviceAdded imple reference is null");
                return;
            }

            if (browserInfo == null) {
                LogBridge.logError(TAG, "serviceAdded BrowserInfo is null");
                return;
            }

            LogBridge.logDebug(TAG, "LelinkServiceManagerImpl serviceAdded");
            LogBridge.logDebug(TAG, "serviceAdded" + " name:" + browserInfo.getName() + " type:" + browserInfo.getType());

            BrowserManager implWeak = managerRef.get();
            if (implWeak == null) {
                return;
            }

            resolveInfo(false, browserInfo);
        }

        /**
         * Merges with isAlive true, so a uid match is refreshed through updateByAliveBroserInfo.
         */
        @Override
        public void serviceAlive(BrowserInfo browserInfo) {
            LogBridge.logDebug(TAG, "serviceAlive" + " uid:" + browserInfo.getUid() + " name:" + browserInfo.getName() + " type:" + browserInfo.getType());
            resolveInfo(true, browserInfo);
        }

        /**
         * Removes every raw entry matching the info by uid, or by name and ip when either uid is
         * empty, then rebuilds and reports services the same way resolveInfo does.
         */
        @Override
        public void serviceRemoved(BrowserInfo browserInfo) {
            if (managerRef == null) {
                LogBridge.logError(TAG, "serviceAdded imple reference is null");
                return;
            }

            if (browserInfo == null) {
                LogBridge.logError(TAG, "serviceAdded BrowserInfo is null");
                return;
            }

            BrowserManager implWeak = managerRef.get();
            if (implWeak == null) {
                return;
            }

            List<LelinkServiceInfo> refreshServices = implWeak.rawServices;
            // A CopyOnWriteArrayList iterator walks a snapshot and cannot remove, so matches are
            // removed from the list itself.
            for (Iterator<LelinkServiceInfo> iterator = refreshServices.iterator(); iterator.hasNext(); ) {
                LelinkServiceInfo foundInfo = iterator.next();
                if (!TextUtils.isEmpty(foundInfo.getUid()) && !TextUtils.isEmpty(browserInfo.getUid())) {
                    if (TextUtils.equals(foundInfo.getUid(), String.valueOf(browserInfo.getUid()))) {
                        refreshServices.remove(foundInfo);
                    }
                } else {
                    if (TextUtils.equals(foundInfo.getName(), browserInfo.getName())
                            && TextUtils.equals(foundInfo.getIp(), browserInfo.getIp())) {//用name & ip 做标识符来判断
                        refreshServices.remove(foundInfo);
                    }
                }
            }
            if (implWeak.listener != null) {
                filterServices(refreshServices, implWeak.services);
                sortServices(implWeak.services);
                implWeak.listener.onBrowse(1, implWeak.services);
            }
        }
    }

    /**
     * Turns a type into a set of flags, then creates each missing adapter for the set flags.
     * Example: TYPE_DLNA gives 16 | 256 = 272, so DLNA and mobile adapters are built. TYPE_MIRROR
     * or any other unlisted type gives 1 | 16 | 256 = 273, which builds all of them. TYPE_NONE
     * gives 0 and builds nothing. Adapters already present are kept, so repeated calls do not
     * duplicate them.
     */
    private void createAdapters(int type) {
        int manager;
        if (TYPE_NONE == type) {
            manager = 0;
        } else if (TYPE_LELINK == type) {
            manager = FLAG_LELINK | FLAG_MOBILE;
        } else if (TYPE_DLNA == type) {
            manager = FLAG_DLNA | FLAG_MOBILE;
        } else if (TYPE_MOBILE == type) {
            manager = FLAG_MOBILE;
        } else {
            manager = FLAG_LELINK | FLAG_DLNA | FLAG_MOBILE;
        }
        // The Lelink flag builds two adapters, stored under TYPE_LELINK and TYPE_MIRROR; whether
        // the TYPE_LELINK one is present decides both.
        if ((manager & FLAG_LELINK) != 0) {
            if (adapters.get(TYPE_LELINK) == null) {
                adapters.put(TYPE_LELINK, new LelinkBrowserAdapter(context, serviceCallback, standalone));
                adapters.put(TYPE_MIRROR, new NewLelinkBrowseAdapter(context, serviceCallback, standalone));
            }
        }
        // Lelink-only builds and channels return here, so DLNA and mobile adapters are never
        // created for them.
        if (DeviceModeChecker.isLelinkOnlyBuild() || DeviceModeChecker.isLelinkOnlyChannel()) {
            return;
        }
        if ((manager & FLAG_DLNA) != 0) {
            if (adapters.get(TYPE_DLNA) == null) {
                adapters.put(TYPE_DLNA, new DLNABrowserAdapter(context, serviceCallback, standalone));
            }
        }
        if ((manager & FLAG_MOBILE) != 0) {
            if (adapters.get(TYPE_MOBILE) == null) {
                adapters.put(TYPE_MOBILE, new IMBrowserAdapter(context, serviceCallback, standalone));
            }
        }
    }

    /**
     * Empties both lists and tells the listener with code 2, passing the now empty services list.
     */
    private void clearServices() {
        if (services != null) {
            services.clear();
        }
        if (rawServices != null) {
            rawServices.clear();
        }
        if (listener != null) {
            listener.onBrowse(2, services);
        }
    }

    protected List<LelinkServiceInfo> getServices() {
        return services;
    }

    public void onResume() {

    }

    /**
     * Runs under the manager lock. Browsing is refused, with both lists emptied and code -1 sent,
     * when the SDK is neither verified nor exempt, or whenever AuthSDK reports status 402. By Java
     * operator precedence, the 402 check applies regardless of verification. Otherwise the method
     * records the type, builds adapters, starts every scan, syncs the device manager and arms the
     * auto-stop. Any exception is logged as a warning and ends the call.
     */
    protected void startBrowse(int type) {
        synchronized (this) {
            try {
                if (!verified) {
                    verified = Preference.getInstance().get("sdk_verify_successful", false);
                }
                if (!verified && !DeviceModeChecker.isVerifyExempt() || AuthSDK.getInstance().mAuthStatusCode == 402) {
                    services.clear();
                    rawServices.clear();
                    if (listener != null) {
                        /**
                         * 没认证成功不返回数据
                         */
                        listener.onBrowse(-1, services);
                    }
                    return;
                }
                currentType = type;
                createAdapters(type);
                // Every adapter present is scanned, including ones left from an earlier call for
                // another type, since createAdapters only adds.
                for (int i = 0, size = adapters.size(); i < size; i++) {
                    BaseBrowseAdapter adapter = adapters.valueAt(i);
                    adapter.scan();
                }

                // load succeeds only after allowDeviceManager has enabled auth. setListener
                // follows load because the proxy drops listeners while its inner manager is
                // absent, and syncDevices then starts the manager.
                if (deviceManager != null && !standalone && !DeviceModeChecker.isDeviceSyncDisabled()) {
                    deviceManager.load(context);
                    deviceManager.setListener(syncListener);
                    deviceManager.syncDevices();
                }

                if (handler != null) {
                    // Removing all pending callbacks first means each call restarts the 30-second
                    // window instead of stacking several stops.
                    handler.removeCallbacksAndMessages(null);
                    // Runs on the main looper: it stops and drops every adapter, then sends code 3
                    // with the services list, which is left unchanged.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (adapters != null) {
                                LogBridge.logInfo(TAG, " auto stop browse ");
                                try {
                                    for (int i = 0, size = adapters.size(); i < size; i++) {
                                        BaseBrowseAdapter adapter = adapters.valueAt(i);
                                        if (adapter != null) {
                                            adapter.stop();
                                        }
                                    }
                                    adapters.clear();
                                    if (listener != null) {
                                        listener.onBrowse(3, services);
                                    }
                                } catch (Exception e) {
                                    LogBridge.logException(TAG, e);
                                }
                            }
                        }
                    }, AUTO_STOP_DELAY_MS);
                }
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e.toString());
            }
        }
    }

    protected void setListener(IBrowseListener listener) {
        this.listener = listener;
    }

    /**
     * Throws IllegalArgumentException for a null or empty code. The parse result goes to
     * resultListener: code 0 with null when parsing fails, otherwise code 1 with either the
     * matching entry already in services or the parsed info.
     */
    protected void parseQRCode(final String qrCode, final IParceResultListener resultListener) {
        if (!TextUtils.isEmpty(qrCode)) {
            QRCodeParser.parse(qrCode, new QRCodeParser.ParseCallback() {
                @Override
                public void onParse(LelinkServiceInfo info) {
                    if (info == null) {
                        if (resultListener != null) {
                            resultListener.onParceResult(0, info);
                        }
                        return;
                    }
                    LelinkServiceInfo savedInfo = QRCodeParser.findSameService(info, services);
                    if (savedInfo == null) {
                        LogBridge.logDebug(TAG, "addQRLelinkServiceInfo not equals");
                        // With no adapters, the Lelink and mirror adapters are created so the
                        // parsed infos have somewhere to go, except for codes containing
                        // "platform=windows"; infos whose type has no adapter are dropped by
                        // dispatchBrowserInfo.
                        if (adapters.size() <= 0) {
                            if (TextUtils.isEmpty(qrCode) || !qrCode.contains("platform=windows")) {
                                createAdapters(TYPE_LELINK);
                            }
                        }
                        Map<Integer, BrowserInfo> infoMap = info.getBrowserInfos();
                        if (infoMap != null && infoMap.size() > 0) {
                            for (Integer key : infoMap.keySet()) {
                                BrowserInfo browserInfo = infoMap.get(key);
                                dispatchBrowserInfo(browserInfo);
                            }
                        }
                    } else {
                        info = savedInfo;
                    }
                    if (resultListener != null) {
                        resultListener.onParceResult(1, info);
                    }
                }
            });
        } else {
            throw new IllegalArgumentException("addQRLelinkServiceInfo QRCode can't empty");
        }
    }


    /**
     * Forwards to the device manager and does nothing when device sync is disabled.
     */
    public void deleteDevices(LelinkServiceInfo... services) {
        if (deviceManager != null) {
            deviceManager.deleteDevices(services);
        }
    }

    // 停止扫描
    protected void stopBrowse() {
        // Everything runs in one try block, so an adapter that throws from stop ends the loop and
        // skips the clearing and the device manager call. On success, the listener gets code 2.
        try {
            /* Reset current type */
            currentType = TYPE_NONE;
            if (adapters != null) {
                for (int i = 0, size = adapters.size(); i < size; i++) {
                    BaseBrowseAdapter adapter = adapters.valueAt(i);
                    if (adapter != null) {
                        adapter.stop();
                    }
                }
                adapters.clear();
            }
            clearServices();
            if (deviceManager != null && !standalone) {
                deviceManager.onStop();
            }
        } catch (Exception e) {
            LogBridge.logException(TAG, e);
        }
    }

    /**
     * 停止搜索，释放所有资源
     */
    protected void stopAndClear() {
        // Unlike stopBrowse, each adapter stop has its own try, so one failure does not stop the
        // rest, and the listener is not notified.
        currentType = TYPE_NONE;
        if (adapters != null) {
            for (int i = 0, size = adapters.size(); i < size; i++) {
                try {
                    BaseBrowseAdapter adapter = adapters.valueAt(i);
                    if (adapter != null) {
                        adapter.stop();
                    }
                } catch (Exception e) {
                    LogBridge.logException(TAG, e);
                }
            }

        }
        if (services != null) {
            services.clear();
        }
        if (rawServices != null) {
            rawServices.clear();
        }
        if (adapters != null) {
            adapters.clear();
        }

        if (deviceManager != null && !standalone) {
            deviceManager.onStop();
        }
    }

    /**
     * Must run before startBrowse for the device manager to load, since the proxy's load does
     * nothing until enableAuth has been called.
     */
    protected void allowDeviceManager() {
        released = true;
        if (deviceManager != null) {
            deviceManager.enableAuth();
        }
    }

    /**
     * 清空服务列表并停止搜索
     */
    protected void reset() {
        // stopBrowse already empties the adapters and both lists and sends code 2; the following
        // clearServices sends code 2 once more.
        synchronized (this) {
            if (adapters != null) {
                stopBrowse();
                adapters.clear();
            }
            clearServices();
        }
    }

    /*Wifi 打开状态广播*/
    protected void onWifiEnabled() {
        // Only empties the lists; browsing is not restarted here.
        LogBridge.logInfo(TAG, "enableWifi");
        clearServices();
    }

    /*Wifi 关闭状态广播*/
    protected void onWifiDisabled() {
        LogBridge.logInfo(TAG, "disabledWifi");
        clearServices();
        // Adapters are released rather than stopped and then dropped, so the next startBrowse
        // builds fresh ones; currentType is kept.
        if (adapters != null && adapters.size() > 0) {
            for (int i = 0, size = adapters.size(); i < size; i++) {
                BaseBrowseAdapter array = adapters.valueAt(i);
                array.release();
            }
            adapters.clear();
        }
    }

    /*移动网络 打开状态广播*/
    protected void onMobileEnabled() {
        LogBridge.logInfo(TAG, "enableMobile");
        clearServices();
        // startBrowse overwrites currentType with TYPE_MOBILE, so the saved type is put back and a
        // later restart uses the caller's original type. Nothing starts when browsing was stopped.
        final int type = currentType;
        if (type != TYPE_NONE) {
            startBrowse(TYPE_MOBILE);
            currentType = type;
        }
    }

    /*移动网络 关闭状态广播*/
    protected void onMobileDisabled() {
        LogBridge.logInfo(TAG, "disabledMobile");
        clearServices();
        // Same as onWifiDisabled: adapters are released and dropped, and currentType is kept.
        if (adapters != null) {
            for (int i = 0, size = adapters.size(); i < size; i++) {
                BaseBrowseAdapter mIBrowserAdapter = adapters.valueAt(i);
                mIBrowserAdapter.release();
            }
            adapters.clear();
        }
    }

    /**
     * Builds two comma-separated lists from services. The first holds the uids of entries that
     * have one. The second holds manufacturer|name|current millis for entries with no uid whose
     * only browser info is DLNA. Example: uids a and b give "a,b" once the trailing comma is
     * trimmed. Both lists go to SourceDataReport with the Wi-Fi scan results; nothing is sent when
     * services is empty.
     */
    public void reportRelation() {
        synchronized (this) {
            if (services != null && services.size() > 0) {
                StringBuilder ulist = new StringBuilder();
                StringBuilder dlist = new StringBuilder();
                for (LelinkServiceInfo bean : services) {
                    if (!TextUtils.isEmpty(bean.getUid())) {
                        ulist.append(bean.getUid()).append(",");
                    } else if (bean.getBrowserInfos() != null && bean.getBrowserInfos().size() == 1 && bean.getTypes().equals("DLNA")) {
                        BrowserInfo info = bean.getBrowserInfos().get(TYPE_DLNA);
                        // DLNA entries without a browser info or extras are skipped.
                        if (info == null || info.getExtras() == null) {
                            continue;
                        }
                        dlist.append(info.getExtras().get("manufacturer")).append("|").append(info.getName())
                                .append("|").append(System.currentTimeMillis()).append(",");
                    }
                }
                if (!TextUtils.isEmpty(ulist)) {
                    ulist.deleteCharAt(ulist.toString().length() - 1);
                }
                if (!TextUtils.isEmpty(dlist)) {
                    dlist.deleteCharAt(dlist.toString().length() - 1);
                }
                LogBridge.logInfo(TAG, "start report relation --> " + " ulist " + ulist.toString() + "  dlist +" + dlist.toString());
                SourceDataReport.getInstance().relation(ulist.toString(), dlist.toString(), 200, 200,
                        NetworkUtil.getWifiScanResults(context));
            }
        }
    }

}
