/*
 * Resolves a pin code to receivers. parsePinCode builds a query from the PinCodeServiceInfo and
 * the Session's app key and uid, AsyncManager sends it to CloudAPI.sPinRoot, and ServiceInfoParser
 * turns the reply into devices. The service's conference flag decides which listener hears the
 * result. The listeners are read only when the reply arrives, so they can be set after the call.
 */
package com.hpplay.sdk.source.browse.pincode;

import android.content.Context;
import android.net.Uri;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncHttpRequestListener;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.sdk.source.browse.api.IConferenceFuzzyMatchingPinCodeListener;
import com.hpplay.sdk.source.browse.api.IParceResultListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.info.ServiceInfoParser;
import com.hpplay.sdk.source.common.cloud.CloudAPI;
import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.util.LogBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the pin code server which receiver shows a code. The server answers status 200 with the
 * device (or, for a conference code, the matching rooms) in the form the device history keeps.
 */
public class PinCodeParser {
    private static final String TAG = "ML::PinCodeParser";

    private IParceResultListener mListener;
    private IConferenceFuzzyMatchingPinCodeListener mFuzzyListener;

    /**
     * The lookup goes through AsyncManager, which needs no context.
     */
    public PinCodeParser(Context context) {
    }

    public void setParceResultListener(IParceResultListener listener) {
        mListener = listener;
    }

    public void setFuzzyMatchingListener(IConferenceFuzzyMatchingPinCodeListener listener) {
        mFuzzyListener = listener;
    }

    /**
     * For code 1234 with no category, the query holds only code, appid and uid; category and speed
     * are added together, and only when category is set.
     */
    public void parsePinCode(final PinCodeServiceInfo service) {
        Uri.Builder query = new Uri.Builder()
                .appendQueryParameter("code", service.pinCode)
                .appendQueryParameter("appid", Session.getInstance().appKey)
                .appendQueryParameter("uid", Session.getInstance().getUID());
        if (service.category != null) {
            query.appendQueryParameter("category", String.valueOf(service.category))
                    .appendQueryParameter("speed", String.valueOf(service.speed));
        }
        // sPinRoot is read at call time, so after CloudAPI.updateDynamicUrls the lookup goes to
        // the conference server.
        AsyncHttpParameter parameter = new AsyncHttpParameter(CloudAPI.sPinRoot, query.build().getEncodedQuery());
        AsyncManager.getInstance().exeHttpTask(parameter, new AsyncHttpRequestListener() {
            @Override
            public void onRequestResult(AsyncHttpParameter parameter) {
                List<LelinkServiceInfo> found = new ArrayList<>();
                // A missing result, bad JSON or a bad array entry lands in the catch; devices
                // parsed before the failure are still delivered.
                try {
                    JSONObject reply = new JSONObject(parameter.out.result);
                    // Any status other than 200 leaves the list empty, which the listeners see as
                    // no match.
                    if (reply.optInt("status") == 200) {
                        JSONArray data = reply.optJSONArray("data");
                        for (int i = 0; data != null && i < data.length(); i++) {
                            found.add(ServiceInfoParser.parse(data.getJSONObject(i)));
                        }
                    }
                } catch (Exception e) {
                    LogBridge.logWarning(TAG, "pin code " + service.pinCode + " not resolved", e);
                }
                // Conference lookups hand over the whole list, even when it is empty.
                if (service.conference) {
                    if (mFuzzyListener != null) {
                        mFuzzyListener.onFuzzyMatchingResult(found);
                    }
                } else if (mListener != null) {
                    // A plain code reports 1 with the first device, and any further matches are
                    // dropped; it reports 0 with null when nothing was found.
                    mListener.onParceResult(found.isEmpty() ? 0 : 1, found.isEmpty() ? null : found.get(0));
                }
            }
        });
    }
}
