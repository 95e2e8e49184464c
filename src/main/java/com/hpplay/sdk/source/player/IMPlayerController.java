/*
 * Drives playback on a remote receiver through a cloud push channel instead of a direct link. Each
 * control method posts a numbered command or a play request to pushUrl, tagged with sessionId,
 * through the shared PublicCastClient singleton. Replies arrive two ways: the HTTP callback of
 * each request, checked for a "200" result, and the stateListener and resultListener registered in
 * init, which parse JSON pushed back and forward it to playerListener or protocol. init must run
 * before any other method, because it creates castClient and loads the audio and picture support
 * flags.
 */
package com.hpplay.sdk.source.player;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.sdk.source.im.MessageListener;
import com.hpplay.sdk.source.api.ILelinkPlayerListener;
import com.hpplay.sdk.source.bean.MediaAssetBean;
import com.hpplay.sdk.source.bean.PlayerInfoBean;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.push.PublicCastClient;
import com.hpplay.sdk.source.util.LogBridge;
import com.hpplay.sdk.source.util.XorCipher;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMPlayerController extends Player {
    private static final String LOG_TAG = "IMPlayerControl";

    private static final int DEFAULT_TIMEOUT_SECONDS = 2 * 60;
    /**
     * Message type used with protocol.buildMessage for the player info bean; the media asset
     * message uses 0x2 instead.
     */
    private static final int DEFAULT_TYPE = 1;

    private static final int DEFAULT_INT = 0;

    /**
     * Preference keys read in init; a missing entry defaults to false, so that media type is
     * rejected in start.
     */
    public static final String SUPPORT_PIC_KEY = "key_support_pic";
    public static final String SUPPORT_AUDIO_KEY = "key_support_audio";

    private boolean supportAudio;
    private boolean supportPic;
    /**
     * Type of the most recent start, kept so the next start can report a stop for it.
     */
    private int lastType;
    private String pushPath = "/PushUrl";
    /**
     * Built once in the constructor, so a later change to CloudAPI.sGLSBRoot does not reach this
     * instance.
     */
    private String pushUrl;

    private PublicCastClient castClient;

    /**
     * Last length and position reported by state 0 messages; period above 0 tells start that an
     * earlier play reported progress and was not cleared by a state 3 message.
     */
    private int duration;
    private int period;

    public IMPlayerController() {
        pushUrl = CloudAPI.sGLSBRoot + pushPath;

        duration = DEFAULT_INT;
        period = DEFAULT_INT;
    }


    /**
     * Expects JSON with "sid", "st" and an optional "std"; if "sid" or "st" is missing, the whole
     * message is logged and dropped, while a missing "std" leaves -1.
     */
    MessageListener stateListener = new MessageListener() {
        @Override
        public void onMsg(long ssid, String msg) {
            super.onMsg(ssid, msg);
            LogBridge.logDebug(LOG_TAG, "play state" + msg);
            try {
                JSONObject playState = new JSONObject(msg);
                String cabackSid = playState.getString("sid");
                int state = playState.getInt("st");
                int std = -1;
                try {
                    std = playState.getInt("std");
                } catch (Exception e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }

                LogBridge.logDebug(LOG_TAG, "state  " + state
                        + "  cabackSid " + cabackSid + "  sid " + sessionId);
                switch (state) {
                    case 0:
                        try {
                            // Both values arrive as strings; if duration parses but period does
                            // not, duration is updated yet no position callback is made.
                            duration = Integer.valueOf(playState.getString("duration"));
                            period = Integer.valueOf(playState.getString("period"));
                            if (playerListener != null) {
                                playerListener.onPositionUpdate(duration, period);
                            }
                        } catch (Exception e) {
                            LogBridge.logWarning(LOG_TAG, e);
                        }
                        break;
                    case 1:
                        if (playerListener != null) {
                            playerListener.onStart();
                        }
                        break;
                    case 2:
                        if (playerListener != null) {
                            playerListener.onPause();
                        }
                        break;
                    case 3:
                        if (playerListener != null) {
                            // std 0 means completion and 1 means stop; any other value, including
                            // the -1 left when std is absent, falls to the position check: with
                            // duration 120 and period 117 the gap is 3, under 5, so onCompletion
                            // fires, while duration 0 always gives onStop.
                            if (std == 0) {
                                playerListener.onCompletion();
                            } else if (std == 1) {
                                playerListener.onStop();
                            } else {
                                // without an explicit stop reason, treat playback that ended near its duration as completed
                                if (duration - period < 5 && duration > 0) {
                                    playerListener.onCompletion();
                                } else {
                                    playerListener.onStop();
                                }

                            }
                        }
                        // Clearing period here keeps the next start from reporting this finished
                        // play as stopped a second time.
                        stopCurrent();
                        period = 0;
                        break;
                    case 4:
                        handleError(0, 210010, 210011);
                        break;
                }
            } catch (Exception e) {
                LogBridge.logWarning(LOG_TAG, e);
            }
        }
    };

    /**
     * Reverses the encoding in buildPushParams: the "pc" field is XOR-decrypted with the session
     * appSecret, then URL-decoded, then handed to protocol; with no protocol the result is only
     * logged.
     */
    private MessageListener resultListener = new MessageListener() {
        @Override
        public void onMsg(long ssid, String msg) {
            super.onMsg(ssid, msg);
            try {
                JSONObject json = new JSONObject(msg);
                String result = XorCipher.xorDecrypt(json.getString("pc"), Session.getInstance().appSecret);
                try {
                    result = URLDecoder.decode(result, "utf-8");
                    LogBridge.logDebug(LOG_TAG, "result: "
                            + result);
                    if (protocol != null) {
                        protocol.handleResult(result);
                    }
                } catch (UnsupportedEncodingException e) {
                    LogBridge.logWarning(LOG_TAG, e);
                }
            } catch (Exception e) {
                LogBridge.logWarning(LOG_TAG, e);
            }
        }
    };


    @Override
    public void init(Context context, BrowserInfo browserInfo, LelinkServiceInfo info) {
        super.init(context, browserInfo, info);
        // Saves the push URI current at init, which start reads back when it reports a stop for
        // the previous play.
        Preference.getInstance().put("key_cur_report_uri", Session.getInstance().getPushUri());
        PublicCastClient.init(context);
        castClient = PublicCastClient.getInstance();
        castClient.setStateListener(stateListener);
        supportPic = Preference.getInstance().get(SUPPORT_PIC_KEY, false);
        supportAudio = Preference.getInstance().get(SUPPORT_AUDIO_KEY, false);
        PublicCastClient.getInstance().setResultListener(resultListener);
    }

    /**
     * 增加音量
     */
    @Override
    public void addVolume() {
        // Replies go to pushListener, which only logs them, so a failed volume change never
        // reaches playerListener.
        castClient.sendCommand(pushUrl, 6, 0, sessionId, pushListener);
    }

    /**
     * 停止自由投屏
     */
    public void stopMirroring() {
        // Clearing the flag first means a later stop() skips stopping the mirror again.
        mirrorStarted = false;
        if (mirrorManager != null) {
            mirrorManager.stopMirror();
        }
    }

    @Override
    public void pause() {
        castClient.sendCommand(pushUrl, 2, 0, sessionId, new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter asyncHttpParameter) {
                String result = asyncHttpParameter.out.result;
                // Success here only needs "200" somewhere in the reply, looser than the exact
                // match in start and stop.
                if (TextUtils.isEmpty(result) || !result.contains("200")) {
                    handleError(2, 210020, 210012);
                } else {
                    if (playerListener != null) {
                        playerListener.onPause();
                    }
                }
                LogBridge.logDebug(LOG_TAG, "push result -->" + result);
            }
        });
    }

    @Override
    public void release() {
        // Only logs; castClient keeps both listeners registered after release.
        LogBridge.logDebug("inconnect", "realse");
    }

    @Override
    public void resume() {
        castClient.sendCommand(pushUrl, 1, 0, sessionId, new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter asyncHttpParameter) {
                String result = asyncHttpParameter.out.result;
                if (TextUtils.isEmpty(result) || !result.contains("200")) {
                    handleError(2, 210040, 210012);
                } else {
                    if (playerListener != null) {
                        playerListener.onStart();
                    }
                }
                LogBridge.logDebug(LOG_TAG, "push result -->" + result);
            }
        });
    }

    /**
     * 将投屏播放指定在某一时间点上
     */
    @Override
    public void seekTo(int msec) {
        // msec is sent unchanged as the command value, with no range check.
        castClient.sendCommand(pushUrl, 4, msec, sessionId, pushListener);
    }

    @Override
    public void setOption(int type, Object... value) {

    }

    @Override
    public void setPlayerListener(ILelinkPlayerListener listener) {
        playerListener = listener;
    }

    @Override
    public void setVolume(int value) {
        castClient.sendCommand(pushUrl, 5, value, sessionId, pushListener);
    }

    @Override
    public void start() {
        super.start();
        // period above 0 means the previous play reported progress without a state 3 ending, so
        // its stop is reported with the saved URI and the previous type before anything else.
        if (period > 0) {
            reportStop(Preference.getInstance().get("key_cur_report_uri", ""), lastType);
        }

        // With no player info, start ends after that report and makes no listener callback.
        if (playerInfo == null) {
            return;
        }
        // Recorded before the support checks, so a rejected type still becomes lastType.
        lastType = playerInfo.getType();
        // Type 101 needs audio support and 103 needs picture support, both read once in init.
        if ((playerInfo.getType() == 101 && !supportAudio)
                || (playerInfo.getType() == 103 && !supportPic)) {
            handleError(0, 210000, 210003);
            return;
        }

        // Type 2 goes to mirroring and never reaches the push request.
        if (playerInfo.getType() == 2) {
            startMirrorWithIntent("");
            return;
        }

        String url = "";
        try {
            // URLEncoder throws on a null URL; any exception here ends start silently, without an
            // error callback.
            url = URLEncoder.encode(playerInfo.getUrl(), "utf-8");
        } catch (Exception e) {
            LogBridge.logWarning(LOG_TAG, e);
            return;
        }

        LogBridge.logDebug(LOG_TAG, "im player start URL-->" + url);
        // castClient is a shared singleton, so the state listener is set again before each play.
        castClient.setStateListener(stateListener);
        // May be null when there is nothing extra to send; it is passed on as is.
        String playParams = buildPushParams();
        castClient.pushPlay(pushUrl, url, sessionId, playerInfo.getStartPosition()
                , playerInfo.getType(), playParams, new AsyncHttpRequestListener() {
                    @Override
                    public void onRequestResult(AsyncHttpParameter asyncHttpParameter) {
                        String result = asyncHttpParameter.out.result;
                        LogBridge.logDebug(LOG_TAG, "start push result -->" + result);
                        // Only an exact "200" counts as success; then reportPush(4) runs before
                        // onStart.
                        if (!TextUtils.equals(result, "200")) {
                            handleError(0, 210000, 210004);
                        } else {
                            reportPush(4);
                            if (playerListener != null) {
                                playerListener.onStart();
                            }
                        }
                    }
                });
    }

    @Override
    public void stop() {
        // The local mirror is stopped first, but the stop command is sent either way.
        if (mirrorStarted) {
            stopMirroring();
        }
        castClient.sendCommand(pushUrl, 3, 0, sessionId, new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter asyncHttpParameter) {
                String result = asyncHttpParameter.out.result;
                if (!TextUtils.equals(result, "200")) {
                    handleError(2, 210030, 210012);
                } else {
                    // On success the current play is cleared before onStop, as in state 3 of
                    // stateListener.
                    stopCurrent();
                    if (playerListener != null) {
                        playerListener.onStop();
                    }
                }
                LogBridge.logDebug(LOG_TAG, "push result -->" + result);
            }
        });
    }

    /**
     * 减少音量
     */
    @Override
    public void subVolume() {
        // Like addVolume, sends no value and leaves the reply to pushListener.
        castClient.sendCommand(pushUrl, 7, 0, sessionId, pushListener);
    }

    /**
     * Packs up to two protocol messages into a JSON array, URL-encodes it, then XOR-encrypts it
     * with appSecret, the reverse of resultListener. With a header and a media asset both set, the
     * array holds two messages. It returns null when neither message is built, when protocol is
     * null, or when encoding fails. It reads playerInfo without a null check, so it relies on
     * start having checked it.
     */
    private String buildPushParams() {

        JSONArray array = new JSONArray();
        // The header and the loop mode travel in the bean, so without one they are not sent.
        if ((!TextUtils.isEmpty(playerInfo.getHeader()) || -1 != playerInfo.getLoopMode())
                && null != playerInfo.getPlayInfoBean()) {
            PlayerInfoBean playerInfoBean = playerInfo.getPlayInfoBean();
            // Writes session data into the bean held by playerInfo, so these values stay on it
            // after the call.
            playerInfoBean.setHeader(playerInfo.getHeader());
            playerInfoBean.setManifestVer(1);
            playerInfoBean.setSessionId(sessionId);
            playerInfoBean.setLoopMode(playerInfo.getLoopMode());
            playerInfoBean.setUri(Session.getInstance().getPushUri());
            if (protocol != null) {
                array.put(protocol.buildMessage(DEFAULT_TYPE, playerInfoBean.encode().toString(), sessionId, true));
            }
        }

        if (playerInfo.getMediaAsset() != null) {
            MediaAssetBean mediaAsset = playerInfo.getMediaAsset();
            // The asset is stamped with the current push URI before encoding, changing the object
            // held by playerInfo.
            mediaAsset.setUri(Session.getInstance().getPushUri());
            if (protocol != null) {
                array.put(protocol.buildMessage(0x2, mediaAsset.encode().toString(), sessionId, true));
            }
        }
        if (array.length() > 0) {
            String result = array.toString();
            try {
                result = URLEncoder.encode(result, "utf-8");
                result = XorCipher.xorEncrypt(result, Session.getInstance().appSecret);
            } catch (UnsupportedEncodingException e) {
                LogBridge.logWarning(LOG_TAG, e);
                return null;
            }
            return result;
        }
        return null;
    }

    /**
     * Shared by the volume and seek commands; it only logs the reply, so their failures are never
     * reported to playerListener.
     */
    AsyncHttpRequestListener pushListener = new AsyncHttpRequestListener() {
        @Override
        public void onRequestResult(AsyncHttpParameter asyncHttpParameter) {
            String result = asyncHttpParameter.out.result;
            if (TextUtils.equals(result, "200")) {
            }
            LogBridge.logDebug(LOG_TAG, "push result -->" + result);
        }
    };

}
