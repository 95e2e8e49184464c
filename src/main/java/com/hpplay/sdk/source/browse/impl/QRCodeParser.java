/*
 * Turns a scanned QR code into a LelinkServiceInfo through a callback, building a single Lelink
 * BrowserInfo from the link's query, and looks up a listed device that matches a given one.
 */
package com.hpplay.sdk.source.browse.impl;

import android.net.Uri;
import android.text.TextUtils;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.util.LogBridge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the receiver a QR code shows. The code is a link whose query carries the fields of a
 * receiver's search reply (devicename, deviceip, u, lelinkport, ...).
 */
public class QRCodeParser {
    private static final String TAG = "ML::QRCodeParser";
    private static final int CREATE_TYPE_QRCODE = 2;

    public interface ParseCallback {
        /**
         * The receiver, or null when the code names none.
         */
        void onParse(LelinkServiceInfo info);
    }

    public static void parse(String qrCode, ParseCallback callback) {
        // The code must be a hierarchical uri, because Uri's query accessors throw
        // UnsupportedOperationException on an opaque one.
        Uri uri = Uri.parse(qrCode);
        String ip = uri.getQueryParameter("deviceip");
        if (TextUtils.isEmpty(ip)) {
            LogBridge.logWarning(TAG, "no receiver in " + qrCode);
            // The callback runs synchronously on the caller's thread, with null for a code without
            // deviceip.
            callback.onParse(null);
            return;
        }
        BrowserInfo info = new BrowserInfo(1, CREATE_TYPE_QRCODE);
        Map<String, String> extras = new HashMap<>();
        // Every query parameter is kept as an extra, each name with its first value only.
        for (String key : uri.getQueryParameterNames()) {
            extras.put(key, uri.getQueryParameter(key));
        }
        info.setExtras(extras);
        info.setName(extras.get("devicename"));
        info.setIp(ip);
        info.setUid(extras.get("u"));
        try {
            // A missing or non-numeric lelinkport makes parseInt throw. The port then stays 0, and
            // LelinkServiceInfo keeps port 0 too, since it only takes ports above 0.
            info.setPort(Integer.parseInt(extras.get("lelinkport")));
        } catch (NumberFormatException e) {
            LogBridge.logWarning(TAG, e);
        }
        info.setOnline(true);
        callback.onParse(new LelinkServiceInfo(CREATE_TYPE_QRCODE, info));
    }

    /**
     * The listed device with the same uid, or with the same name and ip where a uid is missing.
     */
    public static LelinkServiceInfo findSameService(LelinkServiceInfo info, List<LelinkServiceInfo> services) {
        for (LelinkServiceInfo service : services) {
            // Uids decide only when both sides have one; otherwise name and ip must both match.
            // For example, info with uid "a" against a listed device without a uid falls back to
            // name and ip.
            boolean uids = !TextUtils.isEmpty(info.getUid()) && !TextUtils.isEmpty(service.getUid());
            if (uids ? TextUtils.equals(info.getUid(), service.getUid())
                    : TextUtils.equals(info.getName(), service.getName()) && TextUtils.equals(info.getIp(), service.getIp())) {
                return service;
            }
        }
        return null;
    }
}
