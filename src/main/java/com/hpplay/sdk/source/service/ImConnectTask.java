/*
 * Connects to a device through the cloud message route stored under browser-info key 4. connect()
 * registers msgListener with the shared PublicCastClient and, after 1.5 s, posts an HTTP Connect
 * request. Device replies arrive later through msgListener, which parses the JSON state and then
 * either builds the player and protocol connector or reports a failure code. A TimeoutHandler on
 * the main looper bounds each wait and turns silence into failure 212014. stop() clears the
 * handler, player and device info, so callbacks that arrive afterwards find null fields and
 * return.
 */
package com.hpplay.sdk.source.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.sdk.source.im.MessageListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.player.IMPlayerController;
import com.hpplay.sdk.source.player.Player;
import com.hpplay.sdk.source.protocol.ProtocolConnector;
import com.hpplay.sdk.source.push.PublicCastClient;
import com.hpplay.sdk.source.util.LogBridge;

import java.util.UUID;

import org.json.JSONObject;

public class ImConnectTask extends LelinkService {
    private static final String LOG_TAG = "IMLinkService";

    /**
     * Browser info under key 4, set in connect(). stop() nulls it, which makes startPlayer and
     * startProtocolRequest return early.
     */
    private BrowserInfo browserInfo;

    private Player player;

    private static final String CONNECT_PATH = "/Connect";

    /**
     * Compared against the "st" field of device messages: 2 builds the player, 1 waits longer, and
     * any other value fails.
     */
    private static final int STATE_IDLE = 0, STATE_CONNECTING = 1, STATE_CONNECTED = 2, STATE_FAILED = 3;
    /**
     * Compared against the "std" field only when "st" is neither 2 nor 1. It picks error code
     * 212014 for 1, 212015 for 3 and 212013 otherwise.
     */
    private static final int MODE_SINGLE = 1, MODE_DOUBLE = 2, MODE_TRIPLE = 3;

    /**
     * Set by startPlayer and cleared by notifyConnectFailed and reset; stop() alone leaves it
     * unchanged.
     */
    private boolean connected = false;

    private static final int MSG_TIMEOUT = 0x1F5;


    private static final int RECONNECT_DELAY_MS = 1500;
    /**
     * Wait armed when the device reports state 1.
     */
    private static final int DISCONNECT_DELAY_MS = 15 * 1000;
    /**
     * Wait armed after the HTTP Connect request returns a body containing "200"; it runs until the
     * first device message arrives.
     */
    private static final int RETRY_DELAY_MS = 5 * 1000;

    /**
     * Runs on the main looper; a MSG_TIMEOUT that no device message removes in time reports
     * failure 212014.
     */
    private class TimeoutHandler extends Handler {
        TimeoutHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (MSG_TIMEOUT == msg.what) {
                notifyConnectFailed(212014);
            }
        }
    }


    private TimeoutHandler timeoutHandler;

    /**
     * Reads per-feature flags from the "fe" string: index 0 stores audio support, index 1 stores
     * picture support, and later characters are ignored. Only '1' counts as supported. For "10",
     * audio is true and picture false; for "1", only the audio key is written and the picture key
     * keeps its earlier value.
     */
    private void applySupportFlags(String sf) {
        if (TextUtils.isEmpty(sf)) {
            return;
        }
        boolean sf_audio = false;
        boolean sf_pic = false;
        char[] cr = sf.toCharArray();
        for (int i = 0; i < cr.length; i++) {
            boolean supported = false;
            if (cr[i] == '1') {
                supported = true;
            }
            if (i == 0) {
                sf_audio = supported;
                Preference.getInstance().put("key_support_audio", sf_audio);
            } else if (i == 1) {
                sf_pic = supported;
                Preference.getInstance().put("key_support_pic", sf_pic);
                break;
            }
        }
    }

    /**
     * 连接失败，通知回调
     *
     * @param bizErrorType 错误类型
     */
    private void notifyConnectFailed(int bizErrorType) {
        // Called from the timeout handler, from msgListener and from the Connect request's
        // callback. It neither stops the task nor cancels pending timeouts itself.
        connected = false;
        LogBridge.logInfo(LOG_TAG, "sendSingleMsg failed type:" + bizErrorType);

        reportFailure();
        if (connectCallback != null) {
            connectCallback.onConnectFailed(bizErrorType);
        }
    }


    /**
     * Handles each device message in order: clear pending timeouts, parse JSON, store feature
     * flags, then act on "st". Invalid JSON fails with 212011 before any flag is stored.
     */
    private MessageListener msgListener = new MessageListener() {
        @Override
        public void onMsg(long time, String msg) {
            super.onMsg(time, msg);
            LogBridge.logDebug(LOG_TAG, "msg call play state" + msg);
            if (timeoutHandler != null) {
                // 再有消息，就重新计数
                timeoutHandler.removeCallbacksAndMessages(null);
            }

            JSONObject jo = null;
            try {
                jo = new JSONObject(msg);
            } catch (Exception e) {
                LogBridge.logWarning(LOG_TAG, e);
                notifyConnectFailed(212011);
                return;
            }

            try {
                String sf = jo.getString("fe");
                applySupportFlags(sf);
            } catch (Exception e) {
                // A missing or non-string "fe" writes false to both feature keys instead of
                // leaving earlier values; only a failure while writing them ends the connection.
                try {
                    Preference.getInstance().put("key_support_audio", false);
                    Preference.getInstance().put("key_support_pic", false);
                    LogBridge.logWarning(LOG_TAG, e);
                } catch (Exception e1) {
                    LogBridge.logWarning(LOG_TAG, e1);
                    notifyConnectFailed(212011);
                    return;
                }
            }

            try {
                // optInt returns 0 for absent or non-numeric fields, so a message without "st"
                // falls into the failure branch with error 212013.
                int st = jo.optInt("st");
                int errCode = jo.optInt("std");
                if (st == STATE_CONNECTED) { // 连接成功

                    if (timeoutHandler != null) {
                        timeoutHandler.removeMessages(MSG_TIMEOUT);
                    }

                    // The player must exist before startProtocolRequest hands it the connector.
                    startPlayer();
                    startProtocolRequest();
                    return;
                }

                if (st == STATE_CONNECTING) {
                    if (connectListener != null) {
                        connectListener.onDisconnect(serviceInfo, 212010, 212012);
                    }

                    // The listener gets onDisconnect with 212010/212012 and a 15 s timeout is
                    // armed; any later message cancels that timeout.
                    if (timeoutHandler != null)
                        timeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, DISCONNECT_DELAY_MS);
                    return;
                } else {
                    if (timeoutHandler != null) {
                        timeoutHandler.removeMessages(MSG_TIMEOUT);
                    }

                    if (errCode == MODE_SINGLE) {
                        notifyConnectFailed(212014);
                    } else if (errCode == MODE_TRIPLE) {
                        notifyConnectFailed(212015);
                    } else {
                        notifyConnectFailed(212013);
                    }
                }

            } catch (Exception e) {
                LogBridge.logWarning(LOG_TAG, e);
                notifyConnectFailed(212011);
            }

        }
    };

    /**
     * Builds a ProtocolConnector tagged with the report session id and the "u" extra info, then
     * attaches it to the player. It runs after every state-2 message, so a repeated one replaces
     * the connector even though startPlayer returns early.
     */
    private void startProtocolRequest() {
        if (browserInfo == null || stopped) {
            return;
        }
        protocolConnector = new ProtocolConnector();
        protocolConnector.setContext(context);
        protocolConnector.setRelevantInfoListener(relevantInfoListener);
        protocolConnector.setSessionInfo(getReportSessionId(), browserInfo.getExtraInfo().get("u"));
        player.setProtocol(protocolConnector);
    }

    /**
     * 延迟向IM设备发起Connect请求，连接结果通过msgListener回调
     */
    @Override
    public void connect() {
        super.connect();
        LogBridge.logDebug(LOG_TAG, "start connect IM");
        // A fresh handler for each connect call; stop() nulls it, and the HTTP callback checks for
        // that to ignore late replies.
        timeoutHandler = new TimeoutHandler(context.getMainLooper());
        browserInfo = serviceInfo.getBrowserInfos().get(4);
        // Without an extra-info map or uid there is nothing to send, and connect returns without
        // any failure callback.
        if (browserInfo == null || browserInfo.getExtraInfo() == null || TextUtils.isEmpty(browserInfo.getUid())) {
            return;
        }
        // Registered before the delayed request goes out, so a reply to it already has a handler.
        PublicCastClient.getInstance().setMessageListener(msgListener);
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each attempt uses a new random session id for the Connect request.
                String sessionId = UUID.randomUUID().toString();
                PublicCastClient.getInstance().connect(CloudAPI.sGLSBRoot + CONNECT_PATH, DeviceUtil.getBluetoothName(), null, browserInfo.getUid(), sessionId, new AsyncHttpRequestListener() {
                    @Override
                    public void onRequestResult(AsyncHttpParameter ap) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("start connect im IP ");
                        sb.append(ap.out.result);
                        LogBridge.logDebug(LOG_TAG, sb.toString());
                        if (timeoutHandler == null)
                            return;
                        final String ret = ap.out.result;
                        // Any body that is empty or lacks "200" anywhere in its text counts as a
                        // failed request.
                        if (TextUtils.isEmpty(ret) || !ret.contains("200")) {
                            notifyConnectFailed(212011);
                        } else {
                            timeoutHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, RETRY_DELAY_MS);
                        }
                    }
                });
            }
        }, RECONNECT_DELAY_MS);

    }


    private void startPlayer() {
        LogBridge.logInfo(LOG_TAG, "sendSingleMsg success");
        // Repeated state-2 messages keep the existing player instead of creating another.
        if (connected && player != null) { // 表明该连接已经建立起来了
            return;
        }
        if (browserInfo == null || stopped) {
            return;
        }
        connected = true;

        player = new IMPlayerController();
        player.setConnectSessionId(getReportSessionId());
        player.init(context, browserInfo, serviceInfo); // IM模式下默认是IMPlayerController

        // 4 is the same route key used for browserInfo and returned by getProtocolType.
        onConnectSuccess(4);
    }

    @Override
    public LelinkServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    @Override
    public void setConnectFailedListener(ConnectFailedListener listener) {
        this.connectCallback = listener;
    }

    @Override
    public Player getPlayer() {
        return player;
    }


    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public int getProtocolType() {
        return 4;
    }

    private ConnectFailedListener connectCallback;

    @Override
    public void reset() {
        // stop() does not touch connected, so reset clears it first.
        connected = false;
        stop();
    }

    @Override
    public void stop() {
        synchronized (this) {
            super.stop();
            browserInfo = null;
            serviceInfo = null;
            // Removing all callbacks also cancels the delayed Connect runnable if it has not run
            // yet.
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacksAndMessages(null);
                timeoutHandler = null;
            }
            connectListener = null;
            if (player != null) {
                player.release();
                player = null;
            }
        }
    }
}
