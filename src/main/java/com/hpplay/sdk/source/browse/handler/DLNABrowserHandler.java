/*
 * Finds UPnP MediaRenderer devices on the network and reports each newly seen one to a
 * BrowseListener as BrowserInfo. startScan builds the device list, a ControlPoint, a search thread
 * and a discovery listener once, then starts or wakes the thread. The discovery listener, given to
 * the thread, checks each device against the handler's locked device list by UDN before calling
 * out. A renderer whose RenderingControl service carries a LELINKFT JSON node is reported twice:
 * once as Lelink info and once as plain DLNA info. Call setListener before the first startScan,
 * because the discovery listener copies the listener when it is built, and either stop method
 * clears everything so the next startScan rebuilds it.
 */
package com.hpplay.sdk.source.browse.handler;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.cybergarage.upnp.ControlPoint;
import com.hpplay.cybergarage.upnp.Device;
import com.hpplay.cybergarage.upnp.Service;
import com.hpplay.cybergarage.xml.Node;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.browse.listener.BrowseListener;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.util.LogBridge;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 发现可投屏的 DLNA 设备
 */
public class DLNABrowserHandler {
    public static final String TAG = "DLNABrowserHandler";
    private static final String MEDIA_RENDERER_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";

    private static final String IP_PORT_PATTERN = "([0-9]{1,3}[\\.]){3}[0-9]{1,3}:[0-9]*";

    private static final String RENDERING_CONTROL_SERVICE_ID = "urn:upnp-org:serviceId:RenderingControl";
    private static final String LELINK_FT_NODE = "LELINKFT";

    /**
     * Renderers seen so far, read and changed only while holding this handler's lock; startScan
     * replaces it with a new list whenever it rebuilds the control point.
     */
    private List<Device> devices;
    private Context context;
    private ControlPoint controlPoint;
    private Device device;
    private BrowseListener serviceListener;
    private DLNASearchThread searchThread;
    /**
     * Holds the BrowseListener as it was when startScan built it; later setListener calls do not
     * reach it until the control point is rebuilt.
     */
    private DeviceDiscoveryListener deviceListener;


    public DLNABrowserHandler(Context context) {
        this.context = context;
    }

    /**
     * Only devices whose type equals the MediaRenderer URN, ignoring case, are tracked; a null
     * device counts as no match.
     */
    private static boolean isMediaRenderer(Device device) {
        return device != null && MEDIA_RENDERER_TYPE.equalsIgnoreCase(device.getDeviceType());
    }

    /**
     * Returns true only for a renderer whose UDN is not yet listed, comparing without case, so
     * announcements carrying uuid:AB and uuid:ab give a single entry; deviceAdded reports only on
     * true.
     */
    private boolean addDevice(Device device) {
        synchronized (this) {
            if (isMediaRenderer(device)) {
                int s = devices.size();
                for (int i = 0; i < s; i++) {
                    String udn = devices.get(i).getUDN();
                    if (device.getUDN().equalsIgnoreCase(udn)) {
                        return false;
                    }
                }
                devices.add(device);
                LogBridge.logDebug(TAG, "Devices add a device" + device.getDeviceType());
                return true;
            }
            return false;
        }
    }

    /**
     * Removes the first entry with the same UDN, ignoring case, and returns true; non-renderers
     * and unknown UDNs return false, so deviceRemoved stays silent for them.
     */
    private boolean removeDevice(Device device) {
        synchronized (this) {
            if (isMediaRenderer(device)) {
                int s = devices.size();
                for (int i = 0; i < s; i++) {
                    String udn = devices.get(i).getUDN();
                    if (device.getUDN().equalsIgnoreCase(udn)) {
                        devices.remove(i);
                        LogBridge.logDebug(TAG, "Devices remove a device");
                        return true;
                    }
                }
                return false;
            }
            return false;
        }
    }

    /**
     * Reuses an existing thread after resetting its search count to zero, or creates one on the
     * control point; a live thread is woken and otherwise started. Does nothing when there is no
     * control point.
     */
    private void startSearchThread() {
        synchronized (this) {
            if (searchThread != null) {
                LogBridge.logDebug(TAG, "thread is not null");
                searchThread.setSearchCount(0);
            } else {
                if (controlPoint == null) {
                    LogBridge.logWarning(TAG, "startThread mControlPoint is null");
                    return;
                }
                LogBridge.logDebug(TAG, "thread is null, create a new thread");
                searchThread = new DLNASearchThread(controlPoint);
            }
            if (searchThread.isAlive()) {
                LogBridge.logDebug(TAG, "thread is alive");
                searchThread.wakeUp();
            } else {
                LogBridge.logDebug(TAG, "start the thread");
                searchThread.start();
            }
        }
    }

    private void clearDevices() {
        synchronized (this) {
            if (devices != null) {
                devices.clear();
            }
        }
    }

    /**
     * The first call, or the first call after a stop, builds the list, control point, thread and
     * discovery listener. Every call then goes through startSearchThread, so a repeat call resets
     * the count and wakes the running thread.
     */
    public void startScan() {
        synchronized (this) {
            if (controlPoint == null) {
                LogBridge.logDebug(TAG, "dlna start scan");
                devices = new ArrayList<Device>();
                controlPoint = new ControlPoint(Session.getInstance().getUID());
                searchThread = new DLNASearchThread(controlPoint);
                deviceListener = new DeviceDiscoveryListener(this, serviceListener);
                searchThread.setDeviceListener(deviceListener);
            }
            startSearchThread();
        }
    }

    /**
     * For DLNA this takes effect only at the next startScan that builds a new control point.
     */
    public void setListener(BrowseListener listener) {
        this.serviceListener = listener;
    }

    /**
     * Stops searching and shuts the control point down fully, as stopService also does.
     */
    public void stopScan() {
        synchronized (this) {
            // Because the list is emptied, renderers found again after a restart are reported as
            // new.
            clearDevices();
            if (searchThread != null) {
                searchThread.stopSearch();
                searchThread = null;
            }
            if (controlPoint != null) {
                // Unlike stopService, this tells the control point to stop searching before
                // stopping it.
                controlPoint.stopSearch();
                controlPoint.stop();
                controlPoint = null;
            }
        }
    }

    /**
     * The same teardown as stopScan except that the control point only gets stop; startScan then
     * rebuilds everything.
     */
    public void stopService() {
        synchronized (this) {
            LogBridge.logWarning(TAG, "stop dlna service");
            clearDevices();
            if (searchThread != null) {
                searchThread.stopSearch();
                searchThread = null;
            }
            if (controlPoint != null) {
                controlPoint.stop();
                controlPoint = null;
            }
        }
    }

    /**
     * Static, with a weak reference to the handler, so holding this listener does not keep the
     * handler reachable; after the handler is collected, events are only logged.
     */
    private static class DeviceDiscoveryListener implements DeviceListener {

        private WeakReference<DLNABrowserHandler> handlerRef;
        private BrowseListener serviceListener;
        private Pattern ipPortPattern;

        private DeviceDiscoveryListener(DLNABrowserHandler handler, BrowseListener listener) {
            this.handlerRef = new WeakReference<DLNABrowserHandler>(handler);
            ipPortPattern = Pattern.compile(IP_PORT_PATTERN);
            this.serviceListener = listener;
        }

        /**
         * Builds DLNA BrowserInfo from the device description, putting the location, model fields
         * and raw SSDP packet text into extra info.
         */
        private BrowserInfo buildServiceInfo(Device device) {
            LogBridge.logDebug(TAG, "resolveDevice name:" + device.getFriendlyName() + " description:" + device.getLocation());
            BrowserInfo mInfo = new BrowserInfo(3, 1);
            if (!TextUtils.isEmpty(device.getUid())) {
                mInfo.setUid(device.getUid());
            }
            mInfo.setName(device.getFriendlyName());
            mInfo.setOnline(true);
            String path = device.getLocation();

            Matcher matcher = ipPortPattern.matcher(path);
            if (matcher.find()) {
                String group = matcher.group();
                LogBridge.logDebug(TAG, "ipAddress-->" + group);
                String[] split = group.split(":");
                if (split.length == 2) {
                    mInfo.setIp(split[0]);
                    mInfo.setPort(Integer.parseInt(split[1]));
                }
            }
            // These run whether or not the pattern matched and set the IP and port again from
            // HapplayUtils parsing the whole location, so these values are the ones the info
            // keeps.
            mInfo.setIp(HapplayUtils.getHost(path));
            mInfo.setPort(HapplayUtils.getPort(path));
            Map<String, String> infoMap = new HashMap<>();
            infoMap.put("dlna_location", device.getLocation());
            infoMap.put("manufacturer", device.getManufacture());
            infoMap.put("dlna_mode_name", device.getModelName());
            infoMap.put("dlna_mode_desc", device.getModelDescription());
            if (device.getSSDPPacket() != null) {
                byte[] ssdPdata = device.getSSDPPacket().getData();
                if (ssdPdata != null) {
                    String packetData = new String(ssdPdata);
                    infoMap.put("ssdp_packet_data", packetData);
                }
            }
            mInfo.setExtraInfo(infoMap);
            return mInfo;
        }

        /**
         * Builds Lelink BrowserInfo from the LELINKFT JSON; optString yields an empty string for
         * absent keys, so the name and IP can be empty.
         */
        private BrowserInfo buildServiceInfoFromJson(JSONObject json) {
            String vvValue = json.optString("vv");
            LogBridge.logDebug(TAG, "resolveServiceInfo vv:" + vvValue + " isFilterNewLelinkV1:");
            // vv 为空、"0" 或 "1" 时不保留 vv 字段
            boolean isFilterNewLelinkV1 = TextUtils.isEmpty(vvValue) || vvValue.equalsIgnoreCase("0") || vvValue.equalsIgnoreCase("1");

            BrowserInfo mInfo = new BrowserInfo(1, 1);
            mInfo.setName(json.optString("devicename"));
            mInfo.setIp(json.optString("deviceip"));
            mInfo.setOnline(true);
            mInfo.setLelink(true);

            String uString = json.optString("u");
            if (!TextUtils.isEmpty(uString)) {
                mInfo.setUid(uString);
            }
            String lelinkPort = json.optString("lelinkport");
            if (!TextUtils.isEmpty(lelinkPort)) {
                // A non-numeric lelinkport is logged and the port is left unset.
                try {
                    mInfo.setPort(Integer.parseInt(lelinkPort));
                } catch (Exception e) {
                    LogBridge.logWarning(TAG, e);
                }
            }
            Map<String, String> infoMap = new HashMap<>();
            Iterator<String> it = json.keys();
            StringBuilder builder = new StringBuilder();
            builder.append(json.optString("devicename")).append("  -- ");
            // Copies every JSON key into extra info as a string, skipping vv when it is filtered.
            while (it.hasNext()) {
                String key = it.next();
                if (isFilterNewLelinkV1 && key.equalsIgnoreCase("vv")) {
                    LogBridge.logInfo(TAG, "filter new lelink field vv");
                    continue;
                }
                String value = json.optString(key);
                infoMap.put(key, value);
                builder.append(key).append("  ").append(value).append(" ");
            }
            LogBridge.logInfo(TAG, "------------> " + builder.toString());
            mInfo.setExtraInfo(infoMap);
            return mInfo;
        }

        /**
         * Acts only when addDevice newly accepted the renderer and a listener exists. A LELINKFT
         * child of the RenderingControl service node is parsed as JSON and reported first as
         * Lelink info; a parse error is only logged.
         */
        @Override
        public void deviceAdded(Device device) {
            DLNABrowserHandler handler = handlerRef.get();
            if (handler == null) {
                LogBridge.logWarning(TAG, "deviceAdded handler is null");
                return;
            }
            boolean isAdded = handler.addDevice(device);
            LogBridge.logDebug(TAG, "deviceAdded isAdded:" + isAdded + " listener:" + serviceListener);
            if (isAdded) {
                if (serviceListener != null) {
                    Service service = device.getService(RENDERING_CONTROL_SERVICE_ID);
                    if (service != null) {
                        Node node = service.getServiceNode();
                        if (node != null) {
                            Node lelinkNode = node.getNode(LELINK_FT_NODE);
                            if (lelinkNode != null) {
                                String jsonString = lelinkNode.getValue();
                                LogBridge.logInfo(TAG, "-- > " + jsonString);
                                try {
                                    JSONObject json = new JSONObject(jsonString);
                                    BrowserInfo info = buildServiceInfoFromJson(json);
                                    serviceListener.serviceAdded(info);
                                } catch (Exception e) {
                                    LogBridge.logWarning(TAG, e);
                                }
                            }
                        }
                    }
                    // Runs whether or not Lelink info was sent, so such a device produces two
                    // serviceAdded calls.
                    BrowserInfo info = buildServiceInfo(device);
                    if (info != null) {
                        serviceListener.serviceAdded(info);
                    }
                }
            }
        }

        /**
         * Reports a removal only when the handler was tracking the device; the info is rebuilt
         * from the device rather than reused from the add.
         */
        @Override
        public void deviceRemoved(Device device) {
            DLNABrowserHandler handler = handlerRef.get();
            if (handler == null) {
                LogBridge.logWarning(TAG, "deviceRemoved handler is null");
                return;
            }
            boolean isRemoved = handler.removeDevice(device);
            LogBridge.logInfo(TAG, "deviceRemoved isRemoved-->" + isRemoved);
            if (isRemoved) {
                if (serviceListener != null) {
                    BrowserInfo info = buildServiceInfo(device);
                    serviceListener.serviceRemoved(info);
                }
            }
        }
    }

    public interface DeviceListener {
        void deviceAdded(Device device);

        void deviceRemoved(Device device);
    }
}
