/*
 * Browses mDNS for the _leboremote service and passes each instance that clears a version and
 * channel check to a BrowseListener as Lelink BrowserInfo. startBrowse always closes any running
 * Browse and starts a new one with a new discovery listener, which copies the current listener and
 * vv filter flag. Any error except a "no route to host" IOException stops browsing and clears the
 * listener, so setListener must run again before the next startBrowse can deliver results.
 * Removals are only logged.
 */
package com.hpplay.sdk.source.browse.handler;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.hpplay.common.utils.ContextPath;
import com.hpplay.sdk.source.browse.listener.BrowseListener;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.util.LogBridge;
import com.hpplay.sdk.source.mdns.Browse;
import com.hpplay.sdk.source.mdns.DNSSDListener;
import com.hpplay.sdk.source.mdns.ServiceInstance;
import com.hpplay.sdk.source.mdns.xbill.dns.Message;
import com.hpplay.sdk.source.browse.data.BrowserInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 通过 mDNS 发现设备
 */
public class MDNSBrowseHandler {
    public static final String TAG = "MDNSBrowseHandler";

    protected static final int STATE_IDLE = 0;
    protected static final int STATE_ACTIVE = 1;
    protected static final int STATE_STOPPED = 2;

    private static final String SERVICE_TYPE = "_leboremote._tcp.local.";

    private Context context;
    private Browse browse;
    /**
     * Set by startBrowse; the first result built afterwards logs the elapsed milliseconds and
     * resets this to 0, so only that first result is timed.
     */
    long lastSearchTime = 0;
    private BrowseListener serviceListener;
    /**
     * When true, a vv value of 1 is dropped from extra info just as 0 is.
     */
    private boolean filterNewLelinkV1 = true;

    public MDNSBrowseHandler(Context context) {
        this.context = context;
        LogBridge.logInfo(TAG, TAG);
        // A lebo_debug file under the sdcard_hpplay path turns that filtering off for this
        // handler.
        File f = new File(ContextPath.jointPath(Session.getInstance().contextPath.getPath("sdcard_hpplay"), "lebo_debug"));
        if (f.exists()) {
            filterNewLelinkV1 = false;
        }
    }

    /**
     * Close failures are only logged; browse is set to null in every case.
     */
    private void closeBrowse() {
        try {
            if (browse != null) {
                browse.close();
            }
        } catch (Exception e) {
            LogBridge.logWarning(TAG, e);
        }
        browse = null;
    }

    public void startBrowse() {
        synchronized (this) {
            try {
                lastSearchTime = System.currentTimeMillis();
                closeBrowse();
                // closeBrowse has just set browse to null, so this always creates a new Browse.
                if (browse == null) {
                    LogBridge.logInfo(TAG, "create new mdns service");
                    browse = new Browse(SERVICE_TYPE);
                } else {
                    LogBridge.logInfo(TAG, "use old mdns service");
                }
                // The listener and filter flag are copied here; later changes do not affect this
                // run. Any failure is logged and browsing stays off.
                browse.start(new ServiceDiscoveryListener(serviceListener, filterNewLelinkV1));
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
        }
    }

    public void setListener(BrowseListener listener) {
        this.serviceListener = listener;

    }

    // 停掉browse
    public void stopBrowse() {
        // Once the listener is cleared, a later startBrowse passes null unless setListener is
        // called again.
        closeBrowse();
        if (this.serviceListener != null) {
            serviceListener = null;
        }
    }

    /**
     * Closes browsing but keeps the listener, unlike stopBrowse.
     */
    public void release() {
        LogBridge.logInfo(TAG, " releaseAsync");
        closeBrowse();
    }

    /**
     * Inner rather than static, so it can call the handler's stopBrowse and update lastSearchTime.
     */
    private class ServiceDiscoveryListener implements DNSSDListener {
        private BrowseListener serviceListener;
        private boolean filterNewLelinkV1;

        private ServiceDiscoveryListener(BrowseListener listener, boolean filterNewLelinkV1) {
            this.serviceListener = listener;
            this.filterNewLelinkV1 = filterNewLelinkV1;
        }

        /**
         * A "no route to host" IOException, matched ignoring case, is ignored; any other exception
         * stops browsing.
         */
        @Override
        public void handleException(Object source, Exception e) {
            if (e instanceof IOException) {
                String msg = e.getMessage();
                if ("no route to host".equalsIgnoreCase(msg)) {
                    return;
                }
            }
            LogBridge.logWarning(TAG, e);
            stopBrowse();
        }

        /**
         * isSupport decides whether vv stays in extra info. It needs a non-empty value other than
         * 0, and also other than 1 while filtering, so vv=1 is dropped unless the debug file
         * turned filtering off, and vv=2 is always kept. A null vv short-circuits before the check
         * for 1.
         */
        private BrowserInfo buildServiceInfo(ServiceInstance si, Map<String, String> attrs) {
            String value = attrs.get("vv");
            LogBridge.logDebug(TAG, "resolveServiceInfo vv:" + value + " isFilterNewLelinkV1:" + filterNewLelinkV1);
            boolean isSupport = !TextUtils.isEmpty(value) && !value.equalsIgnoreCase("0");
            if (filterNewLelinkV1) {
                isSupport = isSupport && !value.equalsIgnoreCase("1");
            }

            BrowserInfo mInfo = new BrowserInfo(1, 1);
            mInfo.setName(si.getName().getInstance());
            InetAddress[] addresses = si.getAddresses();
            if (addresses != null) {
                // Only the first resolved address is used as the IP.
                mInfo.setIp(addresses[0].getHostAddress());
            }
            mInfo.setLelink(true);
            mInfo.setOnline(true);

            String uString = attrs.get("u");
            if (!TextUtils.isEmpty(uString)) {
                mInfo.setUid(uString);
            }
            String lelinkPort = attrs.get("lelinkport");
            if (!TextUtils.isEmpty(lelinkPort)) {
                try {
                    mInfo.setPort(Integer.parseInt(lelinkPort));
                } catch (Exception e) {
                    LogBridge.logWarning(TAG, e);
                }
            }
            Map<String, String> infoMap = new HashMap<>();
            Iterator<String> it = attrs.keySet().iterator();
            StringBuilder builder = new StringBuilder();
            builder.append(si.getName().getInstance()).append("  -- ");
            LogBridge.logInfo(TAG, "------------> " + si.getName().getInstance());
            if (lastSearchTime > 0) {
                long used = System.currentTimeMillis() - lastSearchTime;
                Log.i("msearchTime", "----> " + used);
                lastSearchTime = 0;
            }
            while (it.hasNext()) {
                String key = it.next();
                if (!isSupport && key.equalsIgnoreCase("vv")) {
                    LogBridge.logInfo(TAG, "filter new lelink field vv");
                    continue;
                }
                String value1 = attrs.get(key);
                infoMap.put(key, value1);
                builder.append(key).append("  ").append(value1).append(" ");
            }
            mInfo.setExtraInfo(infoMap);
            return mInfo;
        }

        /**
         * Raw DNS messages are ignored.
         */
        @Override
        public void receiveMessage(Object o, Message message) {
        }

        /**
         * Instances without TXT attributes are skipped. The channel code is the fourth
         * dash-separated part of channel, e.g. a-b-c-60001 gives 60001, and fewer parts leave it
         * empty. With isFilter501Version set, a version above 2.9 passes only if the code lacks
         * 5.0.1.; otherwise a version above 2.9 passes alone. Code 60001 passes in both cases.
         * Build or listener errors are only logged.
         */
        @Override
        public void serviceDiscovered(Object o, ServiceInstance si) {
            Map<String, String> attrs = si.getTextAttributes();
            if (attrs == null) {
                return;
            }
            // Stays -1 when version is missing or unparsable, which fails the greater-than-2.9
            // check. A double, since the float 2.9 is above the double 2.9 and would pass.
            double deviceVersion = -1;
            String deviceVersionStr = attrs.get("version");
            String channel = attrs.get("channel");
            try {
                if (!TextUtils.isEmpty(deviceVersionStr)) {
                    deviceVersion = Double.parseDouble(deviceVersionStr);
                }
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
            String channelCode = "";
            if (!TextUtils.isEmpty(channel)) {
                String[] channels = channel.split("-");
                if (channels.length >= 4) {
                    channelCode = channels[3];
                }
            }
            LogBridge.logDebug(TAG, "serviceResolved Property parse name:version:" + deviceVersion + " channel:" + channelCode + " isFilter501Version:" + Session.getInstance().isFilter501Version);
            if (serviceListener != null) {
                if (Session.getInstance().isFilter501Version) {
                    if ((deviceVersion > 2.9 && !channelCode.contains("5.0.1.")) || channelCode.equalsIgnoreCase("60001")) {
                        try {
                            serviceListener.serviceAdded(buildServiceInfo(si, attrs));
                        } catch (Exception e) {
                            LogBridge.logWarning(TAG, e);
                        }
                    }
                } else {
                    if (deviceVersion > 2.9 || channelCode.equalsIgnoreCase("60001")) {
                        try {
                            serviceListener.serviceAdded(buildServiceInfo(si, attrs));
                        } catch (Exception e) {
                            LogBridge.logWarning(TAG, e);
                        }
                    }
                }
            }
        }

        /**
         * Only logged; the listener is not told that the device went away.
         */
        @Override
        public void serviceRemoved(Object o, ServiceInstance si) {// 设备丢失
            StringBuilder builder = new StringBuilder();
            builder.append("Service Removed - ").append(si);
            LogBridge.logDebug(TAG, builder.toString());
        }
    }
}
