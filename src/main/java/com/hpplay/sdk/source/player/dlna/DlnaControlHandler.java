/*
 * Runs DLNA playback control on a handler looper. Callers post messages, and the what value of
 * each selects a private action. That action calls the DlnaController built in the constructor
 * against the device given to setDevice, then reports the outcome through the DlnaEventCallback as
 * an event code plus a value. The player info stored by play is shared state: getPositionInfo
 * reads its start position to queue a one-time seek message back onto this handler, and
 * getPlayType reads its type. With no device set an action only logs an error, and with no
 * callback nothing is reported, so setDevice and setCallback come before any message is posted.
 */
package com.hpplay.sdk.source.player.dlna;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.hpplay.cybergarage.upnp.Device;
import com.hpplay.cybergarage.upnp.event.EventListener;
import com.hpplay.cybergarage.xml.XML;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.protocol.PacketBuilder;
import com.hpplay.sdk.source.util.LogBridge;

import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;

//播放控制消息
public class DlnaControlHandler extends Handler {
    private static final String TAG = "DLNAControlHandler";
    /**
     * These codes are passed to DlnaEventCallback.onEvent; handleMessage reads msg.what by its own
     * mapping of the same numbers, for example what 2 starts play.
     */
    public static final int EVENT_PLAY = 1;
    public static final int EVENT_PAUSE = 2;
    public static final int EVENT_RESUME = 3;
    public static final int EVENT_SEEK = 5;
    public static final int EVENT_POSITION_INFO = 6;
    public static final int EVENT_MEDIA_DURATION = 7;
    public static final int EVENT_VOICE = 8;
    public static final int EVENT_MUTE = 9;
    public static final int EVENT_MAX_VOLUME = 10;
    public static final int EVENT_TRANSPORT_STATE = 11;
    public static final int EVENT_SET_VOICE = 12;
    /**
     * A duration reply equal to this text counts as a failed read in getMediaDuration and triggers
     * a retry.
     */
    private static final String RESULT_NOT_IMPLEMENTED = "NOT_IMPLEMENTED";
    private DlnaController controller;
    private Device device;
    /**
     * Media length in whole seconds from the latest getMediaDuration call; 0 until a duration is
     * read or when parsing fails.
     */
    private int mediaDuration;
    private DlnaEventCallback callback;
    private String localAddress;
    /**
     * Counts getMediaDuration retries; only play resets it to 0, so the limit of three retries
     * covers all duration queries after one play.
     */
    private int retryCount;
    /**
     * Set by play; getPositionInfo clears it after queuing the start-position seek, after which
     * getPlayType returns 0 and setStartPosition has no effect.
     */
    private LelinkPlayerInfo playerInfo;

    /**
     * The looper decides which thread runs every action; the controller is built once here from
     * the session UID and is freed only by release.
     */
    public DlnaControlHandler(final Context context, Looper looper) {
        super(looper);
        if (controller == null) {
            controller = new DlnaControllerImpl(Session.getInstance().getUID());
        }
    }

    /**
     * 设置音量值
     */
    private void setVoice(Device device, final int value) {
        // Reports EVENT_SET_VOICE with the requested value when the renderer accepts it and -1
        // when it does not; a null device reports nothing.
        synchronized (this) {
            if (device != null) {
                boolean isSuceess = controller.setVolume(device, value);
                if (callback != null) {
                    callback.onEvent(EVENT_SET_VOICE, isSuceess ? value : -1);
                }
            } else {
                LogBridge.logError(TAG, "setVoice device is null");
            }
        }
    }


    /**
     * 设置播放进度跳转
     */
    private void seek(Device device, long position) {
        synchronized (this) {
            if (device != null) {
                // position is in milliseconds; the start-position path in getPositionInfo supplies
                // seconds times 1000, and the controller receives the formatted string, not the
                // number.
                String targetProgress = HapplayUtils.millisToFormat(position);
                LogBridge.logDebug("seek", "seek target p " + targetProgress);
                boolean seekResult = controller.seek(device, targetProgress);
                if (seekResult) {
                    LogBridge.logDebug(TAG, "seek success");
                } else {
                    LogBridge.logDebug(TAG, "seek failed..");
                }
                if (callback != null) {
                    callback.onEvent(EVENT_SEEK, seekResult);
                }
            } else {
                LogBridge.logError(TAG, "seek device is null");
            }
        }
    }

    /**
     * 设置速度快进，暂不支持
     *
     * @param isForward 是否快进，否则快退
     */
    private void fastGoOrBack(Device device, final String value, boolean isForward) {
        synchronized (this) {
            LogBridge.logInfo(TAG, "fastGoOrBack");
            int tmp = 0;
            if (isForward) {
                tmp = parseDuration(value) + 10;
                if (tmp > mediaDuration) {
                    tmp = mediaDuration;
                }
            } else {
                tmp = parseDuration(value);
            }
        }
    }

    /**
     * 播放
     */
    private boolean play(Device device, final LelinkPlayerInfo playerInfo) {
        synchronized (this) {
            // Stored before the device check, so getPositionInfo and getPlayType see this request
            // even if the push fails; retryCount restarts so getMediaDuration gets three fresh
            // retries.
            this.playerInfo = playerInfo;
            retryCount = 0;
            if (device != null) {
                if (playerInfo == null || TextUtils.isEmpty(playerInfo.getUrl())) {
                    return false;
                }
                // One trailing ampersand is removed in place on the caller's object, so later
                // getUrl calls also see the shorter URL; for example "?a=1&" becomes "?a=1".
                if (playerInfo.getUrl().endsWith("&")) {
                    playerInfo.setUrl(playerInfo.getUrl().substring(0, playerInfo.getUrl().length() - 1));
                }
                String name = "DLNA-Video";
                if (playerInfo.getMediaAsset() != null && !TextUtils.isEmpty(playerInfo.getMediaAsset().getName())) {
                    try {
                        // The single-argument decode uses the platform default charset; a
                        // malformed percent sequence throws IllegalArgumentException, and then the
                        // raw name is kept.
                        name = URLDecoder.decode(playerInfo.getMediaAsset().getName());
                    } catch (IllegalArgumentException e) {
                        LogBridge.logWarning(TAG, e);
                        name = playerInfo.getMediaAsset().getName();
                    }
                }
                String url = playerInfo.getUrl().trim();
                // Only when a local path is set is the URL percent-decoded as UTF-8; on any
                // failure the trimmed URL is used unchanged.
                if (!TextUtils.isEmpty(playerInfo.getLocalPath())) {
                    try {
                        url = URLDecoder.decode(url, "utf-8");
                    } catch (Exception e) {
                        LogBridge.logWarning(TAG, e);
                    }
                }
                // Stays "0" for any type other than 101, 102 and 103, and that string is then sent
                // as the metadata.
                String metaData = "0";
                if (playerInfo.getType() == 102) {
                    metaData = new PacketBuilder().setPushUri(Session.getInstance().getPushUri()).setMediaName(name).setTitle(name).
                            setLocalAddress(localAddress).setRestricted("1").setParentId("0").setUpnpClass("object.item.videoItem").setProtocolInfo("\"http-get:*:video/mp4:*;DLNA.ORG_OP=01;\" ").setResourceUrl(XML.escapeXMLChars(url)).asVideo().toXml(false);
                } else if (playerInfo.getType() == 103) {
                    // Photo size comes from the file length for a plain local path, otherwise from
                    // available() on a content stream; any error leaves it 0 and the push still
                    // goes ahead.
                    int picSize = 0;
                    try {
                        if (!TextUtils.isEmpty(playerInfo.getLocalPath()) && playerInfo.getLoaclUri() == null) {
                            picSize = (int) new File(playerInfo.getLocalPath()).length();
                        } else if (playerInfo.getLoaclUri() != null) {
                            InputStream inputStream = HapplayUtils.getApplication().getContentResolver().openInputStream(playerInfo.getLoaclUri());
                            try {
                                picSize = inputStream.available();
                            } finally {
                                if (inputStream != null) {
                                    inputStream.close();
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogBridge.logWarning(TAG, e);
                    }
                    metaData = new PacketBuilder().setPushUri(Session.getInstance().getPushUri()).setLocalAddress(localAddress).setResourceUrl(XML.escapeXMLChars(url)).setSize(picSize).asPhoto().toXml(false);
                } else if (playerInfo.getType() == 101) {
                    // The default "DLNA-Video" and any decoded name containing "Video" are
                    // replaced by "DLNA-Music".
                    if (name.contains("Video")) {
                        name = "DLNA-Music";
                    }
                    metaData = new PacketBuilder().setPushUri(Session.getInstance().getPushUri()).setTitle(name).setProtocolInfo("\"http-get:*:audio/mp3:*;DLNA.ORG_OP=01;\" ").setLocalAddress(localAddress).setResourceUrl(XML.escapeXMLChars(url)).asMusic().toXml(false);
                }
                LogBridge.logInfo(TAG, "metaData---> " + metaData);
                boolean isSuceess = controller.setAvTransportUri(device, url, metaData);
                if (isSuceess) {
                    LogBridge.logInfo(TAG, "play success");
                } else {
                    LogBridge.logInfo(TAG, "play failed");
                    // Only video gets a second attempt, and it passes the URL from playerInfo,
                    // untrimmed and undecoded, as the transport URI; other types keep the first
                    // result.
                    if (playerInfo.getType() == 102) {
                        // 重试时使用默认名称和未转义的地址
                        metaData = new PacketBuilder().setPushUri(Session.getInstance().getPushUri()).setMediaName("DLNA-Video").setTitle("DLNA-Video").
                                setLocalAddress(localAddress).setRestricted("1").setParentId("0").setUpnpClass("object.item.videoItem").setProtocolInfo("\"http-get:*:video/mp4:*;DLNA.ORG_OP=01;\" ").setResourceUrl(url).asVideo().toXml(false);
                        isSuceess = controller.setAvTransportUri(device, playerInfo.getUrl(), metaData);
                    }
                    LogBridge.logInfo(TAG, "play agin " + isSuceess);
                }
                if (callback != null) {
                    // Photos are reported under event code 13 and every other type under
                    // EVENT_PLAY, both with the final success flag.
                    if (playerInfo.getType() != 103) {
                        callback.onEvent(EVENT_PLAY, isSuceess);
                    } else if (playerInfo.getType() == 103) {
                        callback.onEvent(13, isSuceess);
                    }
                }
                return isSuceess;
            } else {
                LogBridge.logError(TAG, "play device is null");
                return false;
            }
        }
    }

    /**
     * 解析hh:mm:ss格式的时间为秒数
     */
    public static int parseDuration(String inDurationDesc) {
        if (TextUtils.isEmpty(inDurationDesc)) {
            return 0;
        }
        // Only two or three tokens are summed: "01:02:03" gives 3600+120+3 = 3723 and "5:07" gives
        // 307, while a single number such as "42" gives 0.
        String[] tokens = inDurationDesc.split(":");
        int duration = 0;
        try {
            if (tokens.length == 3) {// hr:min:sec
                duration += Integer.parseInt(tokens[0]) * 60 * 60;
                duration += Integer.parseInt(tokens[1]) * 60;
                duration += Integer.parseInt(tokens[2]);
            } else if (tokens.length == 2) {// min:sec
                duration += Integer.parseInt(tokens[0]) * 60;
                duration += Integer.parseInt(tokens[1]);
            }
            return duration;
        } catch (NumberFormatException e) {
            LogBridge.logWarning(TAG, e);
        }
        return duration;
    }

    public static String formatUnit(int times) {
        LogBridge.logInfo(TAG, "unitFormat");
        String result;
        // Pads a single digit to two: 7 gives "07", values 10 through 60 print as they are, and
        // negatives or values above 60 give "00".
        if (times >= 0 && times < 10) {
            result = "0" + Integer.toString(times);
        } else if (times >= 10 && times <= 60) {
            result = times + "";
        } else {
            result = "00";
        }
        return result;
    }

    /**
     * //生成人工播放时长：0-->(00：00：00),2334-->（00：38：54）
     */
    public static String secToTime(int seconds) {
        LogBridge.logInfo(TAG, "secToTime");
        String time = "";
        if (seconds <= 0) {
            return "00:00:00";
        } else {
            int minute = seconds / 60;
            if (minute < 60) {
                int second = seconds % 60;
                return "00:" + formatUnit(minute) + ":" + formatUnit(second);
            } else {
                // For 3725 seconds: minute 62, hour 1, minute 62 % 60 = 2, second 3725-3600-120 =
                // 5, giving "01:02:05"; from 100 hours (360000 s) on the result is fixed at
                // "99:59:59".
                int hour = minute / 60;
                if (hour > 99) {
                    return "99:59:59";
                }
                minute = minute % 60;
                int second = seconds - hour * 60 * 60 - minute * 60;
                time = formatUnit(hour) + ":" + formatUnit(minute) + ":" + formatUnit(second);
            }
        }
        return time;
    }

    /**
     * 刷新手机端音量
     */
    private void refreshVolume(Device device) {
        // Each of the three calls reports its own callback event, max volume then current volume
        // then mute, and a failure in one does not stop the others.
        getMaxVolume(device);
        updateVoice(device);
        getMute(device);
    }

    /**
     * 获取当前静音状态
     */
    private void getMute(Device device) {
        if (device == null) {
            LogBridge.logError(TAG, "getMute device is null");
            return;
        }
        // A null reply means the query failed, and it is still passed to the callback under
        // EVENT_MUTE.
        String isMute = controller.getMute(device);
        if (isMute == null) {
            LogBridge.logDebug(TAG, "get mute failed...");
        } else {
            LogBridge.logDebug(TAG, "get mute success");
        }
        if (callback != null) {
            callback.onEvent(EVENT_MUTE, isMute);
        }

    }

    /**
     * 暂停播放
     */
    private boolean pause(Device device) {
        synchronized (this) {
            if (device != null) {
                boolean isSucess = controller.pause(device);
                LogBridge.logInfo(TAG, "pause isSucess-->" + isSucess);
                if (callback != null) {
                    callback.onEvent(EVENT_PAUSE, isSucess);
                }
                return isSucess;
            } else {
                LogBridge.logError(TAG, "pause device is null");
                return false;
            }
        }
    }

    /**
     * 继续播放
     */
    private boolean resume(Device device) {
        synchronized (this) {
            if (device != null) {
                boolean isSucess = controller.resume(device);
                if (callback != null) {
                    callback.onEvent(EVENT_RESUME, isSucess);
                }
                return isSucess;
            } else {
                LogBridge.logError(TAG, "resume device is null");
                return false;
            }
        }
    }

    /**
     * 停止播放
     */
    private boolean stop(Device device) {
        synchronized (this) {
            if (device != null) {
                boolean isSucess = controller.stop(device);
                if (callback != null) {
                    // Stop is reported under code 4, which has no named constant here.
                    callback.onEvent(4, isSucess);
                }
                return isSucess;
            } else {
                LogBridge.logError(TAG, "stop device is null");
                return false;
            }
        }

    }

    /**
     * 获取播放进度
     */
    private void getPositionInfo(Device device) {
        synchronized (this) {
            if (device != null) {
                try {
                    HashMap<String, Long> pos = controller.getPositionInfo(device);
                    if (callback != null && pos != null) {
                        LogBridge.logInfo(TAG, "Get position info and the value is " + pos.size());
                        // The first poll with a positive duration while a start position is
                        // pending queues message 7. Its arg1 is the start position times 1000, so
                        // 30 s becomes 30000 ms, and handleMessage turns it into a seek. Clearing
                        // playerInfo makes this happen once.
                        if (playerInfo != null && playerInfo.getStartPosition() > 0 && pos.get("duration") > 0) {
                            Message message = Message.obtain();
                            message.what = EVENT_MEDIA_DURATION;
                            message.arg1 = playerInfo.getStartPosition() * 1000;
                            sendMessage(message);
                            LogBridge.logInfo(TAG, "start seek to startPosition : " + playerInfo.getStartPosition());
                            playerInfo = null;
                        }
                        // The position map is still reported in the same poll that queued the
                        // seek.
                        callback.onEvent(EVENT_POSITION_INFO, pos);
                    } else {
                        // When the renderer returns no position, the seek is queued anyway and the
                        // start position is zeroed so it is not repeated; here playerInfo stays
                        // set, unlike the branch above.
                        if (pos == null && playerInfo != null && playerInfo.getStartPosition() > 0) {
                            LogBridge.logInfo(TAG, "-- send seek to startPosition msg --");
                            Message message = Message.obtain();
                            message.what = EVENT_MEDIA_DURATION;
                            message.arg1 = playerInfo.getStartPosition() * 1000;
                            playerInfo.setStartPosition(0);
                            sendMessage(message);
                            return;
                        }
                        LogBridge.logInfo(TAG, "start seek to startPosition : " + (pos == null) + "  " + (callback == null));
                    }
                } catch (Exception e) {
                    LogBridge.logWarning(TAG, e);
                }
            } else {
                LogBridge.logInfo(TAG, "getPositionInfo device is null");
            }
        }

    }

    /**
     * 总时长
     */
    private void getMediaDuration(Device device) {
        synchronized (this) {
            if (device != null) {
                // An empty, NOT_IMPLEMENTED or non-positive reply is retried by recursion, at once
                // and without delay, up to three times per play; the monitor is reentrant, so the
                // nested calls do not block.
                String duration = controller.getMediaDuration(device);
                mediaDuration = parseDuration(duration);
                LogBridge.logDebug(TAG, "Get media duration and the value is " + mediaDuration);
                if (TextUtils.isEmpty(duration) || RESULT_NOT_IMPLEMENTED.equals(duration) || mediaDuration <= 0) {
                    try {
                        LogBridge.logError(TAG, "Get media duration failed, retry later." + "Duration:" + duration + "intLength:" + mediaDuration);
                        if (retryCount < 3) {
                            retryCount++;
                            getMediaDuration(device);
                        }
                    } catch (Exception e) {
                        LogBridge.logWarning(TAG, e);
                    }
                }
                // Every nested call also reports, so one request can yield up to four
                // EVENT_MEDIA_DURATION callbacks; since mediaDuration is a field, the outer ones
                // repeat the last attempt's value.
                if (callback != null) {
                    callback.onEvent(EVENT_MEDIA_DURATION, mediaDuration);
                }
            } else {
                LogBridge.logError(TAG, "getMediaDuration device is null");
            }
        }
    }


    private String getTransportState(Device device) {
        synchronized (this) {
            if (device != null) {
                // The raw state string is reported even when it is null; a null device returns an
                // empty string and reports nothing.
                String trans = controller.getTransportState(device);
                LogBridge.logDebug(TAG, "Get transportState :" + trans);
                if (callback != null) {
                    callback.onEvent(EVENT_TRANSPORT_STATE, trans);
                }
                return trans;
            } else {
                LogBridge.logError(TAG, "getTransportState device is null");
                return "";
            }
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        if (controller != null) {
            controller.release();
        }
    }


    public void setStartPosition(int startPosition) {
        // Has an effect only while playerInfo is set, that is after play and before the first
        // position poll with a positive duration clears it.
        if (playerInfo != null) {
            playerInfo.setStartPosition(startPosition);
        }
    }

    /**
     * 设置当前设备
     */
    public void setDevice(Device device) {
        this.device = device;

    }

    /**
     * 设置事件监听器
     */
    public void addEventListener(EventListener eventListener) {
        if (controller != null) {
            controller.addEventListener(eventListener);
        }
    }

    /**
     * 设置回调
     */
    public void setCallback(DlnaEventCallback callback) {
        this.callback = callback;
    }

    /**
     * 设置当前手机本地ip
     */
    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

    /**
     * 获取当前播放的类型
     */
    public int getPlayType() {
        if (playerInfo != null) {
            return playerInfo.getType();
        }
        return 0;
    }

    /**
     * 移除监听器
     */
    public void removeEventListener(EventListener listener) {
        if (controller != null) {
            controller.removeEventListener(listener);
        }
    }

    /**
     * 设备是否可用
     */
    public boolean isDeviceReady(Device device) {
        if (controller != null) {
            return controller.isReady(device);
        }
        return false;
    }

    /**
     * 获取当前设备的最大音量值
     *
     * @return if <0 ,Warnings
     */
    public int getMaxVolume(Device device) {
        // -1 is returned for a null device, and a renderer reply of zero or less is replaced by
        // 100; the callback gets the same value that is returned.
        int maxVolume = -1;
        if (device != null) {
            maxVolume = controller.getMaxVolume(device);
            if (maxVolume <= 0) {
                maxVolume = 100;
                LogBridge.logInfo(TAG, "get Max Volumn Value failed..");
            }
        } else {
            LogBridge.logError(TAG, "getMaxVolumn Device is null");
        }
        if (callback != null) {
            callback.onEvent(EVENT_MAX_VOLUME, maxVolume);
        }
        return maxVolume;
    }

    /**
     * 获取当前播放设备音量
     *
     * @return 获取失败时为false
     */
    public boolean updateVoice(Device device) {
        if (device == null) {
            LogBridge.logError(TAG, "updateVoice device is null");
            return false;
        }
        int volume = -1;
        volume = controller.getCurrentVolume(device);
        LogBridge.logInfo(TAG, "currentVoice-->" + volume);
        // -1 marks a failed read, and it reaches the callback before the check below, so listeners
        // see it too.
        if (callback != null) {
            callback.onEvent(EVENT_VOICE, volume);
        }
        if (volume == -1) {
            LogBridge.logDebug(TAG, "get current voice failed");
            return false;
        } else {
            LogBridge.logDebug(TAG, "get current voice success");
            return true;
        }
    }


    @Override
    public void handleMessage(Message msg) {
        // Dispatch goes by the numeric what value: 1 refreshes volume, 2 plays msg.obj as
        // LelinkPlayerInfo, 3 pauses, 5 resumes, 6 stops, 7 seeks to arg1 milliseconds, 8 polls
        // position, 9 reads duration, 10 sets volume, 11 reads transport state, 12 forwards the
        // message.
        switch (msg.what) {
            case EVENT_PLAY:
                refreshVolume(device);
                break;
            case EVENT_PAUSE:
                play(device, (LelinkPlayerInfo) msg.obj);
                break;
            case EVENT_RESUME:
                pause(device);
                break;
            case EVENT_SEEK:
                resume(device);
                break;
            case EVENT_POSITION_INFO:
                stop(device);
                break;
            case EVENT_MEDIA_DURATION:
                seek(device, msg.arg1);
                break;
            case EVENT_VOICE:
                LogBridge.logInfo(TAG, "---- start get positionn ---");
                getPositionInfo(device);
                break;
            case EVENT_MUTE:
                getMediaDuration(device);
                break;
            case EVENT_MAX_VOLUME:
                try {
                    // msg.obj can be any object whose text is an integer; a null or non-numeric
                    // obj throws, the error is logged, and the volume is left unchanged.
                    setVoice(device, Integer.valueOf(msg.obj.toString()));
                } catch (Exception e) {
                    LogBridge.logWarning(TAG, e);
                }
                break;
            case EVENT_TRANSPORT_STATE:
                getTransportState(device);
                break;
            case EVENT_SET_VOICE:
                if (callback != null) {
                    // The Message object itself is passed as the event value under code 14.
                    callback.onEvent(14, msg);
                }
                break;
            default:
                break;
        }
        super.handleMessage(msg);
    }
}
