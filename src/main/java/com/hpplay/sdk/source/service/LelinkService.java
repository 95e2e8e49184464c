/*
 * Base class shared by the connection services: it holds the device info, listeners, stop flag and
 * keep-alive counters that subclasses read, and reports connection attempts to SourceDataReport.
 * connect stamps a start time and a new report session id and reports the attempt. Subclasses then
 * call onConnectSuccess or reportFailure, which report again with the elapsed time.
 * onConnectSuccess also snapshots the device info, creates a session id, registers the device and
 * the service in the pool and notifies the connect listener; stop marks the service stopped and
 * removes it from the pool.
 */
package com.hpplay.sdk.source.service;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.browse.impl.LelinkDeviceManagerProxy;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.player.Player;
import com.hpplay.sdk.source.protocol.ProtocolConnector;
import com.hpplay.sdk.source.util.IdGenerator;
import com.hpplay.sdk.source.util.LogBridge;

import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public abstract class LelinkService {

    private static final String TAG = "ILelinkService";

    public static final int PROTOCOL_DEFAULT = 6;
    public static final int PROTOCOL_DLNA = 401;
    public static final int PROTOCOL_IM = 408;

    public LelinkServiceInfo serviceInfo;
    /**
     * Set only on success; the pool finds this service for removal by this value.
     */
    public String sessionId;
    public ProtocolConnector protocolConnector;
    IConnectListener connectListener;
    IRelevantInfoListener relevantInfoListener;
    public Context context;
    /**
     * Keep-alive state for subclass monitor threads: consecutive failed checks, the current
     * interval in seconds and the sleep derived from it in milliseconds.
     */
    int failCount = 0;
    int checkIntervalSec = 10;
    int retryIntervalMs;
    /**
     * Regenerated on each connect so the start and outcome reports share one id; it is also passed
     * to the player.
     */
    private String reportSessionId;
    private long startTime;
    /**
     * Snapshot made on success so the device info outlives a subclass stop that clears
     * serviceInfo.
     */
    public LelinkServiceInfo copiedServiceInfo;
    /**
     * Cleared by connect and set by stop; subclass callbacks read it to drop late results.
     */
    public boolean stopped;
    public static final int TYPE_CONNECT_STATE = 1;


    public void setContext(Context context) {
        this.context = context;
    }

    public void setConnectListener(IConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public void setRelevantInfoListener(IRelevantInfoListener relevantInfoListener) {
        this.relevantInfoListener = relevantInfoListener;
    }

    void setServiceInfo(LelinkServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
    }

    public abstract void setConnectFailedListener(ConnectFailedListener failedListener);

    public interface ConnectFailedListener {
        void onConnectFailed(int error);
    }

    public abstract Player getPlayer();

    public abstract boolean isConnected();

    public void connect() {
        stopped = false;
        startTime = System.currentTimeMillis();
        reportSessionId = IdGenerator.generateSessionId();
        // Protocol value for the report: 401 for ImConnectTask, otherwise 1.
        int protocol = 1;
        if (this instanceof ImConnectTask) {
            protocol = 401;
        }
        reportConnectStatus(TYPE_CONNECT_STATE, null, protocol);

    }

    /**
     * getProtocolType values 1, 3 and 5 pass through with connect type 3; any other value is
     * reported as 4 with connect type 4. Example: DlnaLinkService returns 3, giving p = 3 and
     * connectType = 3. Elapsed time runs from connect's startTime, and nothing is sent while
     * serviceInfo is null.
     */
    private void reportConnectStatus(int type, String content, int protocol) {
        long consume = System.currentTimeMillis() - startTime;
        int protocolType = getProtocolType();
        int p;
        int connectType;
        if (protocolType == 1) {
            p = 1;
            connectType = 3;
        } else if (protocolType == 5) {
            p = 5;
            connectType = 3;
        } else if (protocolType == 3) {
            connectType = 3;
            p = 3;
        } else {
            connectType = 4;
            p = 4;
        }
        LogBridge.logInfo(TAG, "connect complete status " + type + " protocl " + p + " connect time -- > " + consume);
        if (serviceInfo != null) {
            SourceDataReport.getInstance().onConnect(connectType, p, protocol, consume, reportSessionId, serviceInfo.getIp(), serviceInfo.getUid(), type, content);
        }
    }

    public abstract int getProtocolType();

    public abstract void reset();

    /**
     * Subclasses call this first so the stopped flag is set before they tear anything down.
     */
    public void stop() {
        stopped = true;
        LelinkServicePool.getInstance().removeService(this);
    }

    public String getReportSessionId() {
        return reportSessionId;
    }

    public String getSessionId() {
        return sessionId;
    }


    /**
     * Copies the scalar fields, then each browse info under its own type; any exception is logged
     * and leaves the copy partly filled.
     */
    public void copyServiceInfo() {
        try {
            if (serviceInfo != null) {
                copiedServiceInfo = new LelinkServiceInfo();
                copiedServiceInfo.setName(serviceInfo.getName());
                copiedServiceInfo.setIp(serviceInfo.getIp());
                copiedServiceInfo.setPort(serviceInfo.getPort());
                copiedServiceInfo.setManufacturer(serviceInfo.getManufacturer());
                copiedServiceInfo.setConnect(serviceInfo.isConnect());
                copiedServiceInfo.setUid(serviceInfo.getUid());
                if (serviceInfo.getBrowserInfos() != null) {
                    Set keys = serviceInfo.getBrowserInfos().keySet();
                    Iterator keyIterator = keys.iterator();
                    while (keyIterator.hasNext()) {
                        int key = (int) keyIterator.next();
                        copiedServiceInfo.updateByBroserInfo(((BrowserInfo) serviceInfo.getBrowserInfos().get(key)).getType(), (BrowserInfo) serviceInfo.getBrowserInfos().get(key));
                    }
                }
            }
        } catch (Exception e) {
            LogBridge.logException(TAG, e);
        }
    }

    public abstract LelinkServiceInfo getServiceInfo();

    /**
     * Returns early, with no report, when stopped or without device info. errcode is passed to
     * onConnect unchanged, so DlnaLinkService's 3 reaches the listener.
     */
    protected void onConnectSuccess(int errcode) {
        if (serviceInfo == null || stopped) {
            return;
        }
        copyServiceInfo();
        // A fresh id per success; removeService matches on it.
        sessionId = UUID.randomUUID().toString();
        int type = 6;
        if (this instanceof ImConnectTask) {
            type = LelinkService.PROTOCOL_IM;
        }
        reportConnectStatus(TYPE_CONNECT_STATE, null, type);
        LelinkServiceInfo serviceInfo = getServiceInfo();
        // The device is uploaded only when its uid is non-empty.
        if (serviceInfo != null && !TextUtils.isEmpty(serviceInfo.getUid())) {
            LelinkDeviceManagerProxy.getInstance().addDevices(getServiceInfo());
        } else {
            LogBridge.logInfo(TAG, "connectSuccess not upload to clod,becase uid is null");
        }
        // addService stops and replaces any registered service for the same device.
        LelinkServicePool.getInstance().addService(this);
        if (getServiceInfo() != null && connectListener != null) {
            // Listener exceptions are logged so they cannot break the caller's success path.
            try {
                getServiceInfo().setConnect(true);
                connectListener.onConnect(getServiceInfo(), errcode);
                LogBridge.logWarning(TAG, "connect device uid:" + getServiceInfo().getUid());
            } catch (Exception e) {
                LogBridge.logException(TAG, e);
            }
        }
    }

    public void reportFailure() {
        int protocol = 1;
        if (this instanceof ImConnectTask) {
            protocol = 401;
        }
        // Type 0 marks the attempt as failed, in contrast to TYPE_CONNECT_STATE.
        reportConnectStatus(0, null, protocol);
    }
}
