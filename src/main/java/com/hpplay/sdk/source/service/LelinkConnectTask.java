/*
 * Connects to a device over the direct local route stored under browser-info key 1 and keeps
 * checking that it stays reachable. connect() reads the ip, channel and airplay port, opens a
 * DlnaClient connection and sends a connect packet. connectCallback then handles the reply on the
 * main looper by creating a PlayerControl and starting liveness checks. Channels containing "5.0"
 * or "3." are watched by KeepAliveThread with TCP probes, and any other channel by
 * HeartbeatHandler sending feedback packets. Both paths share failCount and end in stop(), which
 * releases the player and the DlnaClient and clears serviceInfo, browserInfo and connectListener.
 */
package com.hpplay.sdk.source.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.KeepAliveUtitls;
import com.hpplay.sdk.source.player.Player;
import com.hpplay.sdk.source.player.PlayerControl;
import com.hpplay.sdk.source.protocol.DlnaClient;
import com.hpplay.sdk.source.protocol.PacketBuilder;
import com.hpplay.sdk.source.protocol.ResultListener;
import com.hpplay.sdk.source.util.LogBridge;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

public class LelinkConnectTask extends LelinkService {
    private static final String LOG_TAG = "LelinkServiceConnect";
    /**
     * Loop flag for KeepAliveThread. The thread sets it true only if serviceInfo exists when it
     * starts, and stop() clears it.
     */
    private boolean running;
    private DlnaClient requestSender = new DlnaClient();
    private BrowserInfo browserInfo;
    private Player player;
    /**
     * Parsed from the "airplay" extra info; it stays 0 if that value is missing or non-numeric,
     * which connect() treats as failure.
     */
    private int airplayPort = 0;
    private boolean connected;
    /**
     * The only message code heartbeatHandler uses; each delivery sends one feedback packet.
     */
    private static final int HEARTBEAT_MSG = 10;
    private String channel;
    private String ip;
    private KeepAliveThread keepAliveThread;
    private HeartbeatHandler heartbeatHandler;
    private ConnectFailedListener failureCallback;

    /**
     * Must run after connect() has created heartbeatHandler. The thread is created at most once
     * per task, while the heartbeat path queues its first send after 1 s. For channel "5.0.1" the
     * thread is used; for an empty channel, the heartbeat.
     */
    private void startKeepAlive() {
        if (!TextUtils.isEmpty(channel) && (channel.contains("5.0") || channel.contains("3."))) {
            if (keepAliveThread == null) {
                keepAliveThread = new KeepAliveThread();
                keepAliveThread.start();
            }
        } else {
            heartbeatHandler.sendEmptyMessageDelayed(HEARTBEAT_MSG, 1000);
        }
    }

    /**
     * Handles the reply to the connect packet. The work is posted to heartbeatHandler so the
     * player is built on the main looper; if the handler is already null, the resulting exception
     * is caught and logged.
     */
    private ResultListener connectCallback = new ResultListener() {
        @Override
        public void onResult(final String result) {
            if (stopped) {
                return;
            }
            try {
                heartbeatHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If stop() has cleared connectListener, the reply is dropped with neither
                        // success nor failure.
                        if (connectListener != null) {
                            // Accepts the exact text "success" or any non-empty reply containing
                            // "200"; a null or other reply fails.
                            if (!TextUtils.equals(result, "success") && (TextUtils.isEmpty(result) || !(result.contains("200")))) {
                                handleConnectFailure();
                            } else {
                                connected = true;
                                player = new PlayerControl();
                                StringBuilder sb = new StringBuilder();
                                sb.append("LelinkSessionid:");
                                sb.append(getReportSessionId());
                                LogBridge.logDebug(LOG_TAG, sb.toString());
                                player.setConnectSessionId(getReportSessionId());
                                player.init(context, browserInfo, serviceInfo);
                                onConnectSuccess(1);
                                LogBridge.logInfo(LOG_TAG, "connect result over " + " success");
                                // Liveness checks start only after onConnectSuccess(1).
                                startKeepAlive();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                LogBridge.logWarning(LOG_TAG, e);
            }
        }
    };

    /**
     * Reports the failure, then chooses who hears of it. If the service has no browser info under
     * keys 3 or 4, it is marked disconnected and connectListener gets onDisconnect with
     * 212010/212011. Otherwise only failureCallback gets 212011, and the service's connect flag is
     * left alone.
     */
    private void handleConnectFailure() {
        reportFailure();
        BrowserInfo bi3 = serviceInfo.getBrowserInfos().get(3);
        BrowserInfo bi4 = serviceInfo.getBrowserInfos().get(4);
        if (bi4 == null && bi3 == null) {
            serviceInfo.setConnect(false);
            if (connectListener != null) {
                connectListener.onDisconnect(serviceInfo, 212010,
                        212011);
            }
        } else {
            if (failureCallback != null) {
                failureCallback.onConnectFailed(212011);
            }
        }
        connected = false;
    }

    @Override
    public LelinkServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    @Override
    public void setConnectFailedListener(ConnectFailedListener listener) {
        this.failureCallback = listener;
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
    public void connect() {
        super.connect();
        // Key 1 is the route this task serves, matching onConnectSuccess(1) and getProtocolType. A
        // missing entry returns without any callback.
        this.browserInfo = serviceInfo.getBrowserInfos().get(1);
        if (this.browserInfo == null) {
            return;
        }
        channel = browserInfo.getExtraInfo().get("channel");
        ip = browserInfo.getIp();
        try {
            airplayPort = Integer.valueOf(browserInfo.getExtraInfo().get("airplay"));
        } catch (Exception e) {
            LogBridge.logWarning(LOG_TAG, e);
        }
        // Created before the port check because the success path later posts to it; it is kept
        // across repeated connect() calls.
        if (heartbeatHandler == null) {
            heartbeatHandler = new HeartbeatHandler(context, this);
        }
        // The port must be positive. For example, an "airplay" value of "-1" or "abc" leaves a
        // value below 1 and fails at once.
        if (airplayPort == 0 || airplayPort < 1) {
            LogBridge.logInfo(LOG_TAG, "connect airplay port is unuse");
            handleConnectFailure();
            return;
        }
        requestSender.connect(ip, airplayPort, new DlnaClient.ConnectCallback() {
            @Override
            public void onResult(String result) {
                if (stopped) {
                    return;
                }
                // Only the exact text "success" means the socket connected; the connect packet is
                // sent only then.
                if (!TextUtils.equals(result, "success")) {
                    handleConnectFailure();
                } else {
                    String imei = "";
                    String deviceName = "";
                    // If reading the IMEI or encoding the name throws, the packet is still built
                    // with whichever of the two is still empty.
                    try {
                        imei = Session.getInstance().getIMEI();
                        deviceName = URLEncoder.encode(DeviceUtil.getBluetoothName());
                    } catch (Exception e) {
                        LogBridge.logWarning(LOG_TAG, e);
                    }
                    byte[] body = new PacketBuilder().connectRequest().addCommonHeaders().setDeviceId(Session.getInstance().getHID()).setStateFlag("0")
                            .deviceName(deviceName).appKey(Session.getInstance().appKey).setFeatureFlag("1").setSdkVersion("3.28.31").imei(imei)
                            .uid(Session.getInstance().getUID()).setDeviceModel("HappyCast3,1").sessionId(getReportSessionId()).buildBytes(true);
                    StringBuilder sb = new StringBuilder();
                    sb.append("--->");
                    sb.append(body);
                    LogBridge.logDebug(LOG_TAG, sb.toString());
                    // The reply goes to connectCallback, which decides success.
                    requestSender.send(connectCallback, new byte[][]{body});
                }
            }
        });
    }

    @Override
    public int getProtocolType() {
        return 1;
    }

    @Override
    public void reset() {
        connected = false;
        stop();
    }

    @Override
    public void stop() {
        synchronized (this) {
            super.stop();
            LogBridge.logDebug(LOG_TAG, "stopTask service");

            running = false;
            // Interrupting wakes the thread from its sleep so it sees running as false and exits.
            if (keepAliveThread != null) {
                keepAliveThread.interrupt();
            }
            if (heartbeatHandler != null) {
                // Clears queued heartbeats; the callback of a send already in flight still checks
                // stopped.
                heartbeatHandler.removeCallbacksAndMessages(null);
                heartbeatHandler = null;
            }
            if (player != null) {
                player.release();
                player = null;
            }
            serviceInfo = null;
            browserInfo = null;
            connectListener = null;
            // HeartbeatHandler checks requestSender for null, so no more feedback is sent after
            // this.
            if (requestSender != null) {
                requestSender.release();
                requestSender = null;
            }
        }
    }

    /**
     * Probes the device over TCP until running is cleared, sleeping retryIntervalMs between
     * probes. More than 15 failed probes without a success in between report onDisconnect with
     * 212000/212001 and stop the task.
     */
    private class KeepAliveThread extends Thread {
        private KeepAliveUtitls keepAlive;

        public KeepAliveThread() {
            this.setName("serviceCheckLelink");
            this.keepAlive = new KeepAliveUtitls();
        }

        @Override
        public void run() {
            super.run();
            // Takes the task's lock, the same one stop() holds, so running cannot be set after
            // stop() has cleared serviceInfo.
            synchronized (LelinkConnectTask.this) {
                if (serviceInfo != null) {
                    running = true;
                }
            }
            while (running) {
                if (serviceInfo != null) {
                    try {
                        if (keepAlive.tcpCheckTvState(serviceInfo.getName(), ip, airplayPort)) {
                            // Online: the wait grows by one second per probe up to 26 s, then
                            // restarts. With checkIntervalSec at 25, the thread sleeps 25 s and
                            // the next value is 26; it then sleeps 26 s, and the value drops to 10
                            // and is raised to 11.
                            retryIntervalMs = checkIntervalSec * 1000;
                            if (checkIntervalSec > 25) {
                                checkIntervalSec = 10;
                            }
                            checkIntervalSec++;
                            connected = true;
                            failCount = 0;
                            LogBridge.logInfo(LOG_TAG, "state is online");
                        } else {
                            // Offline: the thread probes every 5 s, and the growing interval
                            // starts again from 5 once the device answers.
                            checkIntervalSec = 5;
                            retryIntervalMs = checkIntervalSec * 1000;
                            failCount++;
                            // The 16th failed probe in a row, about 80 s at 5 s each, ends the
                            // task; any success in between resets the count.
                            if (failCount > 15) {
                                if (connectListener != null) {
                                    LogBridge.logInfo(LOG_TAG, "Lelink state is offline");
                                    serviceInfo.setConnect(false);
                                    connectListener.onDisconnect(serviceInfo, 212000,
                                            212001);
                                }
                                connected = false;
                                // stop() clears running and interrupts this same thread, so the
                                // following sleep returns at once and the loop ends.
                                stop();
                            }
                        }
                    } catch (Exception e) {
                        LogBridge.logWarning(LOG_TAG, e);
                    }
                    try {
                        Thread.sleep(retryIntervalMs);
                    } catch (InterruptedException e) {
                        LogBridge.logWarning(LOG_TAG, e);
                    }
                }
            }
            keepAlive = null;
        }
    }

    /**
     * Runs on the main looper and reaches the task through a weak reference. Each HEARTBEAT_MSG
     * sends one feedback packet, and the reply schedules the next.
     */
    class HeartbeatHandler extends Handler {
        private WeakReference<LelinkConnectTask> outerRef;

        public HeartbeatHandler(Context context, LelinkConnectTask outer) {
            super(context.getMainLooper());
            outerRef = new WeakReference<LelinkConnectTask>(outer);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LelinkConnectTask outer = outerRef.get();
            if (outer != null) {
                if (outer.requestSender != null) {
                    // The device id is the MAC prefixed with "0x", not the HID used in the connect
                    // packet.
                    PacketBuilder builder = new PacketBuilder().feedbackRequest().addCommonHeaders().setDeviceModel("HappyCast3,1");
                    StringBuilder sb = new StringBuilder();
                    sb.append("0x");
                    sb.append(Session.getInstance().getMac());
                    byte[] body = builder.setDeviceId(sb.toString()).sessionId(
                            getReportSessionId()).setStateFlag("0").buildBytes(true);
                    outer.requestSender.send(new ResultListener() {
                        @Override
                        public void onResult(String result) {
                            try {
                                if (stopped) {
                                    return;
                                }
                                StringBuilder sb = new StringBuilder();
                                sb.append("feedback call back :");
                                sb.append(result);
                                LogBridge.logInfo(LOG_TAG, sb.toString());
                                // A reply containing "200" resets failCount and queues the next
                                // heartbeat in 10 s, first removing any already queued one so only
                                // one stays pending.
                                if (result.contains("200")) {
                                    failCount = 0;
                                    if (heartbeatHandler != null) {
                                        heartbeatHandler.removeMessages(HEARTBEAT_MSG);
                                        heartbeatHandler.sendEmptyMessageDelayed(HEARTBEAT_MSG, 10 * 1000);
                                    }
                                } else {
                                    // failCount is shared with the keep-alive thread and is reset
                                    // on success above. More than five consecutive failed
                                    // heartbeats disconnect it, and earlier failures retry after
                                    // 5 s.
                                    failCount++;
                                    connected = false;
                                    if (failCount > 5 && serviceInfo != null) {
                                        serviceInfo.setConnect(false);
                                        connectListener.onDisconnect(serviceInfo, 212000,
                                                212001);
                                        if (heartbeatHandler != null) {
                                            heartbeatHandler.removeMessages(HEARTBEAT_MSG);
                                        }
                                        stop();
                                    } else if (heartbeatHandler != null) {
                                        heartbeatHandler.sendEmptyMessageDelayed(HEARTBEAT_MSG,
                                                5 * 1000);
                                    }
                                }
                            } catch (Exception e) {
                                LogBridge.logWarning(LOG_TAG, e);
                            }
                        }
                    }, new byte[][]{body});
                }
            }
        }
    }

}
