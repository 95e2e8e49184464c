/*
 * Checks whether receivers can be reached, in two ways. tcpCheckTvState tries a TCP connection to
 * one receiver's port. httpPostCheckTvState posts a batch of uids to a status url, waits for the
 * asynchronous reply, and writes each listed device's online state back into its BrowserInfo. Both
 * block the calling thread, for up to 2 s and 10 s respectively, so they should run off the UI
 * thread.
 */
package com.hpplay.sdk.source.common.utils;

import android.text.TextUtils;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.util.LogBridge;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Whether a receiver still answers: on the LAN by connecting to its port, in the cloud by asking
 * the TV status server.
 */
public class KeepAliveUtitls {
    private static final String TAG = "ML::KeepAliveUtitls";
    /**
     * Connect timeout for the TCP check; the HTTP wait uses five times this, 10,000 ms.
     */
    private static final int TIMEOUT_MS = 2000;

    public static boolean tcpCheckTvState(String name, String ip, int port) {
        // try-with-resources closes the socket right after a successful connect, so the check
        // leaves no connection open.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MS);
            return true;
        } catch (IOException e) {
            // Any IOException, whether a timeout, a refusal or an unresolvable ip, counts as not
            // answering.
            LogBridge.logDebug(TAG, name + " " + ip + ":" + port + " does not answer: " + e);
            return false;
        }
    }

    /**
     * Posts the devices' uids; the server answers status 200 with data mapping each uid to 1
     * (online) or 0, and each device takes its state. Returns the reply, or null without one.
     */
    public static String httpPostCheckTvState(String url, List<BrowserInfo> infos) {
        StringBuilder uids = new StringBuilder();
        for (BrowserInfo info : infos) {
            // Uids are joined by commas with no leading comma: uids "a" and "b" give "a,b", and an
            // empty list gives an empty string.
            uids.append(uids.length() > 0 ? "," : "").append(info.getUid());
        }
        // The form body is "uids=a,b"; the uids are not url-encoded here.
        AsyncHttpParameter parameter = new AsyncHttpParameter(url, "uids=" + uids);
        parameter.in.requestMethod = 1;
        // The request runs asynchronously; the latch lets this thread block until the listener
        // fires.
        final CountDownLatch done = new CountDownLatch(1);
        AsyncManager.getInstance().exeHttpTask(parameter, new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter parameter) {
                done.countDown();
            }
        });
        try {
            // The wait ends after 10,000 ms even without a reply. parameter.out.result is read as
            // it stands either way, and an empty result leaves data null.
            done.await(TIMEOUT_MS * 5, TimeUnit.MILLISECONDS);
            String result = parameter.out.result;
            JSONObject data = TextUtils.isEmpty(result) ? null : new JSONObject(result).optJSONObject("data");
            for (BrowserInfo info : infos) {
                // Devices missing from data keep their current alive and online states, and so
                // does every device when there is no data.
                if (data != null && data.has(info.getUid())) {
                    // Only 1 counts as online; 0, any other number, or a value that is not a
                    // number gives false.
                    boolean online = data.optInt(info.getUid()) == 1;
                    info.setAlive(online);
                    info.setOnline(online);
                }
            }
            return result;
        } catch (Exception e) {
            LogBridge.logWarning(TAG, e);
            // Malformed JSON and an interrupted wait both end here with null; both happen before
            // the loop, so no device state has changed.
            return null;
        }
    }
}
