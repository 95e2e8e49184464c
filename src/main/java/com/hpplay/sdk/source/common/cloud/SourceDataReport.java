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

    private static final SourceDataReport INSTANCE = new SourceDataReport();

    public static void initDataReport(Context context) {
        LogBridge.logInfo(TAG, "reports go to " + CloudAPI.sReportRoot);
    }

    public static SourceDataReport getInstance() {
        return INSTANCE;
    }

    public void logout() {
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
        report("relation", params);
    }

    private void report(String event, Map<String, String> params) {
        params.put("ver", Constant.DATAREPORT_PROTOCOL_VER);
        params.put("appid", Session.getInstance().appKey);
        params.put("uid", Session.getInstance().getUID());
        params.put("ts", String.valueOf(System.currentTimeMillis()));
        AsyncHttpParameter parameter = new AsyncHttpParameter(CloudAPI.sReportRoot + "/" + event,
                HapplayUtils.getMapParams(params));
        parameter.in.requestMethod = 1;
        AsyncManager.getInstance().exeHttpTask(parameter, null);
    }
}
