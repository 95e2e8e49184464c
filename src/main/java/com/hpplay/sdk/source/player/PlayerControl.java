/*
 * Drives one cast session to a receiver over a control connection, sending play, picture, mirror,
 * seek, pause, resume, stop and volume requests and turning the replies into listener callbacks.
 * start() connects and then sends a reverse-upgrade request on a second channel. Only a reply
 * containing "Switching Protocols" makes the main-looper handler begin the media, picture or
 * mirror path chosen by the play type. Events pushed back over that channel are parsed as property
 * lists to update position and state, while a one-second poll asks for playback info during
 * playback. Delayed handler messages debounce start, pause and seek, and raise an error when no
 * reply arrives in three seconds; init() must run before start().
 */
package com.hpplay.sdk.source.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.hpplay.common.utils.ScreenUtil;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.bean.PhotoControInfo;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.factory.ChannelInteractiveFactory;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.common.utils.PictureUtil;
import com.hpplay.sdk.source.protocol.ControlChannel;
import com.hpplay.sdk.source.protocol.DataResultListener;
import com.hpplay.sdk.source.protocol.DlnaClient;
import com.hpplay.sdk.source.protocol.PacketBuilder;
import com.hpplay.sdk.source.protocol.RequestBuilder;
import com.hpplay.sdk.source.protocol.ResultListener;
import com.hpplay.sdk.source.util.DeviceModeChecker;
import com.hpplay.sdk.source.util.IdGenerator;
import com.hpplay.sdk.source.util.LogBridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Holds one session per start() call. The session id, play type and auth key are replaced on each
 * start and read by every request builder. The handler exists only from init() until
 * releaseResources(), and every scheduling helper skips its work when it is null.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PlayerControl extends Player {
    /**
     * What-codes for the handler built in initHandler; each schedule helper removes its own
     * pending code before posting, so at most one of each kind waits in the queue.
     */
    private static final int MSG_DURATION = 120;
    private static final int MSG_SEEK = 130;
    private static final int MSG_PAUSE = 140;
    private static final int MSG_START = 150;
    private static final int MSG_CONNECT_TIMEOUT = 151;
    private static final int MSG_RESERVED = 152;
    private static final int MSG_HEARTBEAT = 153;
    private static final int MSG_PROTOCOL_SWITCH = 154;
    /**
     * Source picture files larger than this (8 MiB on disk) are scaled down before sending, but
     * only when the receiver is a dongle.
     */
    private static final int MAX_SOURCE_BYTES = 8 * 1024 * 1024;
    /**
     * Base delay in milliseconds: the playback-info poll waits one unit and the connection timeout
     * waits three.
     */
    private static final int DEFAULT_TIMEOUT = 1000;
    private static final String LOG_TAG = "LelinkPlayerControl";
    /**
     * Sent as the session id of every absolute-volume request in place of the current session id.
     */
    private static final String FIXED_UUID = "1bd6ceeb-fffd-456c-a09c-996053a7a08c";
    /**
     * Carries play, picture, photo-control, seek, pause, resume, stop and playback-info requests.
     * releaseResources() sets it to null, which makes the public controls return early.
     */
    private DlnaClient controlSender = new DlnaClient();
    /**
     * Opened only for a screenshot and disconnected as soon as its data callback fires.
     */
    private DlnaClient screenShotSender = new DlnaClient();
    /**
     * Used for volume requests instead of controlSender once init() connects it to the
     * "lelinkport" extra. It is set to null when the first digit in the channel extra is not below
     * '6' or when that connect fails.
     */
    private DlnaClient secondarySender = new DlnaClient();

    /**
     * Last values sent to the listener. resetPlayback() zeroes the position, and start() reports
     * the previous push as stopped only when it is still above zero.
     */
    private int duration = 0;
    private int position = 0;
    private String imei = "";
    /**
     * Parsed from the "airplay" extra in init(); both the control connection and the reverse
     * channel use this port.
     */
    private int airplayPort;
    /**
     * Second connection that carries the reverse-upgrade request and the events the receiver
     * pushes back, which heartbeatCallback parses.
     */
    private ControlChannel lelinkConnection;
    private String host;
    private Handler handler;
    /**
     * Raw key from option 65542, set in start(). sendPlayRequest replaces it with its encrypted
     * form, and sendPicture replaces it with an authorization built from the realm and nonce of
     * the last 401 reply.
     */
    private String authKey = null;
    /**
     * Filled from the last line of a 401 reply. Method and uri record which request was refused:
     * "POST" and "/play" for media, "PUT" and "/photo" for pictures.
     */
    private String authRealm;
    private String authNonce;
    private String authMethod;
    private String authUri;
    private String channel;
    /**
     * Taken from playerInfo in start(). 101 and 102 send a play request (101 with the audio user
     * agent), 103 sends pictures and 2 mirrors the screen.
     */
    private int playType;
    /**
     * User agent for pause, resume and photo-control requests; init() switches it when the channel
     * extra names one of two listed versions.
     */
    private String userAgent = "MediaControl/1.0";
    /**
     * Created lazily by ensureExecutor() and shut down by stop(); it runs PictureTask instances.
     */
    private ThreadPoolExecutor executor;
    //  缓存最多两个图片的请求，
    // 等待的线程池
    private BlockingQueue taskQueue = new LinkedBlockingDeque<Runnable>();
    /**
     * Set when the channel extra contains "dongle". Mirroring then needs the control connection
     * first, and large source pictures are scaled down.
     */
    private boolean isDongle;
    // 用于判断是否退出，停止任务队列的任务
    private boolean stopped = false;
    /**
     * Shared by all three volume methods; it only logs the reply.
     */
    private ResultListener volumeCallback;

    public PlayerControl() {
        volumeCallback = new ResultListener() {
            @Override
            public void onResult(String result) {
                LogBridge.logDebug(LOG_TAG, "volume control result-->" + result);
            }
        };
    }

    /**
     * Handles the plain-text reply to a playback-info poll and then schedules the next poll, which
     * forms a one-second loop with MSG_DURATION. The early return when not playing skips the
     * reschedule, so the loop ends there.
     */
    private void updatePosition(String result) {
        if (!playing) {
            return;
        }
        // A reply without both labels still reaches the reschedule below, so polling continues
        // while playing.
        if (result.contains("duration:") && result.contains("position:")) {
            try {
                // The position is the text after the last colon; for "duration: 120.5\nposition:
                // 30.2" it parses 30.2 and truncates it to 30. A parse failure zeroes only this
                // value.
                position = (int) Float.parseFloat(result.substring(result.lastIndexOf(":") + 1).trim());
            } catch (Exception e) {
                LogBridge.logWarning(LOG_TAG, e);
                position = 0;
            }

            try {
                // Cutting the text before "position" leaves "duration: 120.5\n", whose text after
                // the last colon gives 120. A failure zeroes only the duration.
                String substring = result.substring(0, result.lastIndexOf("position"));
                duration = (int) Float.parseFloat(substring.substring(substring.lastIndexOf(":") + 1).trim());
            } catch (Exception e) {
                LogBridge.logWarning(LOG_TAG, e);
                duration = 0;
            }
            if (playerListener != null) {
                LogBridge.logDebug(LOG_TAG, "post to ui");
                playerListener.onPositionUpdate(duration, position);
            }
        }
        scheduleDurationQuery();
    }


    /**
     * Receives the upgrade reply and every pushed event from the reverse channel opened by
     * sendHeartbeat(). The upgrade reply starts playback through the handler, and all other text
     * goes to parseResult.
     */
    ResultListener heartbeatCallback = new ResultListener() {

        private static final String PAUSED = "paused";
        private static final String STOPPED = "stopped";
        private static final String PLAYING = "playing";
        private static final String ENDED = "ended";
        private static final String LOADING = "loading";
        private static final String ERROR = "error";
        private static final String KEY_STATE = "state";
        private static final String KEY_MEDIA_COMPLETION = "media_completion";
        private static final String KEY_PHOTO_HIDE = "photohide";
        private static final String KEY_PHONE_VIDEO_HIDE = "phonevideohide";
        private static final String KEY_STOP_TYPE = "stoptype";
        private static final String SWITCHING_PROTOCOLS = "Switching Protocols";
        private static final String KEY_POSITION = "Position";
        private static final String KEY_DURATION = "Duration";

        @Override
        public void onResult(String result) {
            // Playback starts through the handler, so startPlaybackByType runs on the main looper
            // and not on the connection's callback thread.
            if (result.contains(SWITCHING_PROTOCOLS)) {
                if (handler != null) {
                    handler.sendEmptyMessage(MSG_PROTOCOL_SWITCH);
                }
            } else {
                parseResult(result);
            }
        }

        private void parseResult(String result) {
            // Locks this listener object, not PlayerControl, so it orders parse calls only among
            // themselves.
            synchronized (this) {
                // A photo-hide event ends the session without plist parsing: it sends the stop
                // notice, closes the reverse and control connections and resets the position.
                if (result.contains(KEY_PHOTO_HIDE)) {
                    if (playerListener != null) {
                        playerListener.onStop();
                    }
                    LogBridge.logDebug(LOG_TAG, "on PHOTO_HIDE");
                    playing = false;
                    if (lelinkConnection != null) {
                        lelinkConnection.close();
                    }
                    if (controlSender != null) {
                        controlSender.disconnect();
                    }
                    resetPlayback();
                    return;
                }
                NSDictionary rootDict = null;
                try {
                    // Text that does not parse as a plist dictionary is logged and dropped.
                    rootDict = (NSDictionary) PropertyListParser.parse(result.getBytes());
                } catch (Exception e) {
                    LogBridge.logWarning(LOG_TAG, e);
                    return;

                }
                if (rootDict != null) {
                    // A missing key stays "0", which fails the positive check below, so no
                    // position report is made.
                    String uiDuration = "0";
                    String uiPosition = "0";
                    if (rootDict.containsKey(KEY_DURATION)) {
                        uiDuration = rootDict.objectForKey(KEY_DURATION).toString();
                    }
                    if (rootDict.containsKey(KEY_POSITION)) {
                        uiPosition = rootDict.objectForKey(KEY_POSITION).toString();
                    }
                    try {
                        // Integer.valueOf rejects decimal text such as "12.5"; the catch logs such
                        // values and nothing is reported. When both values are positive, the
                        // pending poll is cancelled, because this event already carries the
                        // numbers.
                        if (Integer.valueOf(uiDuration) > 0 && Integer.valueOf(uiPosition) > 0) {
                            if (handler != null && handler.hasMessages(MSG_DURATION)) {
                                handler.removeMessages(MSG_DURATION);
                            }
                            duration = Integer.valueOf(uiDuration);
                            position = Integer.valueOf(uiPosition);
                            if (playerListener != null) {
                                LogBridge.logDebug(LOG_TAG, "reverse to uiduration : " + uiDuration + "position : " + uiPosition);
                                playerListener.onPositionUpdate(duration, position);
                            }
                        }
                    } catch (Exception e) {
                        LogBridge.logWarning(LOG_TAG, e);
                    }
                    // Stop types are checked before the state. "phonevideohide" always returns.
                    // "media_completion" returns only when a listener is set; otherwise the state
                    // below is still read.
                    if (rootDict.containsKey(KEY_STOP_TYPE)) {
                        String stopType = rootDict.objectForKey(KEY_STOP_TYPE).toString();
                        if (TextUtils.equals(stopType, KEY_MEDIA_COMPLETION)) {
                            resetPlayback();
                            if (playerListener != null) {
                                playerListener.onCompletion();
                                LogBridge.logDebug(LOG_TAG, "on completion");
                                playing = false;
                                lelinkConnection.close();
                                return;
                            }
                        } else if (TextUtils.equals(stopType, KEY_PHONE_VIDEO_HIDE)) {
                            resetPlayback();
                            if (playerListener != null) {
                                playerListener.onStop();
                            }
                            LogBridge.logDebug(LOG_TAG, "on stop");
                            playing = false;
                            lelinkConnection.close();
                            return;
                        }
                    }
                    if (rootDict.containsKey(KEY_STATE)) {
                        String state = rootDict.objectForKey(KEY_STATE).toString();
                        int stateIndex = -1;
                        // Any text not listed, including "ended", leaves stateIndex at -1, and the
                        // second switch does nothing.
                        switch (state) {
                            case PLAYING:
                                stateIndex = 0;
                                break;
                            case LOADING:
                                stateIndex = 1;
                                break;
                            case PAUSED:
                                stateIndex = 2;
                                break;
                            case STOPPED:
                                stateIndex = 3;
                                break;
                            case ERROR:
                                stateIndex = 4;
                                break;
                        }
                        switch (stateIndex) {
                            case 0:
                                // Only a change from not playing triggers the start notice and the
                                // polling. Pictures (type 103) skip both, since sendPicture
                                // schedules their start notice after a 200 reply.
                                if (!playing && playType != 103) {
                                    scheduleStart();
                                    scheduleDurationQuery();
                                }
                                playing = true;
                                LogBridge.logDebug(LOG_TAG, "PLAYING");
                                break;
                            case 1:
                                playing = false;
                                LogBridge.logDebug(LOG_TAG, "LOADING");
                                break;
                            case 2:
                                LogBridge.logDebug(LOG_TAG, "PAUSED " + playing);
                                // The pause notice fires only on a change from playing, so
                                // repeated paused events notify once.
                                if (playing) {
                                    schedulePause();
                                }
                                playing = false;
                                break;
                            case 3:
                                // A stopped state resets the position, tells the listener and
                                // closes the reverse channel.
                                resetPlayback();
                                if (playerListener != null) {
                                    playerListener.onStop();
                                }
                                LogBridge.logDebug(LOG_TAG, "state on stop---------");
                                playing = false;
                                lelinkConnection.close();
                                break;
                            case 4:
                                LogBridge.logDebug(LOG_TAG, "ERROR");
                                // An error state closes the reverse channel without a listener
                                // callback.
                                lelinkConnection.close();
                                playing = false;
                                break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Takes a screenshot of the receiver over its own connection and saves it to savePath. The
     * result goes through onInfo(300002, ...): 300003 when bytes were saved, and 300004 when the
     * connect failed or the reply was empty.
     */
    private void startScreenShot(final String savePath) {
        LogBridge.logInfo(LOG_TAG, "startScreenShot ");
        screenShotSender.connect(host, airplayPort, new DlnaClient.ConnectCallback() {
            @Override
            public void onResult(String s) {
                LogBridge.logInfo(LOG_TAG, "connect successful ");
                if (TextUtils.equals(s, "success")) {
                    byte[] protocol = new PacketBuilder()
                            .screenshotRequest()
                            .contentLength("0")
                            .userAgent("HappyCast3,1")
                            .sessionId(sessionId)
                            .buildBytes(true);
                    screenShotSender.send(new DataResultListener() {
                        @Override
                        public void onDataResult(int index, byte[] arrayByte) {
                            super.onDataResult(index, arrayByte);
                            // The connection is closed on the first data callback of any index,
                            // but only index 1 is acted on.
                            screenShotSender.disconnect();
                            LogBridge.logInfo(LOG_TAG, "data call back " + (arrayByte == null));
                            if (index == 1) {
                                if (arrayByte == null || arrayByte.length <= 0) {
                                    if (playerListener != null) {
                                        playerListener.onInfo(300002, 300004);
                                    }
                                } else {
                                    PictureUtil.savePicture(arrayByte, savePath);
                                    if (playerListener != null) {
                                        playerListener.onInfo(300002, 300003);
                                    }
                                }
                            }
                        }
                    }, protocol);
                } else {
                    if (playerListener != null) {
                        playerListener.onInfo(300002, 300004);
                    }
                    LogBridge.logInfo(LOG_TAG, "connect failed ");
                }
            }
        });
    }

    /**
     * Reads the device identity and the receiver's extras, picks the user agent, port and dongle
     * flag, and may open the separate volume connection. It then creates the reverse channel, the
     * main-looper handler and the mirror manager. An exception while reading extras is logged and
     * leaves those fields at their defaults, but host, the reverse channel and the handler are
     * still created.
     */
    @Override
    public void init(Context context, BrowserInfo browserInfo, LelinkServiceInfo lelinkServiceInfo) {
        super.init(context, browserInfo, lelinkServiceInfo);
        try {
            imei = Session.getInstance().getIMEI();
        } catch (Exception e) {
            LogBridge.logWarning(LOG_TAG, e);
        }
        // Saves the current push uri under the key that start() reads when it reports the previous
        // push as stopped.
        Preference.getInstance().put("key_cur_report_uri", Session.getInstance().getPushUri());
        try {
            channel = (String) browserInfo.getExtras().get("channel");
            if (!TextUtils.isEmpty(channel) && (channel.contains("5.0.1.6") || channel.contains("5.2.1.1"))) {
                userAgent = "HappyCast3,1";
            }
            if (!TextUtils.isEmpty(channel) && channel.contains("dongle")) {
                isDongle = true;
            }

            airplayPort = Integer.valueOf((String) browserInfo.getExtras().get("airplay"));
            String nums = HapplayUtils.getNumsInString(channel);
            LogBridge.logInfo(LOG_TAG, "version nums : " + nums);
            // 版本号首位小于6时，音量控制走单独的lelink端口
            if (!TextUtils.isEmpty(nums) && nums.charAt(0) < '6') {
                String lelinkPort = (String) browserInfo.getExtras().get("lelinkport");
                if (!TextUtils.isEmpty(lelinkPort)) {
                    secondarySender.connect(browserInfo.getIp(), Integer.valueOf(lelinkPort), new DlnaClient.ConnectCallback() {
                        @Override
                        public void onResult(String state) {
                            LogBridge.logInfo(LOG_TAG, "mControlProtocolSender connect state --> " + state);
                            if (!TextUtils.equals(state, "success")) {
                                // A failed connect drops this client so volume requests fall back
                                // to controlSender.
                                secondarySender = null;
                            }
                        }
                    });
                }
            } else {
                secondarySender = null;
            }
        } catch (Exception e) {
            LogBridge.logWarning(LOG_TAG, e);
        }
        // Set after the try block so host and the reverse channel exist even when the extras could
        // not be parsed.
        host = browserInfo.getIp();
        LogBridge.logDebug(LOG_TAG, "===>" + airplayPort);
        lelinkConnection = new ControlChannel(browserInfo.getIp(), airplayPort);
        initHandler();
        mirrorManager = ChannelInteractiveFactory.getChannelInteractive(context);
    }

    private void initHandler() {
        // Bound to the main looper, so listener callbacks and scheduled requests run on the main
        // thread. An exception from any message is logged and swallowed.
        handler = new Handler(context.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    switch (msg.what) {
                        // Posted by heartbeatCallback once the reverse channel is upgraded.
                        case MSG_PROTOCOL_SWITCH:
                            startPlaybackByType();
                            break;
                        case MSG_START:
                            // Reports the push and then notifies the listener, 500 ms after
                            // scheduleStart.
                            reportPush(1);
                            if (playerListener != null) {
                                playerListener.onStart();
                            }
                            break;
                        case MSG_PAUSE:
                            if (playerListener != null) {
                                playerListener.onPause();
                            }
                            break;
                        case MSG_SEEK:
                            // Builds the scrub template and lets String.format insert msg.arg1,
                            // the msec given to seekTo. The reply restarts the playback-info poll.
                            String protocol = new PacketBuilder()
                                    .scrubRequest()
                                    .contentLength("0")
                                    .userAgent("MediaControl/1.0")
                                    .sessionId(sessionId)
                                    .buildString(true);
                            controlSender.send(new ResultListener() {
                                @Override
                                public void onResult(String result) {
                                    scheduleDurationQuery();
                                    LogBridge.logDebug(LOG_TAG, "seek callback result-->" + result);
                                    result.contains("200");
                                }
                            }, String.format(protocol, msg.arg1 + "").getBytes());
                            break;
                        case MSG_DURATION:
                            LogBridge.logDebug(LOG_TAG, "------------->");
                            // The playback-info reply goes to updatePosition, which parses it and
                            // posts the next poll.
                            byte[] data = new PacketBuilder()
                                    .playbackInfoRequest()
                                    .contentType("text/x-apple-plist+xml")
                                    .contentLength("0")
                                    .userAgent("MediaControl/1.0")
                                    .sessionId(sessionId)
                                    .buildBytes(true);
                            LogBridge.logDebug(LOG_TAG, "----------- handler start get duration  ----------");
                            controlSender.send(new ResultListener() {
                                @Override
                                public void onResult(String result) {
                                    LogBridge.logDebug(LOG_TAG, playing + "  get dration result-->" + result);
                                    updatePosition(result);
                                }
                            }, data);
                            break;
                        case MSG_HEARTBEAT:
                            // Starts listening on the reverse channel 500 ms after sendHeartbeat
                            // sent the upgrade request.
                            if (lelinkConnection != null) {
                                lelinkConnection.startListen();
                            }
                            break;
                        case MSG_CONNECT_TIMEOUT:
                            // Fires three seconds after scheduleTimeout unless a 200 reply or
                            // scheduleStart removed it first.
                            handleError(0, 210010, 210012);
                            break;
                        case MSG_RESERVED:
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
     * Closes both the reverse and control connections so start() reconnects from scratch.
     */
    private void disconnectSenders() {
        if (lelinkConnection != null) {
            lelinkConnection.close();
        }
        controlSender.disconnect();
    }

    /**
     * Runs right after the connect is requested, without waiting for it to finish. A header, a
     * loop mode other than -1 or a media asset raises handleError(0, 210010, 22100).
     */
    private void checkMediaInfo() {
        if (!TextUtils.isEmpty(playerInfo.getHeader()) || -1 != playerInfo.getLoopMode()
                || playerInfo.getMediaAsset() != null) {
            handleError(0, 210010, 22100);
        }
    }

    /**
     * Dispatches by play type once the connection is ready; types other than 101, 102, 103 and 2
     * do nothing. The pending poll is removed first so that a poll from an earlier session does
     * not run.
     */
    private void startPlaybackByType() {
        handler.removeMessages(MSG_DURATION);
        switch (playType) {
            case 101:
            case 102:
                if (mirrorStarted) {
                    stopMirror();
                }
                // The play request is followed by a three-second timeout, which a 200 reply
                // cancels.
                sendPlayRequest();
                scheduleTimeout();
                break;

            case 103:
                handler.removeMessages(MSG_DURATION);
                if (mirrorStarted) {
                    stopMirror();
                }
                // Pictures load on the pool thread; sendPicture arms the timeout itself.
                submitPictureTask();
                break;
            case 2:
                handler.removeMessages(MSG_DURATION);
                // Mirroring gets the stored auth key as it is, without the encryption
                // sendPlayRequest applies.
                startMirrorWithIntent(authKey);
                break;
        }
    }

    /**
     * Sends the reverse-upgrade request on the reverse channel, with replies and later events
     * going to heartbeatCallback. The follow-up listen starts 500 ms later, and removing the old
     * message first keeps only one pending.
     */
    private void sendHeartbeat() {
        byte[] protocol = new PacketBuilder()
                .reverseRequest()
                .upgrade("PTTH/1.0")
                .connection("Upgrade")
                .purpose("event")
                .contentLength("0")
                .userAgent("MediaControl/1.0")
                .sessionId(sessionId)
                .buildBytes(true);
        lelinkConnection.send(heartbeatCallback, protocol);
        if (handler != null) {
            handler.removeMessages(MSG_HEARTBEAT);
            handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, 500);
        }
    }

    /**
     * Only category 1048612 with a PhotoControInfo as the first value forwards a photo control;
     * every category also reaches the base class.
     */
    @Override
    public void setOption(int category, Object... values) {
        super.setOption(category, values);
        if (category == 1048612 && values != null && values[0] instanceof PhotoControInfo) {
            sendPhotoControl((PhotoControInfo) values[0]);
        }
    }

    /**
     * Sends one photo control to the receiver (control type, real and display sizes, position,
     * angle) only while the play type is 103. The body is key/value text from RequestBuilder, and
     * the reply is only logged.
     */
    public void sendPhotoControl(PhotoControInfo info) {
        if (info == null) {
            return;
        }
        if (playType != 103) {
            return;
        }
        String content = new RequestBuilder()
                .put("control-type", info.getControlType())
                .put("real-width", info.getRealWidth())
                .put("real-height", info.getRealHeight())
                .put("display-width", info.getDisplayWidth())
                .put("display-height", info.getDisplayHeight())
                .put("position-x", info.getpX())
                .put("position-y", info.getpY())
                .put("angle", info.getAngle())
                .put("uuid", sessionId)
                .build();
        String s = new PacketBuilder()
                .photoControlRequest()
                .contentLength(content.getBytes().length + "")
                .userAgent(userAgent)
                .sessionId(sessionId)
                .buildString(true);
        if (controlSender != null) {
            StringBuilder requestBuffer = new StringBuilder();
            requestBuffer.append(s).append(content);
            byte[] bytes = requestBuffer.toString().getBytes();
            controlSender.send(new ResultListener() {
                @Override
                public void onResult(String result) {
                    LogBridge.logDebug(LOG_TAG, "result-->" + result);
                }
            }, bytes);
        }
    }

    /**
     * Builds and sends the play request for the media types; the header and the body go as two
     * separate byte arrays. It returns without sending for pictures (103) and mirroring (2).
     */
    void sendPlayRequest() {
        if (controlSender == null) {
            return;
        }
        if (playType == 103 || playType == 2) {
            return;
        }
        int start;
        // A start position of zero or less is sent as 0.
        if (playerInfo.getStartPosition() > 0) {
            start = playerInfo.getStartPosition();
        } else {
            start = 0;
        }
        // The stored key is replaced by its encrypted form, so the same field now holds the value
        // sent in the authorization header.
        if (!TextUtils.isEmpty(authKey)) {
            authKey = HapplayUtils.codeEncrypt(authKey);
        } else {
            authKey = null;
        }
        // The plain body carries the content location, the start position and the push uri id.
        byte[] byteUrl = new PacketBuilder()
                .contentLocation(playerInfo.getUrl())
                .startPosition(start + "")
                .urlId(Session.getInstance().getPushUri())
                .buildBytes(true);
        byte[] byteBuffer = new PacketBuilder()
                .playRequest()
                .contentType("text/parameters")
                .contentLength(byteUrl.length + "")
                .userAgent((101 == playType ? "HappyCast/Audio 1.0" : "MediaControl/1.0"))
                .authorization(authKey)
                .sessionId(sessionId)
                .extendHeaders()
                .deviceName(Build.MANUFACTURER + " " + Build.MODEL)
                .imei(imei)
                .appKey(Session.getInstance().appKey)
                .hid(Session.getInstance().getHID())
                .uid(Session.getInstance().getUID())
                .platform("Android")
                .buildBytes(true);

        byte[] playContent = byteUrl;
        // 带header时改用json内容投屏
        if (playerInfo.getHeader() != null && !TextUtils.isEmpty(playerInfo.getHeader())) {
            // The header variant rebuilds the request with the JSON body and its byte length and
            // sends no authorization header.
            JSONObject object = new JSONObject();
            try {
                object.put("startPosition", start);
                object.put("playUrl", playerInfo.getUrl());
                object.put("urlId", Session.getInstance().getPushUri());
                object.put("header", playerInfo.getHeader());
                playContent = object.toString().getBytes();
                byteBuffer = new PacketBuilder()
                        .playWithHeaderRequest()
                        .contentType("text/parameters")
                        .contentLength(playContent.length + "")
                        .userAgent((101 == playType ? "HappyCast/Audio 1.0" : "MediaControl/1.0"))
                        .sessionId(sessionId)
                        .extendHeaders()
                        .deviceName(Build.MANUFACTURER + " " + Build.MODEL)
                        .imei(imei)
                        .appKey(Session.getInstance().appKey)
                        .hid(Session.getInstance().getHID())
                        .uid(Session.getInstance().getUID())
                        .platform("Android")
                        .buildBytes(true);
            } catch (Exception e) {
                LogBridge.logWarning(LOG_TAG, e);
                // When the JSON cannot be built, nothing is sent, and the timeout armed by
                // startPlaybackByType reports the failure three seconds later.
                return;
            }
        }

        LogBridge.logDebug(LOG_TAG, "protocol  : " + new String(byteBuffer));
        LogBridge.logDebug(LOG_TAG, "content  :  " + new String(playContent));
        controlSender.send(new ResultListener() {
            @Override
            public void onResult(String result) {
                LogBridge.logDebug(LOG_TAG, "result-->" + result);
                // Replies are matched by substring, so any reply text containing "200" counts as
                // success.
                if (result.contains("200")) {
                    scheduleDurationQuery();
                    if (handler != null) {
                        handler.removeMessages(MSG_CONNECT_TIMEOUT);
                    }
                } else if (result.contains("401")) {
                    if (handler != null) {
                        handler.removeMessages(MSG_CONNECT_TIMEOUT);
                    }
                    if (playerListener != null) {
                        // 最后一行为认证信息，解析realm与nonce
                        String[] split = result.split("\r\n");
                        if (split != null && split.length > 0) {
                            String s = split[split.length - 1];
                            if (!TextUtils.isEmpty(s)) {
                                try {
                                    // For a last line such as WWW-Authenticate: Digest realm="r",
                                    // nonce="n", start is the '=' after realm and realmEnd is the
                                    // comma. The cut ending one character before the comma gives
                                    // "r, and removing quotes leaves r; the text after the comma
                                    // gives nonce n. Parse errors are logged, and the error is
                                    // still reported.
                                    int start = s.indexOf("=");
                                    int realmEnd = s.indexOf(",");
                                    String realm = s.substring(start + 1, realmEnd - 1).replace("\"", "");
                                    String nonceStr = s.substring(realmEnd + 1);
                                    String nonce = nonceStr.substring(nonceStr.indexOf("=") + 1).replace("\"", "");
                                    authRealm = realm;
                                    authNonce = nonce;
                                    authMethod = "POST";
                                    authUri = "/play";
                                    LogBridge.logDebug(LOG_TAG, "author  :  " + s);
                                } catch (Exception e) {
                                    LogBridge.logWarning(LOG_TAG, e);
                                }
                            }
                        }
                        playerListener.onError(210010, 211026);
                    }
                } else {
                    // Any other reply re-arms the three-second timeout instead of failing at once.
                    scheduleTimeout();
                }
            }
        }, byteBuffer, playContent);
    }

    /**
     * Clears the handler first, which drops pending notices, polls, seeks and timeouts, then
     * closes every connection. Afterwards the public controls return early because controlSender
     * is null, and the scheduling helpers skip because the handler is null. screenShotSender is
     * disconnected but kept.
     */
    public void releaseResources() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (controlSender != null) {
            controlSender.disconnect();
        }
        controlSender = null;
        playing = false;

        if (lelinkConnection != null) {
            lelinkConnection.close();
            lelinkConnection = null;
        }
        if (secondarySender != null) {
            secondarySender.disconnect();
            secondarySender = null;
        }
        if (screenShotSender != null) {
            screenShotSender.disconnect();
        }
    }

    /**
     * Posts one playback-info poll a second later, replacing any pending one; it locks on this,
     * the same monitor start() and release() use.
     */
    void scheduleDurationQuery() {
        synchronized (this) {
            if (handler != null) {
                LogBridge.logDebug(LOG_TAG, "get duration -->" + playing);
                try {
                    handler.removeMessages(MSG_DURATION);
                    handler.sendEmptyMessageDelayed(MSG_DURATION, 1 * DEFAULT_TIMEOUT);
                } catch (Exception e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            }
        }
    }

    /**
     * Posts the start notice after 500 ms and removes the connection timeout, since a start means
     * the request worked. Repeated calls within that window give one notice.
     */
    void scheduleStart() {
        if (handler != null) {
            handler.removeMessages(MSG_START);
            handler.removeMessages(MSG_CONNECT_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_START, 1000 / 2);
        }
    }

    /**
     * Arms or re-arms the three-second connection timeout, replacing any pending one.
     */
    void scheduleTimeout() {
        if (handler != null) {
            handler.removeMessages(MSG_CONNECT_TIMEOUT);
            handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 3 * DEFAULT_TIMEOUT);
        }
    }

    /**
     * Posts the pause notice after 500 ms; repeated calls within that window give one notice.
     */
    void schedulePause() {
        if (handler != null) {
            handler.removeMessages(MSG_PAUSE);
            handler.sendEmptyMessageDelayed(MSG_PAUSE, 1000 / 2);
        }
    }

    /**
     * Each call queues a new PictureTask; ensureExecutor may drop older waiting tasks first.
     */
    void submitPictureTask() {
        ensureExecutor();
        PictureTask task = new PictureTask();
        executor.execute(task);
    }

    /**
     * Double-checked creation under the class lock. The pool has one core thread, at most two
     * threads, a three-second keep-alive and the shared unbounded taskQueue. After stop() shuts
     * the pool down, the next picture builds a new one here.
     */
    private void ensureExecutor() {
        if (executor == null || executor.isShutdown() || executor.isTerminated()) {
            synchronized (PlayerControl.class) {
                if (executor == null || executor.isShutdown() || executor.isTerminated()) {
                    ThreadFactory threadFactory = Executors.defaultThreadFactory();
                    ThreadPoolExecutor.DiscardOldestPolicy policy = new ThreadPoolExecutor.DiscardOldestPolicy();
                    executor = new ThreadPoolExecutor(
                            1, 2, 3, TimeUnit.SECONDS, taskQueue, threadFactory, policy);
                }
            }
        } else {
            if (taskQueue.size() > 2) {
                // When a pool already exists, waiting tasks are trimmed from the head. For
                // example, 5 waiting gives excess 3, so three polls remove the three oldest and
                // keep the two newest before the new task is added.
                int excess = taskQueue.size() - 2;
                for (int i = 0; i < excess; i++) {
                    taskQueue.poll();
                }
            }
            LogBridge.logInfo(LOG_TAG, "thread size : " + taskQueue.size());
        }

    }

    /**
     * Stops through the base class and zeroes the position, so the next start() does not report
     * this push as stopped.
     */
    private void resetPlayback() {
        stopCurrent();
        position = 0;
    }

    /**
     * Loads one picture, compresses it to JPEG and sends it. fileMd5 holds the hash of the source,
     * which is sent as the asset key.
     */
    private class PictureTask implements Runnable {
        private String fileMd5;

        @Override
        public void run() {
            Bitmap bitmap = null;
            try {
                // The network path is used only when there is no local uri, the local path is
                // empty and a url is given.
                if (playerInfo.getLoaclUri() == null && TextUtils.isEmpty(playerInfo.getLocalPath())
                        && !TextUtils.isEmpty(playerInfo.getUrl())) {
                    bitmap = getNetPictureData(playerInfo.getUrl());
                } else {
                    String path = playerInfo.getLocalPath();
                    // Option 1048600 picks loading scaled to the screen size. Above SDK 28 the
                    // picture comes from the content Uri and is hashed by the uri text; otherwise
                    // it comes from the path and the file is hashed. A null uri leaves the bitmap
                    // null.
                    if ((Boolean) playerInfo.getOption(1048600)) {
                        if (Build.VERSION.SDK_INT > 28) {
                            Uri uri = playerInfo.getLoaclUri();
                            if (uri != null) {
                                bitmap = PictureUtil.zoomBitmap(uri, ScreenUtil.getScreenWidth(context),
                                        ScreenUtil.getScreenHeight(context));
                                fileMd5 = HapplayUtils.strEncrpyt(uri.toString());
                            }
                        } else {
                            bitmap = PictureUtil.compressBitmap(path, ScreenUtil.getScreenWidth(context),
                                    ScreenUtil.getScreenHeight(context));
                            fileMd5 = HapplayUtils.getFileEncrypt(path);
                        }
                    } else {
                        // Without scaling, the file is decoded at full size.
                        fileMd5 = HapplayUtils.getFileEncrypt(path);
                        FileInputStream inputStream = new FileInputStream(path);
                        try {
                            try {
                                bitmap = BitmapFactory.decodeStream(inputStream);
                                if (bitmap != null) {
                                    long byteCount = getBitmapSize(bitmap);
                                    LogBridge.logInfo(LOG_TAG, "8388608<<<<<<<<<<<<<<<<<<<<< use source bitmap >>>>>>>>>>>>>>>>>>>>>" + byteCount + "  " + isDongle);
                                    File file = new File(path);
                                    // The 8 MiB check applies to the file size on disk, not the
                                    // decoded size, and only for dongles. Other pictures are
                                    // rotated by the degree read from the file when it is not
                                    // zero.
                                    if (file.length() > MAX_SOURCE_BYTES && isDongle) {
                                        bitmap = PictureUtil.compressBitmap(path, ScreenUtil.getScreenWidth(context),
                                                ScreenUtil.getScreenHeight(context));
                                        LogBridge.logInfo(LOG_TAG, "-------------------------------> zoom >>>>>>>>>>>>>>>>>>>>>" + getBitmapSize(bitmap) / 1024 / 1024);

                                    } else {
                                        int degree = PictureUtil.readPictureDegree(path);
                                        if (degree != 0) {
                                            bitmap = PictureUtil.rotaingImageView(degree, bitmap);
                                        }
                                    }
                                }
                            } catch (OutOfMemoryError e) {
                                LogBridge.logInfo(LOG_TAG, "<<<<<<<<<<<<<<<<<<<<< out of memory zoom bitmap >>>>>>>>>>>>>>>>>>>>>");
                                LogBridge.logWarning(LOG_TAG, e);
                                // If the full-size decode runs out of memory, the picture is
                                // decoded again scaled to the screen size.
                                bitmap = PictureUtil.compressBitmap(path, ScreenUtil.getScreenWidth(context),
                                        ScreenUtil.getScreenHeight(context));

                            } catch (Exception e) {
                                LogBridge.logWarning(LOG_TAG, e);
                            } finally {
                                try {
                                    inputStream.close();
                                } catch (Exception e) {
                                    LogBridge.logWarning(LOG_TAG, e);
                                }
                            }
                        } catch (Exception e) {
                            LogBridge.logWarning(LOG_TAG, e);
                        }
                    }
                }
                if (bitmap == null) {
                    // Any load path that ends without a bitmap reports handleError(0, 210000,
                    // 210001).
                    handleError(0, 210000, 210001);
                } else {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Scaled loads use quality 60 and full-size loads use 90.
                    if ((Boolean) playerInfo.getOption(1048600)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                    }
                    byte[] byteArray = stream.toByteArray();
                    long time = System.currentTimeMillis();
                    LogBridge.logDebug(LOG_TAG,
                            (System.currentTimeMillis() - time) + " md5 :" + fileMd5);
                    // Recycled only after the JPEG bytes were copied out, so the bitmap is no
                    // longer needed.
                    bitmap.recycle();
                    // If stop() ran while the picture was loading, the result is dropped and
                    // nothing is sent.
                    if (stopped) {
                        return;
                    }
                    sendPicture(byteArray);
                }
            } catch (Exception e) {
                LogBridge.logWarning(LOG_TAG, e);
            }
        }

        /**
         * 计算Bitmap占用的字节数
         */
        public int getBitmapSize(Bitmap bitmap) {
            // The allocation size counts the whole buffer, which can be larger than the current
            // pixel data; older platforms fall back to getByteCount or rowBytes × height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return bitmap.getAllocationByteCount();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                return bitmap.getByteCount();
            }
            return bitmap.getRowBytes() * bitmap.getHeight();
        }

        public Bitmap getNetPictureData(String url) {
            // Reads the whole download into memory in 8 KiB chunks. It returns null on a malformed
            // url or an IO error and then leaves fileMd5 unchanged; decodeByteArray returns null
            // for bytes it cannot decode, and run() reports that.
            try {
                URL mUrl = new URL(url);
                InputStream inputStream = mUrl.openStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int len;
                while ((len = inputStream.read(chunk)) != -1) {
                    buffer.write(chunk, 0, len);
                }
                inputStream.close();
                byte[] bytes = buffer.toByteArray();
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // The whole download is kept in memory, so the hash covers all picture bytes.
                fileMd5 = HapplayUtils.getStreaEncrypt(new ByteArrayInputStream(bytes));
                return bitmap;
            } catch (MalformedURLException e) {
                LogBridge.logWarning(LOG_TAG, e);
            } catch (IOException e) {
                LogBridge.logWarning(LOG_TAG, e);
            }
            return null;
        }

        /**
         * Arms the three-second timeout before sending. A 200 reply schedules the start notice,
         * which removes that timeout; any other reply, or a null data or controlSender, lets the
         * timeout fire.
         */
        private void sendPicture(byte[] data) {
            scheduleTimeout();
            if (data != null && controlSender != null) {
                if (!TextUtils.isEmpty(authKey)) {
                    // Replaces the stored key with an authorization built from the realm, nonce,
                    // method and uri saved from the last 401 reply. Before any 401 those fields
                    // are still null.
                    authKey = HapplayUtils.makeAuthorization(authRealm, authRealm, authNonce, authKey, authMethod, authUri);
                } else {
                    authKey = null;
                }
                byte[] protocol = new PacketBuilder()
                        .photoRequest()
                        .userAgent("MediaControl/1.0")
                        .contentLength(data.length + "")
                        .authorization(authKey)
                        .assetKey(fileMd5)
                        .extendHeaders()
                        .deviceName(Build.MANUFACTURER + " " + Build.MODEL)
                        .imei(imei)
                        .urlId(Session.getInstance().getPushUri())
                        .appKey(Session.getInstance().appKey)
                        .hid(Session.getInstance().getHID())
                        .uid(Session.getInstance().getUID())
                        .sessionId(sessionId)
                        .buildBytes(true);
                controlSender.send(new ResultListener() {
                    @Override
                    public void onResult(String result) {
                        LogBridge.logInfo(LOG_TAG, "---picture result --> " + result);
                        if (result.contains("200")) {
                            scheduleStart();
                        } else if (result.contains("401") && playerListener != null) {
                            String[] split = result.split("\r\n");
                            if (split != null && split.length > 0) {
                                String s = split[split.length - 1];
                                if (!TextUtils.isEmpty(s)) {
                                    try {
                                        int start = s.indexOf("=");
                                        int realmEnd = s.indexOf(",");
                                        String realm = s.substring(start + 1, realmEnd - 1).replace("\"", "");
                                        String nonceStr = s.substring(realmEnd + 1);
                                        String nonce = nonceStr.substring(nonceStr.indexOf("=") + 1).replace("\"", "");
                                        authRealm = realm;
                                        authNonce = nonce;
                                        authMethod = "PUT";
                                        authUri = "/photo";
                                        LogBridge.logDebug(LOG_TAG, "author  :  " + s);
                                    } catch (Exception e) {
                                        LogBridge.logWarning(LOG_TAG, e);
                                    }
                                }
                            }
                            playerListener.onError(210010, 211026);
                        }
                    }
                }, protocol, data);
            }
        }
    }

    /**
     * Locks on this, the same monitor start() uses, so a release and a start cannot interleave.
     */
    @Override
    public void release() {
        synchronized (this) {
            super.release();
            // On some devices release also sends a stop and frees resources when the reply arrives
            // through released. Otherwise everything is released at once.
            if (DeviceModeChecker.shouldStopOnRelease()) {
                stop();
            } else {
                releaseResources();
            }
        }
    }

    /**
     * While mirroring, resume restarts the encoder and reports onInfo(300005, 300007). Otherwise
     * nothing is sent when disconnected or already playing. A 200 reply sets playing and schedules
     * the start notice, and other replies give handleError(2, 210040, 210012). The poll is
     * rescheduled either way, which restarts the loop that pause() cancelled.
     */
    @Override
    public void resume() {
        if (playType == 2 && mirrorStarted) {
            mirrorManager.restartEncoder();
            if (playerListener != null) {
                playerListener.onInfo(300005, 300007);
            }
            return;
        }
        if (controlSender == null) {
            return;
        }
        if (playing) {
            return;
        }
        byte[] protocol = new PacketBuilder()
                .resumeRequest()
                .contentLength("0")
                .userAgent(userAgent)
                .sessionId(sessionId)
                .buildBytes(true);
        controlSender.send(new ResultListener() {
            @Override
            public void onResult(String result) {
                if (result.contains("200")) {
                    playing = true;
                    scheduleStart();
                } else {
                    handleError(2, 210040, 210012);
                }
                LogBridge.logDebug(LOG_TAG, "result-->" + result);
                scheduleDurationQuery();
            }
        }, protocol);
    }

    /**
     * While mirroring, pause pauses the encoder and reports onInfo(300005, 300006). Otherwise it
     * cancels the poll before sending and does not restart it; resume() does. A 200 reply clears
     * playing and schedules the pause notice, and other replies give handleError(2, 210020,
     * 210012).
     */
    @Override
    public void pause() {
        if (playType == 2 && mirrorStarted) {
            mirrorManager.mirrorPause();
            if (playerListener != null) {
                playerListener.onInfo(300005, 300006);
            }
            return;
        }
        if (controlSender == null) {
            return;
        }
        handler.removeMessages(MSG_DURATION);
        byte[] content = new PacketBuilder()
                .pauseRequest()
                .contentLength("0")
                .userAgent(userAgent)
                .sessionId(sessionId)
                .buildBytes(true);
        controlSender.send(new ResultListener() {
            @Override
            public void onResult(String result) {
                if (result.contains("200")) {
                    playing = false;
                    schedulePause();
                } else {
                    handleError(2, 210020, 210012);
                }
                LogBridge.logDebug(LOG_TAG, "result-->" + result);

            }
        }, content);

    }

    /**
     * While mirroring, stop only stops the mirror and sends no request. Otherwise it sets stopped
     * so a loading PictureTask drops its result, empties the queues and interrupts the pool, then
     * sends the stop request.
     */
    @Override
    public void stop() {
        if (mirrorStarted) {
            stopMirror();
            return;
        }
        stopped = true;
        if (executor != null) {
            try {
                executor.getQueue().clear();
                executor.shutdownNow();

                taskQueue.clear();
            } catch (Exception e) {
                LogBridge.logWarning(LOG_TAG, e);
            }
        }
        playing = false;
        LogBridge.logDebug(LOG_TAG, "stop00---");
        // After releaseResources() the local state is still reset here, but no request is sent.
        if (controlSender == null) {
            return;
        }
        try {
            if (handler != null) {
                handler.removeMessages(MSG_DURATION);
            }
            byte[] bytes = new PacketBuilder()
                    .stopRequest()
                    .contentLength("0")
                    .userAgent("MediaControl/1.0")
                    .sessionId(sessionId)
                    .buildBytes(true);
            controlSender.send(new ResultListener() {
                @Override
                public void onResult(String result) {
                    try {
                        // The stop reply resets the position and notifies the listener. It frees
                        // resources only when release() set released, which is how release() on
                        // some devices waits for this reply.
                        resetPlayback();
                        LogBridge.logDebug(LOG_TAG, "stop result-->" + result);
                        if (playerListener != null) {
                            playerListener.onStop();
                        }
                        if (released) {
                            releaseResources();
                        }
                    } catch (Exception e) {
                        LogBridge.logWarning(LOG_TAG, e);
                    }
                }
            }, bytes);
        } catch (Exception e) {
            LogBridge.logWarning(LOG_TAG, e);
        }
    }

    /**
     * Debounces seeking: it cancels the poll and any pending seek and posts the new target with
     * msec as arg1 after 300 ms, so of several quick calls only the last is sent.
     */
    @Override
    public void seekTo(int msec) {
        if (controlSender == null) {
            return;
        }
        handler.removeMessages(MSG_DURATION);
        handler.removeMessages(MSG_SEEK);
        handler.sendMessageDelayed(Message.obtain(null, MSG_SEEK, msec, 0), 300);
    }

    /**
     * Locks on this. A previous push with a position above zero is reported as stopped first. That
     * report uses the play type of the previous session, since playType is only reassigned
     * afterwards.
     */
    @Override
    public void start() {
        synchronized (this) {
            super.start();
            if (position > 0) {
                reportStop(Preference.getInstance().get("key_cur_report_uri", ""), playType);
            }
            // The new session id is in place before any request is built, so every request of this
            // push carries it.
            sessionId = IdGenerator.generateSessionId();
            LogBridge.logDebug("ssid", sessionId);
            // Clears the flag stop() set, so new picture tasks are allowed to send.
            stopped = false;
            playType = playerInfo.getType();
            // A non-empty screenshot path makes this call a screenshot only; no playback starts.
            if (playerInfo.getOption(1048601) != null && !TextUtils.isEmpty(playerInfo.getOption(1048601).toString())) {
                startScreenShot(playerInfo.getOption(1048601).toString());
                return;
            }
            Object codeKey = playerInfo.getOption(65542, null);
            if (codeKey != null) {
                authKey = codeKey.toString();
            }
            // Consecutive pictures reuse a connected control connection when option 1048610 is
            // true, and skip the reconnect and the upgrade handshake.
            if (playType == 103 && controlSender.isConnected() && (Boolean) playerInfo.getOption(1048610)) {
                startPlaybackByType();
            } else {
                disconnectSenders();
                // Non-dongle mirroring needs no control connection and starts at once.
                if (2 == playType && !isDongle) {
                    startPlaybackByType();
                } else {
                    // For mirroring, success posts the start to the handler and failure gives
                    // handleError(1, 210010, 210012). For the other types, success sends the
                    // reverse-upgrade request, and failure arms the three-second timeout.
                    controlSender.connect(host, airplayPort, new DlnaClient.ConnectCallback() {
                        @Override
                        public void onResult(String s) {
                            try {
                                if (2 == playType) {
                                    if (handler != null && s.equals("success")) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                startPlaybackByType();
                                            }
                                        });
                                    } else {
                                        handleError(1, 210010, 210012);
                                    }
                                } else {
                                    if (TextUtils.equals(s, "success")) {
                                        if (handler != null) {
                                            sendHeartbeat();
                                        }
                                    } else {
                                        scheduleTimeout();
                                    }
                                }
                            } catch (Exception e) {
                                LogBridge.logWarning(LOG_TAG, e);
                            }
                        }
                    });
                    checkMediaInfo();
                }
            }
        }
    }

    /**
     * Clears the mirror flag before restarting the encoder, so a later stop() takes the request
     * path instead of the mirror branch.
     */
    public void restartMirror() {
        mirrorStarted = false;
        if (mirrorManager != null) {
            mirrorManager.restartEncoder();
        }
    }

    /**
     * Clears the flag so pause, resume and stop stop taking their mirror branches.
     */
    private void stopMirror() {
        mirrorStarted = false;
        if (mirrorManager != null) {
            mirrorManager.stopMirror();
        }
    }

    @Override
    public void setPlayerListener(ILelinkPlayerListener listener) {
        this.playerListener = listener;
    }

    /**
     * Sends volume up on secondarySender when init() kept it, otherwise on the control connection.
     * controlSender must still be non-null in both cases.
     */
    @Override
    public void addVolume() {
        if (controlSender == null) {
            return;
        }
        byte[] bytes = new PacketBuilder()
                .volumeUpRequest()
                .userAgent("HappyCast3,1")
                .contentLength("0")
                .sessionId(sessionId)
                .buildBytes(true);

        if (secondarySender != null) {
            secondarySender.send(volumeCallback, bytes);
        } else {
            controlSender.send(volumeCallback, bytes);
        }
    }

    /**
     * Same routing as addVolume, with the volume-down request.
     */
    @Override
    public void subVolume() {
        if (controlSender == null) {
            return;
        }
        byte[] bytes = new PacketBuilder()
                .volumeDownRequest()
                .userAgent("HappyCast3,1")
                .contentLength("0")
                .sessionId(sessionId)
                .buildBytes(true);

        if (secondarySender != null) {
            secondarySender.send(volumeCallback, bytes);
        } else {
            controlSender.send(volumeCallback, bytes);
        }
    }

    /**
     * String.format inserts the volume into the template, which carries FIXED_UUID instead of the
     * session id and volume mode "1". It uses the same routing as addVolume.
     */
    @Override
    public void setVolume(int volume) {
        if (controlSender == null) {
            return;
        }
        String protocol = new PacketBuilder()
                .volumeRequest()
                .userAgent("HappyCast3,1")
                .sessionId(FIXED_UUID)
                .volumeMode("1")
                .contentLength("0")
                .buildString(true);
        if (secondarySender != null) {
            secondarySender.send(volumeCallback, String.format(protocol, volume + "").getBytes());
        } else {
            controlSender.send(volumeCallback, String.format(protocol, volume + "").getBytes());
        }
    }
}
