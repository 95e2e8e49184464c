/*
 * Runs the licence check and publishes its outcome. startAuth signs the app key and secret with
 * the current time and sends the request through AsyncManager. onReply reads the status and data,
 * stores the verification flag and the granted ids, then tells every registered AuthListener. init
 * has to run first, and Session and Preference must already be initialised, since the request and
 * the reply both use them.
 */
package com.hpplay.sdk.source.common.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.sdk.source.browse.api.AuthListener;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.global.PreferenceKey;
import com.hpplay.sdk.source.common.store.Preference;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.util.LogBridge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The licence check: asks the authentication server (CloudAPI.VERIFY_URL) whether the app key
 * may use the SDK. Only a reply with status 200 verifies it; the result is kept in the
 * sdk_verify_successful preference, which BrowserManager reads before it browses. The server's
 * status is kept in mAuthStatusCode (402 stops browsing for good).
 */
public class AuthSDK {
    private static final String TAG = "ML::AuthSDK";
    private static final int STATUS_OK = 200;
    // No reply at all.
    private static final int STATUS_NO_REPLY = -1;

    private static final AuthSDK INSTANCE = new AuthSDK();

    /**
     * Read by other threads, hence volatile; it holds -1 when the reply was empty, unreadable or
     * had no status.
     */
    public volatile int mAuthStatusCode;
    /**
     * A copy-on-write list lets onReply walk the listeners while another thread adds one.
     */
    private final List<AuthListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mAuthing;
    private Context mContext;

    public static AuthSDK getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Null and repeated listeners are left out, since every setting of the SDK adds its own.
     */
    public void addAuthListener(AuthListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * False while a request is out.
     */
    public boolean isAuthComplete() {
        return !mAuthing;
    }

    public void authRetry(String appKey, String appSecret, String appVersion) {
        startAuth(appKey, appSecret, appVersion);
    }

    public void startAuth(String appKey, String appSecret, String appVersion) {
        // Nothing blocks a second request while one is out: each reply then writes the status and
        // the flag and calls the listeners in turn, and the first reply clears mAuthing.
        mAuthing = true;
        String time = String.valueOf(System.currentTimeMillis());
        Map<String, String> params = new HashMap<>();
        params.put("appid", appKey);
        params.put("appv", appVersion);
        params.put("ver", Constant.AUTH_PROTOCOL_VER);
        params.put("uid", Session.getInstance().getUID());
        params.put("mac", DeviceUtil.getMac(mContext));
        params.put("ts", time);
        // The secret itself stays here; the server checks its digest with the time.
        params.put("sign", HapplayUtils.drEncrypt(appKey + appSecret + time));
        // The request string is kept so that the listeners receive exactly what was sent.
        final String request = HapplayUtils.getMapParams(params);
        AsyncHttpParameter parameter = new AsyncHttpParameter(CloudAPI.VERIFY_URL, request);
        parameter.in.requestMethod = 1;
        AsyncManager.getInstance().exeHttpTask(parameter, new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter parameter) {
                onReply(request, parameter.out.result);
            }
        });
    }

    private void onReply(String request, String result) {
        // Starts at -1 and only a parsed reply replaces it, so a null or empty result is treated
        // like an unreadable one.
        int status = STATUS_NO_REPLY;
        JSONObject data = null;
        if (!TextUtils.isEmpty(result)) {
            try {
                JSONObject reply = new JSONObject(result);
                status = reply.optInt(Constant.KEY_STATUS, STATUS_NO_REPLY);
                data = reply.optJSONObject(Constant.KEY_DATA);
            } catch (Exception e) {
                LogBridge.logWarning(TAG, "unreadable reply " + result, e);
            }
        }
        mAuthStatusCode = status;
        // Both parts are needed: a reply {"status":200} without a data object stores 200 in
        // mAuthStatusCode yet counts as not verified, and the listeners get onAuthFailed(200).
        boolean verified = status == STATUS_OK && data != null;
        // The flag is written on failure too, so a failed retry clears an earlier success.
        Preference.getInstance().put(PreferenceKey.KEY_SDK_VERIFY_SUCCESSFUL, verified);
        LogBridge.logInfo(TAG, "auth status " + status + (verified ? ": verified" : ": not verified"));
        if (verified) {
            // Granted values are replaced only on success; a failure keeps whatever an earlier
            // success stored, and an absent im_server sets sImServer to null.
            Session.getInstance().tid = data.optString("tid");
            Session.getInstance().token = data.optString("token");
            Preference.getInstance().put(PreferenceKey.KEY_SERVER_UID, data.optString("uid"));
            Preference.getInstance().put(PreferenceKey.KEY_SERVER_HID, data.optString("hid"));
            CloudAPI.sImServer = data.optString("im_server", null);
        }
        // Cleared before the listeners run, so a listener sees isAuthComplete as true and may call
        // authRetry from its callback.
        mAuthing = false;
        for (AuthListener listener : mListeners) {
            if (verified) {
                listener.onAuthSuccess(request, result);
            } else {
                listener.onAuthFailed(status);
            }
        }
    }
}
