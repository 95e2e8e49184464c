/*
 * connect makes a fresh DlnaClient, asks it for the manifest, and records the supported types
 * before calling onConnect. sendRelevantInfo turns its values into JSON, and send wraps them in
 * the message object and a passthrough head, queuing both on the client. Every 200 JSON answer,
 * and every relayed answer given to handleResult, goes through dispatch to mRelevantInfoListener
 * and all added listeners; a per-call listener not among them hears it separately. mSessionId and
 * mUid go into each request.
 */
package com.hpplay.sdk.source.protocol;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.sdk.source.api.IConnectListener;
import com.hpplay.sdk.source.api.IRelevantInfoListener;
import com.hpplay.sdk.source.bean.MediaAssetBean;
import com.hpplay.sdk.source.bean.PlayerInfoBean;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.util.LogBridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The relevant-info channel of a connected receiver: messages of a numbered type that the sender
 * hands through to the receiver ("manifest" types it supports), and their answers. On a local
 * receiver they go as passthrough requests on a connection of their own, and the receiver's
 * manifest comes with the answer to the connect (type 0). Through the cloud relay the messages
 * travel inside the push (buildMessage) and their answers come back through handleResult.
 * A message is JSON: {"manifestVer":1,"type":n,"sid":session,"data":...}.
 */
public class ProtocolConnector {
    private static final String TAG = "ML::ProtocolConnector";
    private static final int TYPE_MANIFEST = 0;
    /**
     * Reported as the type when a message could not be sent or its answer was not 200 JSON.
     */
    private static final int RESULT_FAILED = -1;

    private Context mContext;
    private IRelevantInfoListener mRelevantInfoListener;
    private final List<IRelevantInfoListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Written on the client's thread and read from the caller's, hence a concurrent set; filled
     * from the connect answer and cleared by disconnect.
     */
    private final Set<Integer> mManifest = new CopyOnWriteArraySet<>();
    private DlnaClient mClient;
    private String mSessionId;
    private String mUid;
    /**
     * Counts every request's sequence header from 0 and is not reset by connect.
     */
    private int mSequence;

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Hears every answer, and is the listener of sendRelevantInfo without one.
     */
    public void setRelevantInfoListener(IRelevantInfoListener listener) {
        mRelevantInfoListener = listener;
    }

    public void addRelevantInfoListener(IRelevantInfoListener listener) {
        mListeners.add(listener);
    }

    /**
     * For a receiver reached through the relay: the session and the receiver's uid.
     */
    public void setSessionInfo(String sessionId, String uid) {
        mSessionId = sessionId;
        mUid = uid;
    }

    /**
     * Opens the channel and asks for the receiver's manifest; the listener hears onConnect once
     * it came, onDisconnect when the receiver could not be reached or did not answer.
     */
    public void connect(String host, int port, String sessionId, final IConnectListener listener) {
        mSessionId = sessionId;
        // Each connect uses a new client; no pin is passed, so the result is "success" or
        // "failed".
        mClient = new DlnaClient();
        mClient.connect(host, port, new DlnaClient.ConnectCallback() {
            @Override
            public void onResult(String result) {
                if (!TextUtils.equals(result, "success")) {
                    // The same codes as for a missing manifest below.
                    listener.onDisconnect(null, 212010, 212011);
                    return;
                }
                // Asks with data {}, e.g. body {"manifestVer":1,"type":0,"sid":"s1","data":{}}.
                send(TYPE_MANIFEST, new JSONObject(), new ResultListener() {
                    @Override
                    public void onResult(String answer) {
                        JSONObject message = parse(answer);
                        // Only a 200 JSON answer with data.manifest as an array counts;
                        // {"data":{"manifest":[3,5]}} makes types 3 and 5 supported.
                        JSONArray types = message == null ? null : message.optJSONObject("data") == null ? null
                                : message.optJSONObject("data").optJSONArray("manifest");
                        if (types == null) {
                            listener.onDisconnect(null, 212010, 212011);
                            return;
                        }
                        for (int i = 0; i < types.length(); i++) {
                            // optInt gives 0 for an entry that is not a number.
                            mManifest.add(types.optInt(i));
                        }
                        // The types are stored before onConnect, so isManifestSupported already
                        // answers inside it.
                        listener.onConnect(null, 0);
                    }
                });
            }
        });
    }

    public void disconnect() {
        if (mClient != null) {
            mClient.disconnect();
        }
        mManifest.clear();
    }

    public boolean isManifestSupported(int type) {
        return mManifest.contains(type);
    }

    public void sendRelevantInfo(int type, Object... values) {
        sendRelevantInfo(mRelevantInfoListener, type, values);
    }

    /**
     * The listener hears the answer's type and data, or type -1 when it could not be sent.
     */
    public void sendRelevantInfo(final IRelevantInfoListener listener, final int type, Object... values) {
        // No values send {}, one sends its JSON form, several send an array of them:
        // sendRelevantInfo(t, a, b) sends [json(a), json(b)].
        Object data = values.length == 0 ? new JSONObject() : values.length == 1 ? json(values[0]) : new JSONArray();
        if (values.length > 1) {
            for (Object value : values) {
                ((JSONArray) data).put(json(value));
            }
        }
        // Before any connect the listener hears -1 right away.
        if (mClient == null) {
            if (listener != null) {
                listener.onSendRelevantInfoResult(RESULT_FAILED, null);
            }
            return;
        }
        send(type, data, new ResultListener() {
            @Override
            public void onResult(String answer) {
                // A "failed" answer has no blank line, so parse returns null and the listener
                // hears -1.
                if (parse(answer) == null) {
                    if (listener != null) {
                        listener.onSendRelevantInfoResult(RESULT_FAILED, null);
                    }
                } else {
                    JSONObject message = parse(answer);
                    // Registered listeners hear every answer through dispatch; the per-call
                    // listener is told again only when it is not one of them, so none hears it
                    // twice.
                    dispatch(message);
                    if (listener != null && listener != mRelevantInfoListener && !mListeners.contains(listener)) {
                        listener.onSendRelevantInfoResult(message.optInt("type", RESULT_FAILED),
                                message.opt("data") == null ? null : message.opt("data").toString());
                    }
                }
            }
        });
    }

    /**
     * A message for the relay to carry; with json the content is put in as JSON, else as text.
     */
    public JSONObject buildMessage(int type, String content, String sessionId, boolean json) {
        JSONObject message = new JSONObject();
        try {
            message.put("manifestVer", 1);
            message.put("type", type);
            message.put("sid", sessionId);
            // With json, content must parse as a JSON value, e.g. "{\"a\":1}" becomes an object; a
            // parse error is logged and the message goes back without data.
            message.put("data", json ? new JSONTokener(content).nextValue() : content);
        } catch (JSONException e) {
            LogBridge.logWarning(TAG, e);
        }
        return message;
    }

    /**
     * An answer from the receiver: every listener hears its type and data.
     */
    public void handleResult(String result) {
        try {
            // Relayed answers reach the listeners here; text that is not a JSON object is logged
            // and dropped.
            dispatch(new JSONObject(result));
        } catch (JSONException e) {
            LogBridge.logWarning(TAG, "not an answer: " + result);
        }
    }

    private void dispatch(JSONObject message) {
        int type = message.optInt("type", RESULT_FAILED);
        // data is passed as text: an object becomes its JSON, a string stays itself, and an absent
        // key gives null.
        String data = message.opt("data") == null ? null : message.opt("data").toString();
        if (mRelevantInfoListener != null) {
            mRelevantInfoListener.onSendRelevantInfoResult(type, data);
        }
        for (IRelevantInfoListener listener : mListeners) {
            listener.onSendRelevantInfoResult(type, data);
        }
    }

    /**
     * The two beans supply their own encode; any other value goes through JSONObject.wrap.
     */
    private static Object json(Object value) {
        if (value instanceof PlayerInfoBean) {
            return ((PlayerInfoBean) value).encode();
        }
        if (value instanceof MediaAssetBean) {
            return ((MediaAssetBean) value).encode();
        }
        return JSONObject.wrap(value);
    }

    /**
     * The JSON body of a 200 answer; null for any other answer.
     */
    private static JSONObject parse(String answer) {
        // e.g. "HTTP/1.1 200 OK\r\nContent-Length: 7\r\n\r\n{"a":1}" gives the object after the
        // blank line; statusCode reads the second word of the whole answer.
        int body = answer.indexOf("\r\n\r\n");
        if (body < 0 || !"200".equals(DlnaClient.statusCode(answer))) {
            return null;
        }
        try {
            return new JSONObject(answer.substring(body + 4));
        } catch (JSONException e) {
            return null;
        }
    }

    private void send(int type, Object data, ResultListener listener) {
        String body;
        try {
            // A null session id leaves "sid" out, since JSONObject.put with null removes the key.
            body = new JSONObject().put("manifestVer", 1).put("type", type).put("sid", mSessionId).put("data", data).toString();
        } catch (JSONException e) {
            LogBridge.logWarning(TAG, e);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = new ProtocolRequest().passthrough().initHeaders().setContentType("application/json")
                .setSessionId(mSessionId).setUid(mUid != null ? mUid : Session.getInstance().getUID())
                .setSequence(String.valueOf(mSequence++)).setContentLength(String.valueOf(bytes.length)).build(true);
        // Head and JSON body go as two chunks of one request.
        mClient.send(listener, head.getBytes(StandardCharsets.UTF_8), bytes);
    }
}
