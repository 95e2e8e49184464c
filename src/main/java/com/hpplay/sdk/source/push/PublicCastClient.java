/*
 * Sends every request as a form post through AsyncManager, adding the user id and app key to each,
 * and hands the relay's answer to the caller's listener. connect also starts a polling thread for
 * that session id; the thread and its callbacks go on only while that id is still the one in
 * mSessionId, so reset, release or a connect for another session ends them at the next check.
 * Listener fields are set on the caller's thread and read in the polling callbacks, hence
 * volatile.
 */
package com.hpplay.sdk.source.push;

import android.content.Context;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.sdk.source.api.ILogReportReceicedListener;
import com.hpplay.sdk.source.api.InteractiveAdListener;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.im.MessageListener;
import com.hpplay.sdk.source.util.LogBridge;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The sender's client of the cloud relay, which passes a push to a receiver on another network.
 * Requests are form posts to the relay's urls; its answer is "200" when it took them. What the
 * receiver says comes back as relay messages, which this client fetches from <root>/Msg for the
 * connected session while one is open: a JSON array of {"kind", "msg"} where kind "connect" goes
 * to the message listener, "state" to the state listener, "result" to the result listener and
 * "log" to the log report listener.
 */
public class PublicCastClient {
    private static final String TAG = "ML::PublicCastClient";
    private static final String MSG_PATH = "/Msg";
    private static final int POLL_INTERVAL_MS = 500;
    /**
     * Commands of sendCommand and pushPlay.
     */
    private static final int CMD_PLAY = 0;

    /**
     * Created once by init; later init calls keep the first instance and its context.
     */
    private static PublicCastClient sInstance;

    private final Context mContext;
    private volatile MessageListener mMessageListener;
    private volatile MessageListener mStateListener;
    private volatile MessageListener mResultListener;
    private volatile ILogReportReceicedListener mLogReportListener;
    private volatile InteractiveAdListener mInteractiveAdListener;
    /**
     * The one session being polled; null means none.
     */
    private volatile String mSessionId;

    private PublicCastClient(Context context) {
        mContext = context;
    }

    public static synchronized void init(Context context) {
        if (sInstance == null) {
            sInstance = new PublicCastClient(context.getApplicationContext());
        }
    }

    /**
     * Null until init ran.
     */
    public static synchronized PublicCastClient getInstance() {
        return sInstance;
    }

    public void setMessageListener(MessageListener listener) {
        mMessageListener = listener;
    }

    public void setStateListener(MessageListener listener) {
        mStateListener = listener;
    }

    public void setResultListener(MessageListener listener) {
        mResultListener = listener;
    }

    public void setLogReportListener(ILogReportReceicedListener listener) {
        mLogReportListener = listener;
    }

    /**
     * Kept for the relay's ad messages, which this relay does not send.
     */
    public void setInteractiveAdListener(InteractiveAdListener listener) {
        mInteractiveAdListener = listener;
    }

    /**
     * Asks the relay to connect this sender (by its name) to the receiver of that id; the
     * receiver's answer comes as a "connect" message of the session.
     */
    public void connect(String url, String name, String token, String receiverId, String sessionId,
            AsyncHttpRequestListener listener) {
        // Only the token is left out when null; the other values go into the form even when null.
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        if (token != null) {
            params.put("token", token);
        }
        params.put("rid", receiverId);
        params.put("sid", sessionId);
        post(url, params, listener);
        // Polling starts as soon as the post is handed off, without waiting for its answer.
        startMessages(sessionId);
    }

    /**
     * Pushes a media url (already url-encoded) with its start position (s), type and the
     * relevant info that goes with it.
     */
    public void pushPlay(String url, String mediaUrl, String sessionId, int startPosition, int type, String params,
            AsyncHttpRequestListener listener) {
        // Example: a push sends the form cmd=0, value=0, sid, url, pos, type, params when given,
        // plus uid and appid added by post.
        Map<String, String> form = command(CMD_PLAY, 0, sessionId);
        form.put("url", mediaUrl);
        form.put("pos", String.valueOf(startPosition));
        form.put("type", String.valueOf(type));
        if (params != null) {
            form.put("params", params);
        }
        post(url, form, listener);
    }

    /**
     * A playback command: 1 resume, 2 pause, 3 stop, 4 seek (value s), 5 volume (value),
     * 6 volume up, 7 volume down.
     */
    public void sendCommand(String url, int cmd, int value, String sessionId, AsyncHttpRequestListener listener) {
        // value goes into the form for every command, whether or not that command reads it.
        post(url, command(cmd, value, sessionId), listener);
    }

    /**
     * Ends the session's messages.
     */
    public void reset() {
        // The polling thread compares this field with its own id, so clearing it stops the loop
        // within one interval and drops answers still on their way.
        mSessionId = null;
    }

    public void release() {
        reset();
        mMessageListener = null;
        mStateListener = null;
        mResultListener = null;
    }

    private Map<String, String> command(int cmd, int value, String sessionId) {
        Map<String, String> form = new HashMap<>();
        form.put("cmd", String.valueOf(cmd));
        form.put("value", String.valueOf(value));
        form.put("sid", sessionId);
        return form;
    }

    private void post(String url, Map<String, String> params, AsyncHttpRequestListener listener) {
        // Added to every form, replacing any uid or appid key the caller put in.
        params.put("uid", Session.getInstance().getUID());
        params.put("appid", Session.getInstance().appKey);
        AsyncHttpParameter parameter = new AsyncHttpParameter(url, HapplayUtils.getMapParams(params));
        parameter.in.requestMethod = 1;
        AsyncManager.getInstance().exeHttpTask(parameter, listener);
    }

    private void startMessages(final String sessionId) {
        mSessionId = sessionId;
        new Thread("PublicCastClient") {
            @Override
            public void run() {
                // A connect for another session replaces the field, so this loop ends and the new
                // session's thread takes over.
                while (sessionId.equals(mSessionId)) {
                    AsyncHttpParameter parameter = new AsyncHttpParameter(CloudAPI.sGLSBRoot + MSG_PATH, "sid=" + sessionId);
                    // Requests are not awaited: a new one goes out every 500 ms even when earlier
                    // answers are slow, so several may be in flight at once.
                    AsyncManager.getInstance().exeHttpTask(parameter, new AsyncHttpRequestListener() {
                        @Override
                        public void onRequestResult(AsyncHttpParameter answer) {
                            // Checked again on the answer, since it may arrive after reset or a
                            // new connect.
                            if (sessionId.equals(mSessionId)) {
                                dispatch(answer.out.result);
                            }
                        }
                    });
                    try {
                        // An interrupt ends the thread at once, even while its session is still
                        // current.
                        Thread.sleep(POLL_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }.start();
    }

    private void dispatch(String messages) {
        if (messages == null) {
            return;
        }
        try {
            // Example: [{"kind":"state","msg":{"p":1}}] calls the state listener with the current
            // time and the text {"p":1}; a missing msg gives an empty string.
            JSONArray list = new JSONArray(messages);
            for (int i = 0; i < list.length(); i++) {
                JSONObject message = list.getJSONObject(i);
                String kind = message.optString("kind");
                String msg = message.opt("msg") == null ? "" : message.opt("msg").toString();
                // Unknown kinds, and known kinds whose listener is null, are dropped; "log"
                // matches no MessageListener and so reaches only the log report listener.
                MessageListener listener = "connect".equals(kind) ? mMessageListener
                        : "state".equals(kind) ? mStateListener : "result".equals(kind) ? mResultListener : null;
                if (listener != null) {
                    listener.onMsg(System.currentTimeMillis(), msg);
                } else if ("log".equals(kind) && mLogReportListener != null) {
                    mLogReportListener.onReceive(msg);
                }
            }
        } catch (Exception e) {
            // Malformed text ends the whole batch: the messages after the bad one are not
            // delivered.
            LogBridge.logWarning(TAG, "relay messages: " + e);
        }
    }
}
