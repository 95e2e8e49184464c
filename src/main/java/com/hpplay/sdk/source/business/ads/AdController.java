/*
 * Requests an interactive ad from the cloud creative endpoint and passes the first returned ad to
 * a listener. getInteractiveAd builds a parameter map from device, session and caller values,
 * turns it into a request string and submits it as an asynchronous HTTP task. The callback runs
 * later: it ignores cancelled requests, parses the JSON reply and, on status 200 with a non-empty
 * data array, builds an AdInfo from the first element. It then notifies the listener and reports
 * success with the creative and sub-creative ids. The constructor's context is used only to read
 * the Wi-Fi BSSID.
 */
package com.hpplay.sdk.source.business.ads;

import android.content.Context;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.common.utils.NetworkUtil;
import com.hpplay.sdk.source.api.InteractiveAdListener;
import com.hpplay.sdk.source.browse.api.AdInfo;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;
import com.hpplay.sdk.source.util.LogBridge;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdController {
    private static final String logTag = "AdController";
    private static final String protocolVersion = "3.0";

    public final static String adsKey = "ads";
    public final static String creativeIdKey = "creativeid";
    public final static String hidKey = "hid";
    /**
     * Sent as the "adpos" request value and also passed to the success report, so both carry the
     * same position.
     */
    public final static String adPosition = "10"; // id=10 互动广告

    private Context context;

    public AdController(Context context) {
        this.context = context;
    }

    /**
     * Returns at once and delivers a result only through the listener on success; cancelled,
     * failed, non-200 or empty replies produce no callback at all.
     */
    public void getInteractiveAd(String ads, String tvHid, String tvCreative, final InteractiveAdListener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("adpos", adPosition);
        params.put("bssid", NetworkUtil.getWifiBSSIDNoneColon(context));
        params.put("tid", Session.getInstance().tid);
        params.put("appid", Session.getInstance().appKey);
        params.put("tvhid", tvHid);
        params.put("tvCreative", tvCreative);
        // If reading the IMEI throws, the warning is logged and the request still goes out, just
        // without an "imei" entry.
        try {
            params.put("imei", Session.getInstance().getIMEI());
        } catch (Exception e) {
            LogBridge.logWarning(logTag, e);
        }
        params.put("uid", Session.getInstance().getUID());
        params.put("hid", Session.getInstance().getHID());
        params.put("ads", ads);
        params.put("version", protocolVersion);
        String mapParams = HapplayUtils.getMapParams(params);
        AsyncHttpParameter asyncParameter = new AsyncHttpParameter(CloudAPI.sFetchCreative, mapParams);
        asyncParameter.in.requestMethod = 1;
        AsyncHttpRequestListener asyncHttpRequestListener = new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter parameter) {
                // result type 2: request cancelled
                if (parameter.out.resultType == 2) {
                    LogBridge.logWarning(logTag, "getInteractiveAd cancel request");
                    return;
                }
                // result type 0: request succeeded
                if (parameter.out.resultType == 0) {
                    String result = parameter.out.result;
                    LogBridge.logDebug(logTag, "getInteractiveAd onRequestResult result:" + result);
                    try {
                        // A malformed reply, or a failure while building AdInfo, falls to the
                        // catch below and is only logged.
                        JSONObject root = new JSONObject(result);
                        int status = root.optInt("status");
                        if (status == 200) {
                            JSONArray jsonArray = root.optJSONArray("data");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                // Only the first element is used, and any further ads in the array
                                // are ignored.
                                JSONObject jsonObject = jsonArray.optJSONObject(0);
                                AdInfo adInfo = new AdInfo(jsonObject);
                                // The success report sits inside this null check, so with no
                                // listener nothing is reported either.
                                if (listener != null) {
                                    listener.onAdLoaded(adInfo);
                                    // Stays 0 when the ad has no sub-creative; for example,
                                    // creative id 5 with none reports (5, 0, session id, "10").
                                    int subCreativeId = 0;
                                    AdInfo subCreative = adInfo.getSubCreative();
                                    if (subCreative != null) {
                                        subCreativeId = subCreative.getCreativeId();
                                    }
                                    SourceDataReport.getInstance().onInteractiveAdRequestSuccess(adInfo.getCreativeId(), subCreativeId, adInfo.getAdSessionId(), adPosition);
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogBridge.logWarning(logTag, e);
                    }
                }
            }
        };
        // The shared AsyncManager runs the request, and the listener above fires whenever it
        // completes.
        AsyncManager.getInstance().exeHttpTask(asyncParameter, asyncHttpRequestListener);
    }
}
