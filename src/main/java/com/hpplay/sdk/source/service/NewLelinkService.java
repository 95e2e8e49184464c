/*
 * Connects this service to a receiver described by the browser info under key 1, using a
 * DlnaClient socket followed by a protocol connection. When a numeric "lelinkport" extra is
 * present, it sends a JSON handshake built from Session data, and resultCallback handles the
 * reply. On success, resultCallback creates the player channel, starts the keep-alive thread and,
 * 300 ms later, opens a ProtocolConnector. Otherwise it connects on the "remote" port, fetches
 * device info over HTTP, stores the real ports in the extras and calls connect() again. Each
 * failure goes through handleConnectFailure, and stop() tears everything down and nulls
 * serviceInfo, which later callbacks guard against through stopped.
 */
package com.hpplay.sdk.source.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.common.utils.ScreenUtil;
import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.common.utils.KeepAliveUtitls;
import com.hpplay.sdk.source.player.LelinkPlayerControl;
import com.hpplay.sdk.source.player.Player;
import com.hpplay.sdk.source.protocol.DlnaClient;
import com.hpplay.sdk.source.protocol.ProtocolConnector;
import com.hpplay.sdk.source.protocol.ProtocolRequest;
import com.hpplay.sdk.source.protocol.ResultListener;
import com.hpplay.sdk.source.util.DeviceModeChecker;
import com.hpplay.sdk.source.util.LogBridge;

import java.net.URLEncoder;

import org.json.JSONObject;

public class NewLelinkService extends LelinkService {
    private static final String TAG = "NewLelinkService";
    private static final String DNS_TXT_PATH = "/www.hpplay.com.cn/tv/app/DnsTxtInfo";

    /**
     * Loop flag for ServiceCheckThread; set before the thread starts and cleared by stop().
     */
    private boolean running;
    /**
     * Stays 0 until connect() parses a port from the extras; 0 or below selects the device-info
     * fallback path.
     */
    private int remotePort = 0;

    ServiceCheckThread checkThread;
    private DlnaClient httpClient = new DlnaClient();

    private ServiceHandler handler;

    private String remoteHost;

    private Player passthroughChannel;
    private LelinkService.ConnectFailedListener serviceListener;
    private boolean connected;
    private static final int MSG_KEEP_ALIVE = 111;
    private BrowserInfo browserInfo;
    /**
     * Sent as the handshake's sequence header value.
     */
    private int requestCount = 0;
    private String macAddress;

    private void requestDeviceInfo() {
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("http://").append(browserInfo.getIp())
                .append(":").append(remotePort).append(DNS_TXT_PATH);
        AsyncHttpParameter httpParameter = new AsyncHttpParameter(urlBuilder.toString(), null);
        AsyncManager.getInstance().exeHttpTask(httpParameter, new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter httpParameter) {
                // Any non-zero resultType counts as a transport failure and goes straight to the
                // failure path.
                if (httpParameter.out.resultType != 0) {
                    LogBridge.logDebug(TAG, "get local info failed");
                    handleConnectFailure();
                    return;
                }
                String deviceInfo = httpParameter.out.result;
                // An empty body neither reconnects nor reports failure, so the attempt simply ends
                // here.
                if (!TextUtils.isEmpty(deviceInfo)) {

                    LogBridge.logDebug(TAG, "get local info success" + "  " + deviceInfo);
                    try {
                        JSONObject infoJo = new JSONObject(deviceInfo);
                        // getJSONObject and getString throw when a key is missing, so a reply
                        // without leLinkTxt or any of its three ports lands in the catch below.
                        JSONObject leLinkTxt = infoJo.getJSONObject("leLinkTxt");
                        String realPort = leLinkTxt.getString("lelinkport");
                        String realAirPlayPort = leLinkTxt.getString("airplay");
                        String realRaop = leLinkTxt.getString("raop");
                        if (serviceInfo.getBrowserInfos() != null && serviceInfo.getBrowserInfos().get(1) != null) {
                            serviceInfo.getBrowserInfos().get(1).getExtras().put("airplay", realAirPlayPort);
                            serviceInfo.getBrowserInfos().get(1).getExtras().put("lelinkport", realPort);
                            serviceInfo.getBrowserInfos().get(1).getExtras().put("raop", realRaop);
                        }
                        // The second pass through connect() now finds a numeric "lelinkport"
                        // extra, for example "52244", and takes the handshake branch.
                        connect();
                    } catch (Exception e) {
                        LogBridge.logWarning(TAG, e);
                        // After stop() serviceInfo is null and the failure path would throw on
                        // this pool thread.
                        if (!stopped) {
                            handleConnectFailure();
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs onConnectSuccess on the main-looper handler; a null handler, as after stop(), drops the
     * notification. The 5 matches getProtocolType().
     */
    private void notifyConnected() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onConnectSuccess(5);
                }
            });
        }
    }

    /**
     * Picks the failure report based on whether browser infos exist under keys 3 or 4. With
     * neither, the service is marked disconnected and connectListener gets onDisconnect(212010,
     * 212011). With either, only serviceListener hears 212011, and serviceInfo's connect flag is
     * left as it is. In both cases connected becomes false.
     */
    private void handleConnectFailure() {
        reportFailure();
        BrowserInfo rcBrowerInfo = serviceInfo.getBrowserInfos().get(3);
        BrowserInfo boncBrowerInfo = serviceInfo.getBrowserInfos().get(4);
        boolean isRcConnect = boncBrowerInfo != null || rcBrowerInfo != null;
        if (!isRcConnect) {
            serviceInfo.setConnect(false);
            if (connectListener != null) {
                connectListener.onDisconnect(serviceInfo, 212010, 212011);
            }
        } else {
            if (serviceListener != null) {
                serviceListener.onConnectFailed(212011);
            }
        }
        connected = false;
    }

    /**
     * Receives the reply to the handshake sent from connect() and hops to the main-looper handler
     * before touching listeners or creating the player.
     */
    private ResultListener resultCallback = new ResultListener() {

        @Override
        public void onResult(final String result) {
            if (stopped) {
                return;
            }
            try {
                // After stop() the handler is null, so a reply that races stop() throws here; the
                // catch below logs it instead of crashing the caller's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (connectListener == null) {
                            return;
                        }
                        // Success is the literal "success" or any non-empty reply containing
                        // "200". For example, a status line with 200 passes, while an empty string
                        // or a 403 reply falls to handleConnectFailure.
                        if (TextUtils.equals(result, "success") || (!TextUtils.isEmpty(result) && result.contains("200"))) {
                            connected = true;
                            passthroughChannel = new LelinkPlayerControl();
                            LogBridge.logDebug(TAG, "LelinkSessionid:" + getReportSessionId());
                            // The channel gets the session id before init so later reports share
                            // this connection's id.
                            passthroughChannel.setConnectSessionId(getReportSessionId());
                            passthroughChannel.init(context, browserInfo, serviceInfo);
                            LogBridge.logInfo("LelinkPassthroughChannel", "connect result over  success");
                            startCheckThread();
                            if (handler != null) {
                                // The protocol connection opens 300 ms after the handshake. stop()
                                // clears this handler's callbacks, so a stop within that window
                                // cancels it.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        protocolConnector = new ProtocolConnector();
                                        protocolConnector.setContext(context);
                                        protocolConnector.setRelevantInfoListener(relevantInfoListener);
                                        protocolConnector.connect(remoteHost, remotePort, getReportSessionId(), new IConnectListener() {
                                            @Override
                                            public void onConnect(LelinkServiceInfo info, int what) {
                                                // Both the connect and the disconnect callbacks
                                                // report success through notifyConnected, so the
                                                // service's connection does not depend on the
                                                // protocol connector's outcome.
                                                notifyConnected();
                                            }

                                            @Override
                                            public void onDisconnect(LelinkServiceInfo info, int what, int extra) {
                                                notifyConnected();
                                            }
                                        });
                                        // The connector is attached after connect() is called on
                                        // it, so the channel has no protocol until this delayed
                                        // runnable runs.
                                        passthroughChannel.setProtocol(protocolConnector);
                                    }
                                }, 300);
                            }
                        } else {
                            handleConnectFailure();
                        }
                    }
                });
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
        }
    };

    @Override
    public LelinkServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    @Override
    public void setConnectFailedListener(ConnectFailedListener listener) {
        this.serviceListener = listener;
    }

    @Override
    public Player getPlayer() {
        return passthroughChannel;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * super.connect() runs first, then a fresh main-looper handler replaces any earlier one.
     * Nothing happens when there is no browser info under key 1.
     */
    @Override
    public void connect() {
        super.connect();
        handler = new ServiceHandler(context);
        this.browserInfo = serviceInfo.getBrowserInfos().get(1);
        if (browserInfo != null) {
            remoteHost = browserInfo.getIp();
            try {
                // A missing or non-numeric "lelinkport" throws, is logged and leaves remotePort
                // unchanged, which still selects the fallback branch while it is 0.
                remotePort = Integer.valueOf(browserInfo.getExtras().get("lelinkport"));
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
            if (remotePort == 0 || remotePort < 1) {
                try {
                    remotePort = Integer.valueOf(browserInfo.getExtras().get("remote"));
                } catch (Exception e) {
                    LogBridge.logWarning(TAG, e);
                }
                // On the fallback path the socket connect only checks that the host answers; the
                // HTTP device-info request then supplies the real ports.
                httpClient.connect(remoteHost, remotePort, new DlnaClient.ConnectCallback() {

                    @Override
                    public void onResult(String result) {
                        if (TextUtils.equals(result, "success")) {
                            requestDeviceInfo();
                        } else {
                            handleConnectFailure();
                        }
                    }
                });
            } else {
                httpClient.connect(remoteHost, remotePort, new DlnaClient.ConnectCallback() {

                    @Override
                    public void onResult(String result) {
                        // A late socket result after stop() is ignored, because serviceInfo and
                        // the handler are already null.
                        if (stopped) {
                            return;
                        }
                        if (TextUtils.equals(result, "success")) {
                            String entity = null;
                            String deviceName = "";
                            try {
                                // deviceName starts empty, so this always takes the Bluetooth-name
                                // branch.
                                if (TextUtils.isEmpty(deviceName)) {
                                    deviceName = URLEncoder.encode(DeviceUtil.getBluetoothName());
                                } else {
                                    deviceName = URLEncoder.encode(deviceName);
                                }
                            } catch (Exception e) {
                                LogBridge.logWarning(TAG, e);
                            }
                            try {
                                String did = Session.getInstance().getIMEI();
                                JSONObject body = new JSONObject();
                                body.put("lelinkVer", "HappyCast5,0/500.0");
                                body.put("sdkVer", "3.28.31");
                                body.put("name", deviceName);
                                body.put("cu", Session.getInstance().getUID());
                                body.put("hid", Session.getInstance().getHID());
                                body.put("appID", Session.getInstance().appKey);
                                int[] sizes = ScreenUtil.getRelScreenSize(context);
                                int width = sizes[0];
                                int height = sizes[1];
                                body.put("sWidth", width);
                                body.put("sHeight", height);
                                // The identity fields have their own try, so an exception here
                                // only leaves them out and the rest of the body is still sent.
                                try {
                                    body.put("uuid", did);
                                    body.put("mac", Session.getInstance().getMac());
                                    body.put("appVer", HapplayUtils.getAppVersion(context));
                                    // macAddress is recorded only when the Session MAC lookup
                                    // succeeds.
                                    macAddress = "0x" + Session.getInstance().getMac();
                                } catch (Exception e) {
                                    LogBridge.logWarning(TAG, e);
                                }
                                body.put("OSVer", android.os.Build.VERSION.SDK_INT);
                                body.put("model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
                                body.put("platform", "100");
                                ProtocolRequest requestHandler = new ProtocolRequest();
                                ProtocolRequest rp = requestHandler.initRequestLine().initHeaders().setUserAgent("HappyCast5,0/500.0")
                                        .setContentType("application/json").setSessionId(getReportSessionId()).setUid(Session.getInstance().getUID());
                                rp = rp.setSequence(requestCount + "");
                                // The content length is the length of the JSON string; build(true)
                                // produces the request head, and the JSON body is appended to it.
                                entity = rp.setContentLength(body.toString().length() + "").build(true);
                                entity += body.toString();
                            } catch (Exception e) {
                                LogBridge.logWarning(TAG, e);
                            }
                            // An exception while building the request leaves entity null, so
                            // nothing is sent and no failure is reported.
                            if (!TextUtils.isEmpty(entity)) {
                                LogBridge.logDebug(TAG, "--->" + entity);
                                httpClient.send(resultCallback, entity.getBytes());
                            }
                        } else {
                            handleConnectFailure();
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getProtocolType() {
        return 5;
    }

    /**
     * Clears connected before stop() so that isConnected() already reads false during teardown.
     */
    @Override
    public void reset() {
        connected = false;
        stop();
    }

    @Override
    public void stop() {
        // Synchronized with the keep-alive helpers; the check thread calls this from its own
        // thread, and Java monitors are reentrant.
        synchronized (this) {
            super.stop();
            if (passthroughChannel != null) {
                // The protocol is detached before the channel is stopped and released.
                passthroughChannel.setProtocol(null);
                if (passthroughChannel.playing) {
                    passthroughChannel.stop();
                }
                passthroughChannel.release();
                passthroughChannel = null;
            }
            running = false;
            if (checkThread != null) {
                // The interrupt wakes the check thread from its 3-second sleep so it sees running
                // is false without waiting out the interval.
                checkThread.interrupt();
            }
            if (handler != null) {
                // Drops pending runnables, including the delayed protocol connect and queued
                // success notifications.
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            if (httpClient != null) {
                httpClient.release();
                httpClient = null;
            }
            if (protocolConnector != null) {
                protocolConnector.disconnect();
            }
            // Nulling serviceInfo makes the check loop skip its body, and together with running
            // false the loop ends. Callbacks that still run afterwards rely on stopped to avoid
            // using it.
            serviceInfo = null;
            browserInfo = null;
            connectListener = null;
        }
    }

    /**
     * Removes only MSG_KEEP_ALIVE messages; other posted runnables stay queued.
     */
    void removeKeepAliveMessages() {
        synchronized (this) {
            try {
                if (handler != null) {
                    handler.removeMessages(MSG_KEEP_ALIVE);
                }
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
        }
    }

    void startCheckThread() {
        synchronized (this) {
            try {
                // Starts a thread only while checkThread is null and device checks are not
                // disabled, and running is set before start() so the loop does not exit at once.
                if (checkThread == null && !DeviceModeChecker.isCheckDisabled()) {
                    checkThread = new ServiceCheckThread();
                    running = true;
                    checkThread.start();
                }
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
        }
    }

    /**
     * Bound to the application's main looper, so posted runnables and listener callbacks run on
     * the UI thread; messages get only the default Handler handling.
     */
    class ServiceHandler extends Handler {

        public ServiceHandler(Context context) {
            super(context.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    }

    /**
     * Polls the receiver over TCP every 3 seconds while running and marks it offline after
     * repeated failures.
     */
    private class ServiceCheckThread extends Thread {
        private KeepAliveUtitls keepAlive;

        public ServiceCheckThread() {
            setName("serviceCheckLelink");
            keepAlive = new KeepAliveUtitls();
        }

        @Override
        public void run() {
            super.run();
            // running is set before the thread starts. stop() clears it to end the loop.
            while (running) {
                if (serviceInfo != null) {
                    try {
                        // A true result marks the service connected and resets failCount, so only
                        // consecutive failures count toward going offline.
                        boolean tvState = keepAlive.tcpCheckTvState(serviceInfo.getName(), remoteHost, remotePort);
                        if (tvState) {
                            connected = true;
                            failCount = 0;
                            LogBridge.logInfo(TAG, "state is online");
                        } else {
                            // Repeated failed checks mark the receiver as offline
                            if (failCount > 2) {
                                if (connectListener != null) {
                                    LogBridge.logInfo(TAG, "Lelink state is offline");
                                    serviceInfo.setConnect(false);
                                    final IConnectListener listener = connectListener;
                                    final LelinkServiceInfo info = serviceInfo;
                                    // The disconnect callback is posted to its own main-looper
                                    // handler with the listener and info captured, so stop() below
                                    // does not drop it. stop() also ends this loop.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                listener.onDisconnect(info, 212000, 212001);
                                            } catch (Exception e) {
                                                LogBridge.logWarning(TAG, e);
                                            }
                                        }
                                    });
                                }
                                connected = false;
                                stop();
                            }
                            failCount++;
                        }
                    } catch (Exception e) {
                        LogBridge.logWarning(TAG, e);
                    }
                    try {
                        // The sleep runs only while serviceInfo is non-null; an interrupt from
                        // stop() ends it early and is logged.
                        Thread.sleep(3000L);
                    } catch (InterruptedException e) {
                        LogBridge.logWarning(TAG, e);
                    }
                }
            }
            // Releases the keep-alive helper once the loop has ended.
            keepAlive = null;
        }
    }
}
