/*
 * Every public method fills a map with its event's own fields and passes it to report. report adds
 * the protocol version, app key, cloud uid and time, names the event in the url path, and sends it
 * through AsyncManager without a listener, so callers never see a failure. The four push and
 * mirror events share a base built by pushParams. Session must be initialised before any report,
 * and the uid stays empty until the licence check succeeds.
 */
package com.hpplay.sdk.source.common.cloud;

import android.content.Context;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.sdk.source.common.global.Constant;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.util.LogBridge;

import java.util.HashMap;
import java.util.Map;

/**
 * Usage reports to the report server (CloudAPI.sReportRoot): one form post per event to
 * <root>/<event>, carrying the app and this device.
 */
public class SourceDataReport {
    private static final String TAG = "ML::SourceDataReport";

    /**
     * Eagerly built and stateless; every call works only on its own map.
     */
    private static final SourceDataReport INSTANCE = new SourceDataReport();

    public static void initDataReport(Context context) {
        // Only logs where reports go; the root is read again on every report, so a later change
        // takes effect at once.
        LogBridge.logInfo(TAG, "reports go to " + CloudAPI.sReportRoot);
    }

    public static SourceDataReport getInstance() {
        return INSTANCE;
    }

    public void logout() {
        // Carries only the common fields that report adds.
        report("logout", new HashMap<String, String>());
    }

    public void onPushButtonClick(String sessionId, String appVersion) {
        Map<String, String> params = new HashMap<>();
        params.put("sid", sessionId);
        params.put("appv", appVersion);
        report("push_click", params);
    }

    /**
     * The receivers the phone sees: Lelink uids and DLNA manufacturer|name|time entries, each
     * list with its status, and the Wi-Fi networks in reach.
     */
    public void relation(String ulist, String dlist, int uStatus, int dStatus, String wifiList) {
        Map<String, String> params = new HashMap<>();
        params.put("ulist", ulist);
        params.put("dlist", dlist);
        params.put("ustatus", String.valueOf(uStatus));
        params.put("dstatus", String.valueOf(dStatus));
        params.put("wifi", wifiList);
        // All five values go out as given, under the short keys ulist, dlist, ustatus, dstatus and
        // wifi.
        report("relation", params);
    }

    /**
     * A mirror session starts; state is the step it reached, type the player's kind.
     */
    public void onMirrorStart(String connectSessionId, String sessionId, String uri, String state, int type) {
        // st is sent as the text given, unlike mirror_send, where it is the numeric status.
        Map<String, String> params = pushParams(connectSessionId, sessionId, uri, type);
        params.put("st", state);
        report("mirror_start", params);
    }

    /**
     * One step of a mirror session: status 1 for success, 0 with the error code for a failure.
     */
    public void onMirrorSend(String sessionId, String connectSessionId, String uri, int type, int status,
            String errorCode, String extra) {
        // Delegates with stopReason 0, the value a running session reports.
        onMirrorSend(sessionId, connectSessionId, uri, type, status, errorCode, extra, 0);
    }

    /**
     * stopReason tells why a session ended; 0 while it runs.
     */
    public void onMirrorSend(String sessionId, String connectSessionId, String uri, int type, int status,
            String errorCode, String extra, int stopReason) {
        // Example: status 0, errorCode E1 and stopReason 2 post st=0, err=E1, ext and sr=2, plus
        // the pushParams base and the common fields.
        Map<String, String> params = pushParams(connectSessionId, sessionId, uri, type);
        params.put("st", String.valueOf(status));
        params.put("err", errorCode);
        params.put("ext", extra);
        params.put("sr", String.valueOf(stopReason));
        report("mirror_send", params);
    }

    /**
     * A connect attempt (status 1) or failure (0) to a receiver: the connect type and protocol,
     * how long it took (ms) and the receiver.
     */
    public void onConnect(int connectType, int protocol, int reportProtocol, long consume, String sessionId,
            String ip, String uid, int status, String content) {
        Map<String, String> params = new HashMap<>();
        params.put("ct", String.valueOf(connectType));
        params.put("p", String.valueOf(protocol));
        params.put("rp", String.valueOf(reportProtocol));
        params.put("consume", String.valueOf(consume));
        params.put("sid", sessionId);
        params.put("ip", ip);
        params.put("ruid", uid);
        params.put("st", String.valueOf(status));
        params.put("content", content);
        // All numbers are sent as decimal text; content goes out as given.
        report("connect", params);
    }

    public void onPushStart(String connectSessionId, String sessionId, int status, String uri, int protocol, int type,
            String serviceId, String manufacturer, String modeDesc, String modeName) {
        // The push base plus the protocol and the receiver's service id, manufacturer and model
        // fields.
        Map<String, String> params = pushParams(connectSessionId, sessionId, uri, type);
        params.put("st", String.valueOf(status));
        params.put("p", String.valueOf(protocol));
        params.put("sn", serviceId);
        params.put("mf", manufacturer);
        params.put("md", modeDesc);
        params.put("mn", modeName);
        report("push_start", params);
    }

    /**
     * A push sent (status 1) or failed (0, with its error code).
     */
    public void onPushSend(String sessionId, int type, int status, String errorCode, String errorMsg) {
        // No connection session or uri is known here, so csid and uri stay null in the map.
        Map<String, String> params = pushParams(null, sessionId, null, type);
        params.put("st", String.valueOf(status));
        params.put("et", errorCode);
        params.put("em", errorMsg);
        report("push_send", params);
    }

    public void onPushDlnaSend(String sessionId, int status, String serviceId, String manufacturer, int type,
            String modeDesc, String modeName) {
        // Like push_send but for a DLNA receiver, carrying its service and model fields instead of
        // the error.
        Map<String, String> params = pushParams(null, sessionId, null, type);
        params.put("st", String.valueOf(status));
        params.put("sn", serviceId);
        params.put("mf", manufacturer);
        params.put("md", modeDesc);
        params.put("mn", modeName);
        report("push_dlna_send", params);
    }

    public void onPushStop(String connectSessionId, String sessionId, String uri, int type, int stopType,
            String deviceUrl, String manufacturer, String modeDesc, String modeName) {
        Map<String, String> params = pushParams(connectSessionId, sessionId, uri, type);
        // Adds the stop type, the receiver's device url and its model fields to the push base.
        params.put("stype", String.valueOf(stopType));
        params.put("du", deviceUrl);
        params.put("mf", manufacturer);
        params.put("md", modeDesc);
        params.put("mn", modeName);
        report("push_stop", params);
    }

    /**
     * The receivers connected now, one entry per receiver (see LelinkCastPlayer).
     */
    public void onReceiverLive(String sessionId, String receivers) {
        Map<String, String> params = new HashMap<>();
        params.put("sid", sessionId);
        // The receivers string goes out unchanged under dll.
        params.put("dll", receivers);
        report("receiver_live", params);
    }

    /**
     * An ad shown (100) or closed (102) during a push.
     */
    public void onInteractiveAdEvent(int event, int creativeId, int parentCreativeId, String adSessionId, int duration,
            int closeType, String source) {
        Map<String, String> params = new HashMap<>();
        // Every id and duration is sent as decimal text; the close type is included for shown
        // events too.
        params.put("ev", String.valueOf(event));
        params.put("cid", String.valueOf(creativeId));
        params.put("pcid", String.valueOf(parentCreativeId));
        params.put("asid", adSessionId);
        params.put("dur", String.valueOf(duration));
        params.put("ctype", String.valueOf(closeType));
        params.put("src", source);
        report("ad_event", params);
    }

    public void onPushStartForInteractiveAd(String sessionId) {
        Map<String, String> params = new HashMap<>();
        params.put("sid", sessionId);
        report("ad_push_start", params);
    }

    public void onInteractiveAdRequestSuccess(int creativeId, int subCreativeId, String adSessionId, String adPosition) {
        Map<String, String> params = new HashMap<>();
        params.put("cid", String.valueOf(creativeId));
        params.put("scid", String.valueOf(subCreativeId));
        params.put("asid", adSessionId);
        params.put("pos", adPosition);
        report("ad_request_success", params);
    }

    /**
     * Shared by the push and mirror events so that they all carry csid, sid, uri and type; callers
     * add their own keys afterwards.
     */
    private static Map<String, String> pushParams(String connectSessionId, String sessionId, String uri, int type) {
        Map<String, String> params = new HashMap<>();
        params.put("csid", connectSessionId);
        params.put("sid", sessionId);
        params.put("uri", uri);
        params.put("type", String.valueOf(type));
        return params;
    }

    private void report(String event, Map<String, String> params) {
        // The common fields are put last, so a caller key of the same name, such as appid or ts,
        // is overwritten.
        params.put("ver", Constant.DATAREPORT_PROTOCOL_VER);
        params.put("appid", Session.getInstance().appKey);
        params.put("uid", Session.getInstance().getUID());
        params.put("ts", String.valueOf(System.currentTimeMillis()));
        // Example: onPushButtonClick("s1", "2.0") sends sid, appv, ver, appid, uid and ts to
        // <sReportRoot>/push_click.
        AsyncHttpParameter parameter = new AsyncHttpParameter(CloudAPI.sReportRoot + "/" + event,
                HapplayUtils.getMapParams(params));
        parameter.in.requestMethod = 1;
        // A null listener makes this fire-and-forget: no result or error comes back.
        AsyncManager.getInstance().exeHttpTask(parameter, null);
    }
}
