/*
 * Builds identifier strings from session values, the current time in milliseconds and, for device
 * tokens, a random number; three of the four methods pass the joined string through
 * HapplayUtils.drEncrypt and upper-case the result, while createRequestTag returns it as plain
 * text.
 */
package com.hpplay.sdk.source.util;

import android.text.TextUtils;

import com.hpplay.sdk.source.common.store.Session;
import com.hpplay.sdk.source.common.utils.HapplayUtils;

public class IdGenerator {

    /**
     * The joined UID and time are upper-cased before drEncrypt as well as after, unlike
     * generatePrefixedId.
     */
    public static String generateSessionId() {
        StringBuilder sb = new StringBuilder();
        sb.append(Session.getInstance().getUID());
        sb.append(String.valueOf(System.currentTimeMillis()));
        return HapplayUtils.drEncrypt(sb.toString().toUpperCase()).toUpperCase();
    }

    public static String generatePrefixedId(String pref) {
        long time = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        sb.append(pref);
        sb.append(String.valueOf(time));
        return HapplayUtils.drEncrypt(sb.toString()).toUpperCase();
    }

    /**
     * Math.random is appended so two tokens made in the same millisecond still differ; an empty
     * drEncrypt result falls back to the plain joined string.
     */
    public static String generateDeviceToken() {
        StringBuilder sb = new StringBuilder();
        sb.append(Session.getInstance().getHID());
        sb.append(Session.getInstance().getUID());
        sb.append(System.currentTimeMillis());
        sb.append(Math.random());
        String result = sb.toString();
        String encryptStr = HapplayUtils.drEncrypt(result);
        if (TextUtils.isEmpty(encryptStr)) {
            encryptStr = result;
        }
        return encryptStr.toUpperCase();
    }

    /**
     * Example: UID "u1" at time 1000 gives "A_u1_1000".
     */
    public static String createRequestTag() {
        StringBuilder sb = new StringBuilder();
        sb.append("A_");
        sb.append(Session.getInstance().getUID());
        sb.append("_");
        sb.append(System.currentTimeMillis());
        return sb.toString();
    }
}
