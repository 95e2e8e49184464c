/*
 * Casts media to a receiver by sending plist request/response commands and reacting to status
 * plists the receiver pushes back. start() resets per-session state, makes a session id and sends
 * player info through the protocol connector. It then connects the request client and a control
 * channel, picking the mode from the device's "htv" extra, and sends an upgrade request on the
 * channel. When the upgrade reply arrives and the client is connected, MSG_SWITCH_COMPLETE runs
 * onSwitchComplete, which sends the play order or starts mirroring. Pushed status plists and a
 * one-second position poll drive the listener callbacks, all scheduled on one main-looper Handler.
 */
package com.hpplay.sdk.source.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.bean.PlayerInfoBean;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.factory.ChannelInteractiveFactory;
import com.hpplay.sdk.source.protocol.DlnaClient;
import com.hpplay.sdk.source.protocol.ProtocolConnector;
import com.hpplay.sdk.source.protocol.ProtocolRequest;
import com.hpplay.sdk.source.protocol.RequestBuilder;
import com.hpplay.sdk.source.protocol.ResultListener;
import com.hpplay.sdk.source.protocol.ControlChannel;
import com.hpplay.sdk.source.util.DeviceModeChecker;
import com.hpplay.sdk.source.util.IdGenerator;
import com.hpplay.sdk.source.util.LogBridge;

import org.json.JSONObject;

public class LelinkPlayerControl extends Player {
    private static final String LOG_TAG = "NewLelinkPlayerControl";

    /**
     * parseStatus looks for this key as a plain substring of the raw reply before parsing, so any
     * occurrence stops playback even if the plist would not parse.
     */
    private static final String KEY_PHOTO_HIDE = "photohide";
    private static final String KEY_UUID = "uuid";
    // 设备端播放播放停止
    private static final String KEY_STOP_TYPE = "stoptype";
    // 停止类型 1.播放终端结束播放回调
    private static final String KEY_MEDIA_COMPLETION = "media_completion";
    // 停止类型 2
    private static final String STOP_TYPE_PHONE_VIDEO_HIDE = "phonevideohide";
    // 播放状态
    private static final String KEY_STATE = "state";
    /**
     * Values of the "state" key that parseStatus switches on; any other state string is ignored.
     */
    private static final String STATE_PLAYING = "playing";
    private static final String STATE_STOPPED = "stopped";
    private static final String STATE_LOADING = "loading";
    private static final String STATE_PAUSED = "paused";
    private static final String STATE_ERROR = "error";
    // 播放停止原因
    private static final String KEY_REASON = "reason";
    /**
     * A "stopped" state whose "reason" equals this value is reported as completion rather than as
     * a stop.
     */
    private static final String STATE_ENDED = "ended";
    // 协议切换成功的响应
    private static final String HTTP_SWITCHING_PROTOCOLS = "Switching Protocols";
    // 定时查询播放时间
    private static final int POLL_INTERVAL_MS = 1000;
    /**
     * Handler message codes; each schedule method removes its own code before posting, so at most
     * one of each stays pending.
     */
    private static final int MSG_START_PLAY = 150;
    private static final int MSG_PLAY_TIMEOUT = 151;
    private static final int MSG_CONNECT_RETRY = 152;
    private static final int MSG_UPGRADE_CHECK = 153;
    private static final int MSG_SWITCH_COMPLETE = 154;
    /**
     * Re-posted every POLL_INTERVAL_MS while polling; removed when a pushed status already carries
     * position, before pause and seek, and on stop.
     */
    private static final int MSG_POLL_DURATION = 120;
    private static final int MSG_SEEK = 130;
    private static final int MSG_PAUSED = 140;
    private static final String KEY_DURATION = "duration";
    private static final String KEY_POSITION = "position";
    private static final String KEY_READY_TO_PLAY = "readyToPlay";
    /**
     * Carries every command request; resetConnections sets it to null, after which the methods
     * that null-check it return without sending.
     */
    private DlnaClient requestClient = new DlnaClient();
    /**
     * Re-created on each start according to the "htv" extra; it carries the upgrade request, and
     * responseListener receives its replies and later status pushes.
     */
    private ControlChannel controlChannel;
    // 进度条刷新的总长度
    private float duration = 0;
    //进度条当前的位置
    private float position = 0;
    //是否正在播放
    //是否暂停状态
    private boolean paused = false;
    //PinCode
    private String pinCode = "000000";
    //imei
    private String imei = "";
    //lelink 端口号
    private int port;
    //请求seq计数
    private int requestSeq = -1;
    //当前投屏内容
    private int mediaType;
    //连接是否切换成功
    private boolean pendingSwitch = false;
    /**
     * Built on the context's main looper in init(); null before init and after resetConnections.
     */
    private Handler handler;
    /**
     * Holds 1048631 only between a setOption with that key and the next setOption call, so a
     * result of option -1 is turned into onInfo(16, "-1") only for that request.
     */
    private int pendingOption = -1;

    /**
     * Receives the results of the sendRelevantInfo calls made by sendPlayerInfo and setOption.
     */
    IRelevantInfoListener relevantInfoListener = new IRelevantInfoListener() {
        /**
         * The player hears the answers to what it sent, not the receiver's own info.
         */
        @Override
        public void onReverseInfoResult(int option, String result) {
        }

        @Override
        public void onSendRelevantInfoResult(int option, String result) {
            LogBridge.logDebug(LOG_TAG, "option : " + option + " result : " + result);
            // For option 16 the result is JSON with a "rate" field, e.g. {"rate":"1.5"} gives
            // onInfo(16, "1.5"); a missing field or bad JSON is only logged.
            if (16 == option) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject object = new JSONObject(result);
                        String rate = object.getString("rate");
                        if (playerListener != null) {
                            playerListener.onInfo(16, rate);
                        }
                    } catch (Exception e) {
                        LogBridge.logError(LOG_TAG, e.toString());
                    }
                }
            } else if (option == -1 && pendingOption == 1048631) {
                if (playerListener != null) {
                    playerListener.onInfo(16, "-1");
                }
            }
        }
    };

    /**
     * Receives the request client's connect result as a string code.
     */
    DlnaClient.ConnectCallback connectListener = new DlnaClient.ConnectCallback() {
        @Override
        public void onResult(String retCode) {
            LogBridge.logDebug(LOG_TAG, "connect callback " + retCode);
            // Success while pendingSwitch is set means the upgrade reply came first, so the switch
            // completes now; success without it does nothing here, because responseListener
            // completes the switch when the reply arrives.
            if (retCode.equals("success") && pendingSwitch) {
                if (null != handler) {
                    handler.sendEmptyMessage(MSG_SWITCH_COMPLETE);
                }
            } else {
                // "603" and "453" map to their own onError pairs; any other failure code posts
                // MSG_PLAY_TIMEOUT at once, which ends in handleError(0, 210010, 210012).
                if (retCode.equals("603")) {
                    if (null != playerListener) {
                        playerListener.onError(210010, 211026);
                    }
                } else if (retCode.equals("453")) {
                    if (null != playerListener) {
                        playerListener.onError(210010, 211027);
                    }
                } else if (!retCode.equals("success") && handler != null) {
                    handler.sendEmptyMessage(MSG_PLAY_TIMEOUT);
                }
            }
        }
    };
    /**
     * Handles every reply read on the control channel: first the protocol-switch reply to the
     * upgrade request, then status plists pushed by the receiver.
     */
    ResultListener responseListener = new ResultListener() {
        @Override
        public void onResult(String content) {
            //收到101 HTTP/1.1 101 Switching Protocols时
            if (content.contains(HTTP_SWITCHING_PROTOCOLS)) {
                // The play order needs the request client, so if it is not connected yet the
                // switch is deferred to connectListener through pendingSwitch.
                if (requestClient != null && requestClient.isConnected()) {
                    handler.sendEmptyMessage(MSG_SWITCH_COMPLETE);
                } else {
                    pendingSwitch = true;
                }
            } else {
                parseStatus(content);
            }
        }

        // Works in a fixed order: photohide check, plist parse, position, uuid match, stop type,
        // then state. A stop type that is handled returns before the state is read.
        private void parseStatus(String plist) {
            // The lock is the anonymous listener, not the player, so it only keeps parseStatus
            // calls from overlapping each other.
            synchronized (this) {
                LogBridge.logDebug(LOG_TAG, "---------------->" + plist);
                if (plist.contains(KEY_PHOTO_HIDE)) {
                    if (playerListener != null) {
                        playerListener.onStop();
                    }
                    LogBridge.logDebug(LOG_TAG, "on PHOTO_HIDE");
                    onPlaybackStopped();
                    return;
                }
                NSDictionary dict;
                boolean isCurrentCallbackUUID = false;
                try {
                    // A parse failure, or a root that is not a dictionary (the cast throws),
                    // returns without any callback.
                    dict = (NSDictionary) PropertyListParser.parse(plist.getBytes());
                } catch (Exception e) {
                    LogBridge.logWarning(LOG_TAG, e);
                    return;
                }
                if (dict == null) return;
                //解析当前时间
                String durationString = "0";
                String positionString = "0";
                if (dict.containsKey(KEY_DURATION)) {
                    durationString = dict.objectForKey(KEY_DURATION).toString();
                }
                if (dict.containsKey(KEY_POSITION)) {
                    positionString = dict.objectForKey(KEY_POSITION).toString();
                }
                try {
                    // Both values must parse as integers here; one that does not is logged and
                    // skips the update, and the rest of the status is still handled.
                    if (Integer.valueOf(durationString) > 0
                            && Integer.valueOf(positionString) > 0) {
                        // A pushed position makes the pending poll redundant, so it is cancelled;
                        // nothing here re-posts it.
                        if (handler != null && handler.hasMessages(MSG_POLL_DURATION)) {
                            handler.removeMessages(MSG_POLL_DURATION);
                        }
                        duration = Float.valueOf(durationString);
                        position = Float.valueOf(positionString);
                        if (null != playerListener) {
                            LogBridge.logDebug(LOG_TAG, "reverse to uiduration : " + durationString
                                    + "position : " + positionString);
                            // For duration "300" and position "12" this reports
                            // onPositionUpdate(300, 12).
                            playerListener.onPositionUpdate((int) duration, (int) position);
                        }
                    }
                } catch (Exception e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
                // Without a "uuid" key, or when it differs from the session's push URI, the match
                // stays false. Completion and stop callbacks for that status are then suppressed,
                // while the local stop handling below still runs.
                if (dict.containsKey(KEY_UUID)) {
                    String currentPlayUUID = dict.objectForKey(KEY_UUID).toString();
                    isCurrentCallbackUUID = TextUtils.equals(
                            Session.getInstance().getPushUri(),
                            currentPlayUUID);
                    LogBridge.logDebug(LOG_TAG, "uuid---------" + currentPlayUUID + isCurrentCallbackUUID);
                }
                if (dict.containsKey(KEY_STOP_TYPE)) {
                    mediaType = 0;
                    String stoptype = dict.objectForKey(KEY_STOP_TYPE).toString();

                    // Completion only returns when a listener exists and the uuid matches;
                    // otherwise control falls through to the state check.
                    if (TextUtils.equals(stoptype, KEY_MEDIA_COMPLETION)) {
                        if (playerListener != null && isCurrentCallbackUUID) {
                            playerListener.onCompletion();
                            LogBridge.logDebug(LOG_TAG, "on completion");
                            onPlaybackStopped();
                            return;
                        }
                    } else if (TextUtils.equals(stoptype, STOP_TYPE_PHONE_VIDEO_HIDE)) {
                        if (playerListener != null && isCurrentCallbackUUID) {
                            playerListener.onStop();
                        }
                        LogBridge.logDebug(LOG_TAG, "on stop");
                        onPlaybackStopped();
                        return;
                    }
                }

                if (dict.containsKey(KEY_STATE)) {
                    String state = dict.objectForKey(KEY_STATE).toString();
                    switch (state) {
                        // Only a change into playing posts onStart after 500 ms, which also
                        // cancels the play timeout, and restarts the position poll; repeated
                        // playing reports only refresh the flags.
                        case STATE_PLAYING:
                            if (!playing) {
                                schedulePlayStart();
                                scheduleDurationPoll();
                            }
                            paused = false;
                            playing = true;
                            LogBridge.logInfo(LOG_TAG, "--- PLAYING ---");
                            break;
                        case STATE_LOADING:
                            playing = false;
                            if (null != playerListener) {
                                playerListener.onLoading();
                            }
                            LogBridge.logInfo(LOG_TAG, "LOADING");
                            break;
                        // onPause is posted only when the previous state was playing, so repeated
                        // paused reports do not repeat the callback.
                        case STATE_PAUSED:
                            LogBridge.logInfo(LOG_TAG, "PAUSED " + playing);
                            if (playing) {
                                schedulePausedState();
                            }
                            paused = true;
                            playing = false;
                            break;
                        // Both branches run onPlaybackStopped; only the listener call differs,
                        // completion for reason "ended" and stop otherwise.
                        case STATE_STOPPED:
                            mediaType = 0;
                            if (dict.containsKey(KEY_REASON) && TextUtils.equals(dict.objectForKey(KEY_REASON).toString(), STATE_ENDED)) {
                                if (playerListener != null && isCurrentCallbackUUID) {
                                    playerListener.onCompletion();
                                }
                                onPlaybackStopped();
                            } else {
                                if (playerListener != null && isCurrentCallbackUUID) {
                                    playerListener.onStop();
                                }
                                LogBridge.logInfo(LOG_TAG, "state on stop---------");
                                onPlaybackStopped();
                            }
                            break;
                        // An error state ends playback locally without any listener callback.
                        case STATE_ERROR:
                            LogBridge.logDebug(LOG_TAG, "ERROR");
                            onPlaybackStopped();
                            break;
                    }
                }
            }
        }
    };

    /**
     * Handles the reply to a poll request. When not playing it returns before re-posting, which
     * ends the poll loop; otherwise the next poll is posted even when parsing fails.
     */
    private void onDurationResult(String xmlBody) {
        if (!playing) {
            return;
        }
        if (!TextUtils.isEmpty(xmlBody)) {
            try {
                // The reply carries protocol headers, so they are stripped before the plist body
                // is parsed.
                NSDictionary root = (NSDictionary) PropertyListParser.parse(HapplayUtils.removeHeader(xmlBody.getBytes()));
                // readyToPlay 的回报不含播放进度
                if (!root.containsKey(KEY_READY_TO_PLAY)) {
                    String durationString = "0";
                    String positionString = "0";
                    if (root.containsKey(KEY_DURATION)) {
                        durationString = root.objectForKey(KEY_DURATION).toString();
                    }
                    if (root.containsKey(KEY_POSITION)) {
                        positionString = root.objectForKey(KEY_POSITION).toString();
                    }
                    // Values are parsed as floats here, so "245.3" and "10.0" give
                    // onPositionUpdate(245, 10).
                    if (Float.valueOf(durationString) > 0 && Float.valueOf(positionString) > 0) {
                        if (handler != null && handler.hasMessages(MSG_POLL_DURATION)) {
                            handler.removeMessages(MSG_POLL_DURATION);
                        }
                        duration = Float.valueOf(durationString);
                        position = Float.valueOf(positionString);
                        if (null != playerListener) {
                            LogBridge.logInfo(LOG_TAG, "reverse to uiduration : " + durationString
                                    + "position : " + positionString);
                            playerListener.onPositionUpdate((int) duration, (int) position);
                        }
                    }
                }
            } catch (Exception e) {
                LogBridge.logWarning(LOG_TAG, e);
            }
        }
        scheduleDurationPoll();
    }

    /**
     * Must run before start(), which uses handler without a null check. Each message is handled
     * inside a try block, so an exception in one case is logged and the rest of the queue keeps
     * running.
     */
    private void initHandler() {
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    switch (msg.what) {
                        case MSG_SWITCH_COMPLETE:
                            onSwitchComplete();
                            break;
                        case MSG_UPGRADE_CHECK:
                            if (null != controlChannel) {
                                controlChannel.startListen();
                            }
                            break;
                        // Reached from the 3-second timer set in onSwitchComplete, or at once on a
                        // failed connect.
                        case MSG_PLAY_TIMEOUT:
                            handleError(0, 210010, 210012);
                            break;
                        // Posted 500 ms after playback is seen to start; reports the push before
                        // notifying the listener.
                        case MSG_START_PLAY:
                            reportPush(5);
                            if (null != playerListener) {
                                playerListener.onStart();
                            }
                            break;
                        case MSG_PAUSED:
                            if (null != playerListener) {
                                playerListener.onPause();
                            }
                            break;
                        // arg1 holds the target position from seekTo. The poll is re-posted when
                        // any reply arrives, whether the seek succeeded or not.
                        case MSG_SEEK:
                            String content = new RequestBuilder().put("type", "position").
                                    put("uuid", Session
                                            .getInstance().getPushUri()).put("seek-position", msg.arg1).build();

                            String header = buildRequest(new ProtocolRequest().seek(), content.length());

                            String request = header + content;

                            requestClient.send(new ResultListener() {
                                @Override
                                public void onResult(String result) {
                                    // 请求完成之后设置定时查询时间
                                    scheduleDurationPoll();
                                    LogBridge.logDebug(LOG_TAG, "seek callback result-->" + result);
                                    if (result.contains("200")) {
                                    }
                                }
                            }, request.getBytes());
                            break;
                        // Polls playback info with an empty body; a reply ending in "failed" is
                        // dropped, and since onDurationResult is what re-posts the poll, polling
                        // stops there.
                        case MSG_POLL_DURATION:
                            LogBridge.logInfo(LOG_TAG, "-------------> play state " + playing);
                            content = buildRequest(new ProtocolRequest().playbackInfo(), 0);
                            LogBridge.logInfo(LOG_TAG, "----------- handler start get duration  ----------");

                            requestClient.send(new ResultListener() {
                                @Override
                                public void onResult(String result) {
                                    LogBridge.logDebug(LOG_TAG, playing + "  get dration result-->" + result);
                                    if (result.endsWith("failed")) {
                                        return;
                                    }
                                    onDurationResult(result);
                                }
                            }, content.getBytes());

                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        };
    }

    /**
     * Locks on the player. Images never start a poll, and removing the message before posting
     * keeps exactly one poll pending, one second ahead.
     */
    void scheduleDurationPoll() {
        synchronized (this) {
            if (null == handler) return;
            // 图片无需查询播放进度
            if (mediaType == 103) {
                return;
            }
            LogBridge.logDebug(LOG_TAG, "get duration -->" + playing);
            try {
                handler.removeMessages(MSG_POLL_DURATION);
                handler.sendEmptyMessageDelayed(MSG_POLL_DURATION, POLL_INTERVAL_MS);
            } catch (Exception e) {
                LogBridge.logWarning(LOG_TAG, e);
            }
        }
    }

    /**
     * Local teardown after the receiver reports an end: closes the channel, cancels polling and
     * clears position so the next start() does not report a stop. Listener callbacks are left to
     * the callers.
     */
    void onPlaybackStopped() {
        playing = false;
        if (null != controlChannel) {
            controlChannel.close();
        }
        if (handler != null) {
            LogBridge.logDebug(LOG_TAG, "stop get duration -->" + playing);
            handler.removeMessages(MSG_POLL_DURATION);
        }
        stopCurrent();
        position = 0;
    }

    /**
     * Every command header shares this sequence counter and the current sessionId; length is the
     * body's length as a String. For example, the first call gives sequence "0" and a 40-character
     * body gives content length "40".
     */
    public String buildRequest(ProtocolRequest request, int length) {
        int requestSeqin = ++requestSeq;
        request = request.initHeaders().setUserAgent("HappyCast5,0/500.0").setContentType("application/plist+xml").
                setDeviceId("0x" + Session.getInstance().getMac()).setSessionId(sessionId).setUid(Session.getInstance().getUID()).
                setSequence(requestSeqin + "").setContentLength(length + "");
        return request.build(true);
    }

    /**
     * Clears the flag before stopping, so pause(), resume() and stop() no longer treat the session
     * as mirroring.
     */
    public void stopMirroring() {
        mirrorStarted = false;
        if (mirrorManager != null) {
            mirrorManager.stopMirror();
        }
    }

    /**
     * A confirmed start also cancels the pending play timeout, so the error is not raised after
     * playback has begun.
     */
    void schedulePlayStart() {
        if (null == handler) return;
        handler.removeMessages(MSG_START_PLAY);
        handler.removeMessages(MSG_PLAY_TIMEOUT);
        handler.sendEmptyMessageDelayed(MSG_START_PLAY, 500);
    }

    /**
     * Armed in onSwitchComplete before the play order goes out; a 200 reply to that order or a
     * schedulePlayStart call removes it within 3 seconds, or handleError follows.
     */
    void schedulePlayTimeout() {
        if (null == handler) return;
        handler.removeMessages(MSG_PLAY_TIMEOUT);
        handler.sendEmptyMessageDelayed(MSG_PLAY_TIMEOUT, 3000);
    }

    /**
     * Delays onPause by 500 ms; both the paused status and a successful pause reply route through
     * here.
     */
    void schedulePausedState() {
        if (null == handler) return;
        handler.removeMessages(MSG_PAUSED);
        handler.sendEmptyMessageDelayed(MSG_PAUSED, 500);
    }

    /**
     * Reads the control port from the "lelinkport" extra; if it is missing or not a number the
     * failure is logged and port keeps its current value, 0 on a fresh object. The saved push URI
     * is what a later start() reports a stop against.
     */
    @Override
    public void init(Context context, BrowserInfo browserInfo, LelinkServiceInfo
            selectedInfo) {
        super.init(context, browserInfo, selectedInfo);
        try {
            imei = Session.getInstance().getIMEI();
        } catch (Exception e) {
            LogBridge.logWarning(LOG_TAG, e);
        }
        try {
            port = Integer.valueOf(browserInfo.getExtras().get("lelinkport"));

        } catch (Exception e) {
            LogBridge.logWarning(LOG_TAG, e);
        }
        //保存存活投屏设备的信息
        Preference.getInstance().put("key_cur_report_uri",
                Session.getInstance().getPushUri());

        LogBridge.logDebug(LOG_TAG, "===>" + port);
        //init handler
        initHandler();
        mirrorManager = ChannelInteractiveFactory.getChannelInteractive(context);
    }

    /**
     * Registers the shared listener on the connector so results of sendRelevantInfo calls reach
     * relevantInfoListener.
     */
    @Override
    public void setProtocol(ProtocolConnector reverseConnector) {
        super.setProtocol(reverseConnector);
        if (null != reverseConnector) {
            reverseConnector.addRelevantInfoListener(relevantInfoListener);
        }
    }

    /**
     * Nothing is sent for mirroring or an empty URL. Music and video send a start position, with
     * non-positive values sent as 0; every other type is sent as image/url without one. A 200
     * reply cancels the play timeout.
     */
    void sendPlayOrder() {
        if (requestClient == null || mediaType == 2 || TextUtils.isEmpty(playerInfo.getUrl())) {
            return;
        }
        String param;
        String content;
        String request;

        int startTime = 0;
        if (playerInfo.getStartPosition() > 0) {
            startTime = playerInfo.getStartPosition();
        }

        LogBridge.logInfo("uuid", Session.getInstance().getPushUri());
        switch (mediaType) {
            case 101:
            case 102:
                String type = "video";
                if (mediaType == 101) {
                    type = "music";
                }
                param = new RequestBuilder().put("media-type", type).createArray("items", 1).
                        putArrayItem("items", 0, "start-position", startTime).putArrayItem("items", 0, "uuid",
                        Session.getInstance().getPushUri()).putArrayItem("items", 0, "content-location", playerInfo.getUrl()).
                        endArray("items").build();
                content = buildRequest(new ProtocolRequest().play(), param.length());
                request = content + param;
                break;
            default:
                param = new RequestBuilder().put("media-type", "image/url").createArray("items", 1).
                        putArrayItem("items", 0, "uuid", Session.getInstance().getPushUri()).putArrayItem("items", 0, "content-location", playerInfo.getUrl()).
                        endArray("items").build();
                content = buildRequest(new ProtocolRequest().play(), param.length());
                request = content + param;
                break;
        }
        LogBridge.logDebug(LOG_TAG, "content  :  " + new String(param));
        requestClient.send(new ResultListener() {
            @Override
            public void onResult(String result) {
                LogBridge.logDebug(LOG_TAG, "send play order result-->" + result);
                if (result.contains("200") && handler != null) {
                    handler.removeMessages(MSG_PLAY_TIMEOUT);

                }
            }
        }, request.getBytes());
    }

    private void sendPlayerInfo() {
        // The header and the loop mode travel in the bean, so without one no player info is sent.
        PlayerInfoBean infoBean = playerInfo.getPlayInfoBean();
        if (null != infoBean) {
            infoBean.setHeader(playerInfo.getHeader());
            infoBean.setManifestVer(1);
            infoBean.setSessionId(sessionId);
            infoBean.setLoopMode(playerInfo.getLoopMode());
            infoBean.setUri(Session.getInstance().getPushUri());
            if (null != protocol) {
                protocol.sendRelevantInfo(relevantInfoListener, 1, infoBean);
            }
        }
        // The media asset is sent as option 2, separately from the player info, whether or not a
        // bean was present.
        if (playerInfo.getMediaAsset() != null) {
            playerInfo.getMediaAsset().setUri(Session.getInstance().getPushUri());
            if (null != protocol) {
                protocol.sendRelevantInfo(relevantInfoListener, 2, playerInfo.getMediaAsset());
            }
        }
    }

    /**
     * Cancels any poll first. Media types 101 to 103 end active mirroring, arm the timeout and
     * send the play order, and type 2 starts mirroring with pinCode; every other type does
     * nothing.
     */
    private void onSwitchComplete() {
        handler.removeMessages(MSG_POLL_DURATION);
        switch (mediaType) {
            case 101:
            case 102:
            case 103:
                if (mirrorStarted) {
                    stopMirroring();
                }
                schedulePlayTimeout();
                sendPlayOrder();
                break;
            case 2:
                startMirrorWithIntent(pinCode);
                break;
        }
    }

    private void sendUpgradeRequest() {
        ProtocolRequest request = new ProtocolRequest().reverse().initHeaders().setUserAgent("HappyCast5,0/500.0").setDeviceId("0x" + Session.getInstance().getMac());
        byte[] payload = request.setSessionId(sessionId).setPurpose("event").setUpgrade("Upgrade").setContentLength("0").build(true).getBytes();
        // responseListener gets the protocol-switch reply to this request and then the receiver's
        // status pushes on the same channel.
        controlChannel.send(responseListener, payload);
        handler.removeMessages(MSG_UPGRADE_CHECK);
        // This re-posts controlChannel.startListen(); images get a 50 ms delay, other media 600 ms.
        handler.sendEmptyMessageDelayed(MSG_UPGRADE_CHECK, mediaType == 103 ? 50 : 600);
    }

    /**
     * Only sends while playing or paused; the reply is only logged, so a failed change is not
     * reported.
     */
    @Override
    public void addVolume() {
        if (requestClient == null || (!playing && !paused)) {
            return;
        }
        String param = new RequestBuilder().put("type", "volume").
                put("event", "increase").build();

        String header = buildRequest(new ProtocolRequest().volume(), param.length());

        String request = header + param;

        requestClient.send(new ResultListener() {
            @Override
            public void onResult(String result) {
                LogBridge.logDebug(LOG_TAG, "addVolume result-->" + result);
                if (result.contains("200")) {
                }
            }
        }, request.getBytes());
    }

    /**
     * Mirroring is paused through the mirror manager and reported as onInfo(300005, 300006). Media
     * pause cancels polling first; on a 200 reply it clears playing and posts onPause, and any
     * other reply goes to handleError(2, 210020, 210012). paused is left for the receiver's status
     * to set.
     */
    @Override
    public void pause() {
        if (mediaType == 2 && mirrorStarted) {
            mirrorManager.mirrorPause();
            if (playerListener != null) {
                playerListener.onInfo(300005, 300006);
            }
            return;
        }
        if (requestClient == null || paused) {
            return;
        }
        handler.removeMessages(MSG_POLL_DURATION);
        String param = new RequestBuilder().put("uuid", Session
                .getInstance().getPushUri()).build();
        String header = buildRequest(new ProtocolRequest().pause(), param.length());
        String request = header + param;
        requestClient.send(new ResultListener() {
            @Override
            public void onResult(String result) {
                if (result.contains("200")) {
                    playing = false;
                    schedulePausedState();
                } else {
                    handleError(2, 210020, 210012);
                }
                LogBridge.logDebug(LOG_TAG, "pause result-->" + result);
            }
        }, request.getBytes());
    }

    /**
     * Depending on DeviceModeChecker, either sends a stop, whose reply runs resetConnections when
     * released is set, or tears the connections down at once.
     */
    @Override
    public void release() {
        synchronized (this) {
            super.release();
            if (DeviceModeChecker.shouldStopOnRelease()) {
                stop();
            } else {
                resetConnections();
            }
        }

    }

    /**
     * Mirroring restarts the encoder and reports onInfo(300005, 300007). Media resume needs
     * paused; on a 200 reply onStart is posted after 500 ms, and paused is cleared when the
     * receiver next reports playing.
     */
    @Override
    public void resume() {
        if (mediaType == 2 && mirrorStarted) {
            mirrorManager.restartEncoder();
            if (playerListener != null) {
                playerListener.onInfo(300005, 300007);
            }
            return;
        }
        if (requestClient == null || !paused) {
            return;
        }
        String param = new RequestBuilder().put("uuid", Session
                .getInstance().getPushUri()).build();

        String header = buildRequest(new ProtocolRequest().resume(), param.length());

        String request = header + param;

        requestClient.send(new ResultListener() {
            @Override
            public void onResult(String result) {
                if (result.contains("200")) {
                    schedulePlayStart();
                } else {
                    handleError(2, 210040, 210012);
                }
                LogBridge.logDebug(LOG_TAG, "resume result-->" + result);
            }
        }, request.getBytes());
    }

    /**
     * Seeks are debounced by 300 ms: seekTo(1000) followed within that time by seekTo(5000) sends
     * a single seek to 5000. Polling pauses until the seek reply re-posts it.
     */
    @Override
    public void seekTo(int msec) {
        // process seek request
        if (requestClient == null) {
            return;
        }
        handler.removeMessages(MSG_POLL_DURATION);
        handler.removeMessages(MSG_SEEK);
        handler.sendMessageDelayed(Message.obtain(null, MSG_SEEK, msec, 0), 300);
    }

    /**
     * Each recognised key is forwarded as a relevant-info option: 1048629 as 12, 1048675 as 6 and
     * 1048676 as 5 with values[0], and 1048631 as 15 with no value. Other keys are only passed to
     * the superclass.
     */
    @Override
    public void setOption(int key, Object... values) {
        super.setOption(key, values);
        pendingOption = -1;
        if (key == 1048629) {
            if (null != protocol) {
                protocol.sendRelevantInfo(relevantInfoListener, 12, values[0]);
            }
        } else if (key == 1048631) {
            pendingOption = key;
            if (null != protocol) {
                protocol.sendRelevantInfo(relevantInfoListener, 15);
            }
        } else if (key == 1048675) {
            if (null != protocol) {
                protocol.sendRelevantInfo(relevantInfoListener, 6, values[0]);
            }
        } else if (key == 1048676) {
            if (null != protocol) {
                protocol.sendRelevantInfo(relevantInfoListener, 5, values[0]);
            }
        }
    }

    @Override
    public void setPlayerListener(ILelinkPlayerListener listener) {
        playerListener = listener;
    }

    /**
     * Sets an absolute volume through a set-property request; like the relative calls it only
     * sends while playing or paused.
     */
    @Override
    public void setVolume(int volume) {
        if (requestClient == null || (!playing && !paused)) {
            return;
        }
        String param = new RequestBuilder().put("prop-type", "volume")
                .put("value", volume).build();

        String header = buildRequest(new ProtocolRequest().setProperty(), param.length());

        String request = header + param;

        requestClient.send(new ResultListener() {
            @Override
            public void onResult(String result) {
                LogBridge.logDebug(LOG_TAG, "result-->" + result);
                if (result.contains("200")) {
                }
            }
        }, request.getBytes());
    }

    /***
     *
     * step1 产生sessionid
     * step2 连接dlna recever
     * step3 发送播放
     */
    @Override
    public void start() {
        synchronized (this) {
            super.start();
            // 上一次播放尚有进度时先上报
            if (position > 0) {
                // Reports the stop against the push URI saved in init(), not the current one.
                reportStop(Preference.getInstance().get("key_cur_report_uri", ""), mediaType);
            }
            // Clearing all handler messages here drops stale timeouts, polls and callbacks from
            // the previous session before the new one connects.
            pendingSwitch = false;
            sessionId = IdGenerator.generateSessionId();
            mediaType = playerInfo.getType();
            handler.removeCallbacksAndMessages(null);
            playing = false;
            Object pinCodeObj = playerInfo.getOption(65542, null);
            if (pinCodeObj != null) {
                pinCode = pinCodeObj.toString();
            }
            // The previous session's connection and channel are closed before the new ones are
            // made.
            requestClient.disconnect();
            if (null != controlChannel) {
                controlChannel.close();
            }
            if (2 != mediaType) {
                sendPlayerInfo();
                int succCode = -1;
                // "htv" selects the connection mode: "0" connects plainly, "1" and "2" connect
                // with the session id and pin code, and a missing or other value makes no new
                // connection.
                if (!TextUtils.isEmpty(browseDevice.getExtras().get("htv"))) {
                    String htvState = browseDevice.getExtras().get("htv");
                    switch (htvState) {
                        case "0":
                            succCode = 0;
                            break;
                        case "1":
                            succCode = 1;
                            break;
                        case "2":
                            succCode = 2;
                            break;
                    }
                    switch (succCode) {
                        case 0:
                            controlChannel = new ControlChannel(browseDevice.getIp(), port);
                            requestClient.connect(browseDevice.getIp(), port, connectListener);
                            break;
                        case 1:
                        case 2:
                            controlChannel = new ControlChannel(browseDevice.getIp(), port, sessionId, pinCode);
                            requestClient.connect(browseDevice.getIp(), port, sessionId, pinCode, connectListener);
                            break;
                        case -1:
                        default:
                            break;
                    }
                }
                // This is skipped when no channel was created in the switch above.
                if (null != controlChannel) {
                    sendUpgradeRequest();
                }
            } else {
                LogBridge.logInfo(LOG_TAG, "mirror play check");
                // Mirroring needs no control connection, so it goes straight to onSwitchComplete,
                // which starts mirroring.
                onSwitchComplete();

            }
        }
    }

    /**
     * An active mirror session is only stopped, with no request sent. Otherwise the channel closes
     * and polling stops before the request, and the reply clears local state and calls onStop
     * whatever its result.
     */
    @Override
    public void stop() {
        if (mirrorStarted) {
            stopMirroring();
            return;
        }
        LogBridge.logDebug(LOG_TAG, "stop00---" + sessionId);
        if (requestClient != null) {
            try {
                if (null != controlChannel) {
                    controlChannel.close();
                }
                handler.removeMessages(MSG_POLL_DURATION);
                String type = "";
                // Types other than 101, 102 and 103 send an empty media type.
                switch (mediaType) {
                    case 101:
                        type = "music";
                        break;
                    case 102:
                        type = "video";
                        break;
                    case 103:
                        type = "image/url";
                        break;
                    default:
                        break;
                }
                String param = new RequestBuilder().put("media-type", type).
                        put("uuid", Session.getInstance().getPushUri()).build();

                String header = buildRequest(new ProtocolRequest().stop(), param.length());
                String request = header + param;

                requestClient.send(new ResultListener() {
                    @Override
                    public void onResult(String result) {
                        try {
                            stopCurrent();
                            position = 0;
                            LogBridge.logDebug(LOG_TAG, "stop result-->" + result);
                            mediaType = 0;
                            if (playerListener != null) {
                                playerListener.onStop();
                            }
                        } catch (Exception e) {
                            LogBridge.logWarning(LOG_TAG, e);
                        }
                        // When released is set, the connections are closed only after the
                        // reply, so the stop request is not cut off.
                        if (released) {
                            resetConnections();
                        }
                    }
                }, request.getBytes());

            } catch (Exception e) {
                LogBridge.logWarning(LOG_TAG, e);
            }
        }
    }

    /**
     * After this, handler, requestClient and controlChannel are null, so the methods that
     * null-check them return early; init() has to run again before start() can use a handler.
     */
    private void resetConnections() {
        if (null != handler) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (null != requestClient) {
            requestClient.disconnect();
            requestClient = null;
        }
        if (null != controlChannel) {
            controlChannel.close();
            controlChannel = null;
        }

        playing = false;
    }

    /**
     * Same gating and reply handling as addVolume, with a decrease event.
     */
    @Override
    public void subVolume() {
        if (requestClient == null || (!playing && !paused)) {
            return;
        }

        String param = new RequestBuilder().put("type", "volume").
                put("event", "decrease").build();
        String header = buildRequest(new ProtocolRequest().volume(), param.length());
        String request = header + param;
        requestClient.send(new ResultListener() {
            @Override
            public void onResult(String result) {
                LogBridge.logDebug(LOG_TAG, "subVolume result-->" + result);
                if (result.contains("200")) {
                }
            }
        }, request.getBytes());
    }
}
