/*
 * Drives playback on a DLNA renderer. Each command (init, play, pause, resume, seek, stop, volume)
 * becomes a numbered Message posted to a DlnaControlHandler that runs on its own HandlerThread.
 * Results come back as numbered events through DlnaEventListenerWrapper, and UPnP state
 * notifications arrive through upnpEventListener. Both paths update the shared playing, duration,
 * position and remainingSeconds fields and pass start, pause, position, stop and completion on to
 * the ILelinkPlayerListener. init must run first; start clears the queue, stops the previous media
 * and queues the new play, and releaseHandler tears the thread down.
 */
package com.hpplay.sdk.source.player;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.cybergarage.upnp.Device;
import com.hpplay.cybergarage.upnp.UPnP;
import com.hpplay.cybergarage.upnp.event.EventListener;
import com.hpplay.cybergarage.upnp.ssdp.SSDPPacket;
import com.hpplay.cybergarage.xml.Node;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.player.dlna.DlnaControlHandler;
import com.hpplay.sdk.source.player.dlna.DlnaEventCallback;
import com.hpplay.sdk.source.util.DeviceModeChecker;
import com.hpplay.sdk.source.util.IdGenerator;
import com.hpplay.sdk.source.util.LogBridge;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.HashMap;

public class DlnaPlayerControl extends Player {
    private static final String TAG = "DlnaPlayerControl";
    public static final String STATE_PLAYING = "PLAYING";
    public static final String STATE_STOPPED = "STOPPED";
    public static final String STATE_LOADING = "loading";
    public static final String STATE_REL_TIME = "REL_TIME";
    public static final String STATE_PAUSED = "PAUSED_PLAYBACK";
    /**
     * Volume cache filled by the EVENT_VOICE and EVENT_MAX_VOLUME answers; addVolume and subVolume
     * step from it in units of 10 and clamp to the range 0 to maxVolume.
     */
    public int currentVolume = 0;
    public int maxVolume = 0;
    public static final String BRAND_NAME = "LEBO";
    /**
     * Type of the media last started, taken from playerInfo in start and used when reporting the
     * stop of that media on the next start.
     */
    private int mediaType;

    private static final int MS_PER_SECOND = 1000;
    private static final String ZERO = "0";
    private static final String ONE = "1";
    /**
     * Delay before handleStop's task acts, so late answers from the renderer can settle before
     * stop or completion is decided.
     */
    private static final int STOP_CHECK_DELAY_MS = 1500;
    private HandlerThread workerThread;
    private DlnaControlHandler playerHandler;
    private DlnaEventListenerWrapper eventWrapper;
    /**
     * Duration and position are kept in seconds, since EVENT_POSITION_INFO integer-divides the
     * handler's values by 1000 before storing them.
     */
    private long duration = 0;
    private long position = 0;
    /**
     * True for the 3000 ms after start begins; during that window handleStop ignores stop answers,
     * and a STOPPED transport state is treated as playing.
     */
    private boolean isRestarting = false;
    private boolean isHuawei = false;
    private int retryCount = 0;
    /**
     * Counts handleStart calls; start and stop reset it to zero.
     */
    private int startCount = 0;
    private boolean startOnPlay = false;
    /**
     * Seconds left when the end is near, e.g. duration 100 and position 97 give 3; it bounds the
     * synthetic per-second position updates in event 14.
     */
    private long remainingSeconds;

    /**
     * The UPnP Event Listener
     */
    private EventListener upnpEventListener = new EventListener() {


        @Override
        public void eventNotifyReceived(final String uuid, final long seq, final String varName, final String value) {
            LogBridge.logInfo(TAG, " eventNotifyReceived  uuid:" + uuid + " seq:" + seq + " varName:" + varName + " value:" + value);
            // Notifications with an empty value carry no transport state and are dropped.
            if (TextUtils.isEmpty(value)) {
                return;
            }
            if (value.contains(STATE_PLAYING)) {
                playing = true;
                handleStart();
                if (playerListener != null) {
                    playerListener.onStart();
                }
            } else if (value.contains(STATE_PAUSED)) {
                playing = false;
                if (playerListener != null) {
                    playerListener.onPause();
                }
            } else if (value.contains(STATE_STOPPED)) {
                // A stop notification goes through the same delayed stop-or-completion decision as
                // the handler's stop answer.
                handleStop();
            }
        }

    };


    /**
     * Turns handler answers into listener calls and timer scheduling. It is static and holds the
     * player only through a WeakReference, so the callback held by the handler does not by itself
     * keep the player reachable; releaseHandler also nulls playerRef, after which events are
     * dropped.
     */
    private static class DlnaEventListenerWrapper implements DlnaEventCallback {
        private WeakReference<DlnaPlayerControl> playerRef;

        @SuppressWarnings("all")
        public DlnaEventListenerWrapper(DlnaPlayerControl player) {
            playerRef = new WeakReference<DlnaPlayerControl>(player);
        }

        @Override
        public void onEvent(int event, Object arg) {
            final DlnaPlayerControl temp;
            //防止reference 被清空
            if (playerRef == null) {
                LogBridge.logInfo(TAG, "DLNAEventListenerWrapper onEvent mReference is null");
                return;
            } else {
                temp = playerRef.get();
            }
            if (temp == null) {
                LogBridge.logInfo(TAG, "DLNAEventListenerWrapper onEvent DlnaPlayerControl is null");
                return;
            }
            LogBridge.logInfo(TAG, "event code " + event);
            switch (event) {
                case DlnaControlHandler.EVENT_PLAY:
                    LogBridge.logError(TAG, "play call back");
                    // arg is a Boolean for the play, pause, resume and stop answers; the cast
                    // fails if the handler sends anything else.
                    boolean playSuccess = ((Boolean) arg).booleanValue();
                    if (playSuccess) {
                        // The push report and onStart happen only on the first successful play
                        // answer while not already playing, so repeated answers do not report
                        // twice.
                        if (!temp.playing) {
                            temp.reportPush(3);
                            if ((temp.playerListener != null) && (!temp.playing)) {
                                temp.playerListener.onStart();

                            }
                        }
                        temp.playing = true;
                        // Either restarts the message-8 timer at once, or waits for the next state
                        // query to find the playing state.
                        if (temp.startOnPlay) {
                            temp.handleStart();
                        } else {
                            temp.scheduleStateQuery(2);
                        }
                    } else {
                        temp.handleError(0, 210010, 210012);
                    }
                    break;
                case DlnaControlHandler.EVENT_PAUSE:
                    boolean pauseSuccess = ((Boolean) arg).booleanValue();
                    LogBridge.logError(TAG, " play call back pause" + arg);
                    if (pauseSuccess) {
                        if ((temp.playerListener != null) && (temp.playing)) {
                            temp.playerListener.onPause();
                        }
                        temp.cancelStateQuery();
                        // The state query is cancelled and then re-queued, so exactly one message
                        // 11 is left pending after a pause.
                        temp.scheduleStateQuery(5);
                        temp.playing = false;
                    } else {
                        temp.handleError(2, 210020, 210012);
                    }
                    break;
                case DlnaControlHandler.EVENT_RESUME:
                    LogBridge.logError(TAG, " play call back resume");
                    boolean resumeSuccess = ((Boolean) arg).booleanValue();
                    if (resumeSuccess) {
                        temp.playing = true;
                        if (temp.playerListener != null) {
                            temp.playerListener.onStart();
                        }
                        temp.scheduleStateQuery(2);
                    } else {
                        temp.playing = false;
                        temp.handleError(2, 210040, 210012);
                    }
                    break;
                case 4:
                    LogBridge.logError(TAG, " play call back stop");
                    boolean succ = ((Boolean) arg).booleanValue();
                    if (succ) {
                        temp.handleStop();
                    } else {
                        temp.handleError(2, 210030, 210012);
                    }
                    break;
                case DlnaControlHandler.EVENT_SEEK:
                    // After a seek, the message-8 timer is restarted only while the media is
                    // playing.
                    if (temp.playing) {
                        temp.handleStart();
                    }
                    break;
                case DlnaControlHandler.EVENT_POSITION_INFO:

                    HashMap<String, Long> timeInfo = (HashMap<String, Long>) arg;
                    try {
                        // Values are integer-divided by 1000, e.g. position 98500 becomes 98,
                        // which matches the seconds used for MS_PER_SECOND delays below.
                        long position = (timeInfo.get("position")).longValue() / 1000;
                        long duration = (timeInfo.get("duration")).longValue() / 1000;
                        // The message-8 timer is restarted even when both values are zero and
                        // nothing is reported.
                        temp.handleStart();
                        if (duration == 0 && position == 0) {
                            return;
                        }
                        temp.position = position;
                        temp.duration = duration;
                        LogBridge.logInfo(TAG, "duration is :" + temp.duration + " position is " + temp.position);
                        temp.notifyPosition(temp.duration, temp.position);
                        // With either value at zero, no end-of-media check is possible, so only
                        // the position is reported.
                        if (temp.duration == 0 || temp.position == 0) {
                            return;
                        }
                        // Position equal to the duration, or one second past it, counts as
                        // finished: pending timers are dropped and the stop (message 6) is sent at
                        // once.
                        if (temp.duration == temp.position || temp.duration == (temp.position - 1)) {
                            temp.cancelStopCheck();
                            temp.cancelStateQuery();
                            if (temp.playerHandler != null) {
                                temp.playerHandler.removeMessages(6);
                                temp.playerHandler.sendEmptyMessage(6);
                            }
                            return;
                        }
                        // Near the end, a stop is queued after the remaining seconds. For example,
                        // duration 100 and position 97 give a stop in 3000 ms, and updates
                        // starting at 1 second then report 98, 99 and 100 through event 14.
                        temp.remainingSeconds = (temp.duration - temp.position);
                        if ((temp.duration > temp.position) && temp.remainingSeconds <= 5) {
                            if (temp.playerHandler != null) {
                                temp.cancelStopCheck();
                                temp.cancelStateQuery();
                                // send the stop once the remaining seconds have passed
                                temp.playerHandler.removeMessages(6);
                                temp.playerHandler.sendEmptyMessageDelayed(6, MS_PER_SECOND * temp.remainingSeconds);
                                temp.scheduleTimeUpdate(1);
                            }
                        }
                    } catch (Exception e) {
                        LogBridge.logWarning(TAG, e);
                    }
                    break;
                case DlnaControlHandler.EVENT_MUTE:
                    String result = (String) arg;
                    boolean mute = ONE.equalsIgnoreCase(result);
                    break;
                case DlnaControlHandler.EVENT_MAX_VOLUME:
                    // The max and current volume answers only fill the cache; nothing is sent back
                    // to the renderer.
                    int max = ((Integer) arg).intValue();
                    temp.maxVolume = max;
                    break;
                case DlnaControlHandler.EVENT_VOICE:
                    int volume = ((Integer) arg).intValue();
                    temp.currentVolume = volume;//保存当前音量, 添加/减少使用
                    break;
                case DlnaControlHandler.EVENT_TRANSPORT_STATE:

                    // A null state ends the handling without re-queuing the state query.
                    if (arg == null) {
                        return;
                    }
                    String state = arg.toString();
                    LogBridge.logInfo(TAG, "state------>" + state);
                    // States are compared with equals here, unlike the contains test in
                    // upnpEventListener.
                    if (!TextUtils.isEmpty(state)) {
                        if (state.equals(STATE_PLAYING)) {
                            LogBridge.logInfo(TAG, "state------> " + STATE_PLAYING + " ");
                            if ((temp.playerListener != null) && (!temp.playing)) {
                                temp.playerListener.onStart();
                            }
                            temp.playing = true;
                            temp.handleStart();
                        } else if (state.equals(STATE_REL_TIME)) {
                            temp.handleStart();
                        } else if (state.equals(STATE_STOPPED)) {
                            LogBridge.logInfo(TAG, "state------> " + STATE_STOPPED + " ");
                            // A STOPPED report inside the restart window comes from the stop that
                            // start sent for the previous media, so it is taken as the new media
                            // playing.
                            if (temp.isRestarting) {
                                temp.playing = true;
                                temp.handleStart();
                                return;
                            }
                            // Returns without re-queuing the state query; handleStop clears the
                            // queue anyway.
                            temp.handleStop();
                            return;
                        } else if (state.equals(STATE_PAUSED)) {
                            LogBridge.logInfo(TAG, "state------> PAUSED ");
                            if ((temp.playerListener != null) && (temp.playing)) {
                                temp.playerListener.onPause();
                            }
                            temp.playing = false;
                            // Pausing drops the pending message 8 so it does not fire while
                            // paused.
                            temp.cancelStopCheck();
                        }
                    }
                    // Polling loop: each non-null state answer, including unknown or empty ones,
                    // re-queues the next query one second later.
                    temp.scheduleStateQuery(1);
                    break;

                case 13:
                    LogBridge.logError(TAG, "image play call back");
                    temp.reportPush(3);
                    if (temp.playerListener != null) {
                        temp.playerListener.onStart();
                    }
                    break;
                case 14:
                    if (arg == null) return;
                    // arg is a Message whose arg1 counts seconds since the near-end updates began.
                    // While the count is within remainingSeconds, the reported position moves
                    // forward by that count and the next count is scheduled.
                    int timer = ((Message) arg).arg1;
                    if (timer <= temp.remainingSeconds) {
                        temp.notifyPosition(temp.duration, temp.position + timer);
                        temp.scheduleTimeUpdate(timer + 1);
                    }
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * Builds a Device from a parsed description document; returns null when the root or its
     * "device" child is missing.
     */
    private Device parseDevice(Node rootNode) {
        if (rootNode == null) {
            return null;
        }
        Node node = rootNode.getNode("device");
        if (null == node) {
            return null;
        }

        return new Device(rootNode, node);
    }

    public DlnaPlayerControl() {
    }

    private void notifyPosition(long duration, long position) {
        if (playerListener != null) {
            playerListener.onPositionUpdate(duration, position);
        }
    }

    /**
     * Replaces any pending message 11 with a single one due in MS_PER_SECOND, so at most one state
     * query waits in the queue.
     */
    private void scheduleStateQuery(int delay) {
        LogBridge.logInfo(TAG, "--->" + delay);
        if (playerHandler != null) {
            playerHandler.removeMessages(11);
            playerHandler.sendEmptyMessageDelayed(11, MS_PER_SECOND);
        }
    }

    /**
     * Queues message 12 one second later, with the second counter in arg1; each call adds a
     * message without removing earlier ones.
     */
    private void scheduleTimeUpdate(int delay) {
        if (playerHandler != null) {
            Message message = Message.obtain();
            message.what = 12;
            message.arg1 = delay;
            playerHandler.sendMessageDelayed(message, MS_PER_SECOND);
        }
    }


    private void sendInit() {
        playerHandler.sendEmptyMessage(1);
    }


    /**
     * Restarts the one-second message-8 timer, except for play type 103, and counts the call in
     * startCount.
     */
    private void handleStart() {
        LogBridge.logInfo(TAG, "start " + playing);
        if (playerHandler != null && (playerHandler.getPlayType() != 103)) {
            playerHandler.removeMessages(8);
            playerHandler.sendEmptyMessageDelayed(8, MS_PER_SECOND);
        }
        startCount++;
    }

    private void cancelStateQuery() {
        if (playerHandler != null) {
            playerHandler.removeMessages(11);
        }
    }

    /**
     * Needs playerHandler set, that is, init has run and releaseHandler has not. It clears every
     * queued message and callback, then decides after STOP_CHECK_DELAY_MS.
     */
    private void handleStop() {
        // The answer to the stop that start() sends for the previous media: the new media's
        // queued play and the restart's end must stay.
        if (isRestarting) {
            return;
        }
        playerHandler.removeCallbacksAndMessages(null);
        playerHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Once released, the handler and thread are torn down here; the cancel calls after
                // this line check for null themselves.
                if (released) {
                    releaseHandler();
                }
                playing = false;
                cancelStopCheck();
                cancelStateQuery();
                if (isRestarting) {
                    return;
                }
                LogBridge.logInfo(TAG, "stopTypeCheck() -> duration is :" + duration + " position is " + position);
                if (playerListener != null) {
                    // Ending within 5 seconds of a known duration counts as completion, e.g.
                    // duration 120 and position 116 give onCompletion, while position 60 gives
                    // onStop.
                    if ((duration - position <= 5) && duration > 0) {
                        playerListener.onCompletion();
                    } else {
                        playerListener.onStop();
                    }
                }

                stopCurrent();
                // Resetting these keeps the next start from reporting a stop for media that has
                // already ended.
                remainingSeconds = 0;
                duration = 0;
                position = 0;
            }
        }, STOP_CHECK_DELAY_MS);
    }

    @Override
    public void init(Context context, BrowserInfo info, LelinkServiceInfo serviceInfo) {
        super.init(context, info, serviceInfo);
        if (workerThread == null) {
            Preference.getInstance().put("key_cur_report_uri", Session.getInstance().getPushUri());
            LogBridge.logInfo(TAG, "start create dlna player");
            workerThread = new HandlerThread("CybergarageThread");
            workerThread.start();
            playerHandler = new DlnaControlHandler(context, workerThread.getLooper());
            playerHandler.setLocalAddress(sessionId);
            eventWrapper = new DlnaEventListenerWrapper(this);
            playerHandler.setCallback(eventWrapper);
            try {
                URL url = new URL((String) info.getExtras().get("dlna_location"));
                Device device = parseDevice(UPnP.getXMLParser().parse(url));
                if (!TextUtils.isEmpty(device.getManufacture())) {
                    // The manufacturer match ignores case, e.g. "HUAWEI Technologies" sets
                    // isHuawei to true.
                    isHuawei = device.getManufacture().toLowerCase().contains("huawei");
                }
                LogBridge.logInfo(TAG, device.getFriendlyName() + " " + device.getManufacture() + "  " + device.getManufactureURL() + "is huawei " + isHuawei);
                String ssdpData = (String) info.getExtras().get("ssdp_packet_data");
                // When an SSDP packet was stored as a string, its bytes are attached to the
                // device.
                if (!TextUtils.isEmpty(ssdpData)) {
                    device.setSSDPPacket(new SSDPPacket(ssdpData.getBytes(), ssdpData.getBytes().length));
                }
                setDevice(device);
                playerHandler.addEventListener(upnpEventListener);
                playerHandler.isDeviceReady(device);
                LogBridge.logInfo(TAG, "isSubscribe  ");
                // Message 1 is queued only after the device, listener and readiness check are set
                // on the handler.
                sendInit();
            } catch (Exception e) {
                LogBridge.logWarning(TAG, e);
            }
        }
    }

    public void setDevice(Device device) {
        LogBridge.logInfo(TAG, "start createset device");
        if (playerHandler != null) {
            playerHandler.setDevice(device);
        }
    }

    @Override
    public void addVolume() {
        if (workerThread == null) {
            LogBridge.logInfo(TAG, "setVoice HandlerThread is null");
            return;
        }
        if (currentVolume >= maxVolume) {
            currentVolume = maxVolume;
            return;
        } else {
            currentVolume += 10;
            if (currentVolume > maxVolume) {
                currentVolume = maxVolume;
            }
        }
        LogBridge.logInfo(TAG, "add vlume " + maxVolume + " " + currentVolume);
        Message msg = Message.obtain();
        msg.what = 10;
        msg.obj = currentVolume;
        playerHandler.sendMessage(msg);
    }

    /**
     * Clears the queue, releases the handler, drops the UPnP listener and quits the thread.
     * Nulling workerThread makes the guard in every command method return early afterwards.
     */
    public void releaseHandler() {
        if (playerHandler != null) {
            playerHandler.removeCallbacksAndMessages(null);
            playerHandler.release();
            playerHandler.removeEventListener(upnpEventListener);
        }
        if (workerThread != null) {
            workerThread.quit();
        }
        workerThread = null;
        playerHandler = null;
        if (eventWrapper != null) {
            eventWrapper.playerRef = null;
            eventWrapper = null;
        }
    }


    public void cancelStopCheck() {
        if (playerHandler != null) {
            playerHandler.removeMessages(8);
        }
    }

    @Override
    public void pause() {
        if (workerThread == null) {
            LogBridge.logInfo(TAG, "HandlerThread is null");
            return;
        }
        Message message = Message.obtain();
        message.what = 3;
        playerHandler.sendMessage(message);
    }

    @Override
    public void release() {
        synchronized (this) {
            super.release();
            if (DeviceModeChecker.shouldStopOnRelease()) {
                stop();
            } else {
                playing = false;
                cancelStopCheck();
                cancelStateQuery();
                releaseHandler();
            }
        }
    }

    @Override
    public void resume() {
        if (workerThread == null) {
            LogBridge.logInfo(TAG, "HandlerThread is null");
            return;
        }
        Message message = Message.obtain();
        message.what = 5;
        playerHandler.sendMessage(message);
    }

    @Override
    public void seekTo(int msec) {
        if (workerThread == null) {
            LogBridge.logInfo(TAG, "HandlerThread is null");
            return;
        }
        Message message = Message.obtain();
        message.what = 7;
        message.arg1 = msec * MS_PER_SECOND;
        playerHandler.sendMessage(message);

    }

    @Override
    public void setOption(int category, Object... args) {

    }


    @Override
    public void setPlayerListener(ILelinkPlayerListener listener) {
        playerListener = listener;
    }

    @Override
    public void setVolume(int volume) {
        if (workerThread == null) {
            LogBridge.logInfo(TAG, "setVoice HandlerThread is null");
            return;
        }
        LogBridge.logInfo(TAG, "max vlume " + maxVolume + " " + currentVolume);
        Message msg = Message.obtain();
        msg.what = 10;
        msg.obj = volume;
        playerHandler.sendMessage(msg);
    }

    @Override
    public void start() {
        synchronized (this) {
            super.start();
            if (position > 0) {
                reportStop(Preference.getInstance().get("key_cur_report_uri", ""), mediaType);
            }
            if (playerInfo != null) {
                mediaType = playerInfo.getType();
            }
            if (workerThread == null) {
                LogBridge.logInfo(TAG, "HandlerThread is null");
                return;
            }
            sessionId = IdGenerator.generateSessionId();
            playerHandler.setLocalAddress(sessionId);
            startCount = 0;
            // Set before the stop below, so its answer counts as part of the restart too.
            isRestarting = true;
            // The queue is cleared before stop() so the fresh stop is not removed, and no stale
            // timer or query survives into the new media.
            playerHandler.removeCallbacksAndMessages(null);
            stop();
            duration = 0;
            position = 0;
            playing = false;
            cancelStopCheck();
            Message message = Message.obtain();
            message.what = 2;
            message.obj = playerInfo;
            playerHandler.sendMessageDelayed(message, 500);
            playerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isRestarting = false;
                    LogBridge.logInfo(TAG, "-- > isHuaweiDev " + isHuawei + " mDuration " + duration);
                }
            }, 3000);
        }
    }

    @Override
    public void stop() {
        playing = false;
        startCount = 0;
        if (workerThread == null) {
            LogBridge.logInfo(TAG, "HandlerThread is null");
            return;
        }
        cancelStopCheck();
        cancelStateQuery();
        Message message = Message.obtain();
        message.what = 6;
        playerHandler.sendMessage(message);
    }

    @Override
    public void subVolume() {
        if (workerThread == null) {
            LogBridge.logInfo(TAG, "setVoice HandlerThread is null");
            return;
        }
        if (currentVolume <= 0) {
            currentVolume = 0;
            return;
        } else {
            currentVolume -= 10;
            if (currentVolume < 0) {
                currentVolume = 0;
            }
        }
        LogBridge.logInfo(TAG, "sub vlume " + maxVolume + " " + currentVolume);
        Message msg = Message.obtain();
        msg.what = 10;
        msg.obj = currentVolume;
        playerHandler.sendMessage(msg);
    }
}
