/*
 * Static helpers with no state of their own beyond a manufacturer map that nothing here fills.
 * They cover MD5 hex digests of text, files and streams, which also back the pin code, device id
 * and HTTP digest answers. Other helpers pack ints into little-endian bytes, encode urls and
 * parameters, match receivers, format times, and split an HTTP answer from its head. Every method
 * is independent, so any may be called first; only getApplication and getMac depend on the context
 * holder already having a context.
 */
package com.hpplay.sdk.source.common.utils;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.hpplay.common.utils.DeviceUtil;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.util.ContextHolder;
import com.hpplay.sdk.source.util.LogBridge;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Small helpers of the SDK: digests, urls, request parameters, the app's identity.
 */
public class HapplayUtils {
    private static final String TAG = "ML::HapplayUtils";

    /**
     * Receiver app package to manufacturer, for vendor builds.
     */
    private static final Map<String, String> sConfigMaps = new HashMap<>();

    /**
     * The hex MD5 of a text, as the cloud's ids and signatures use it.
     */
    public static String drEncrypt(String text) {
        // MD5 is a digest every Java platform must provide, so the checked exception is turned
        // into an unchecked one instead of being passed on to callers.
        try {
            StringBuilder hex = new StringBuilder();
            // The text is encoded as UTF-8 before hashing, so the same characters give the same
            // digest on every device; a null text throws NullPointerException.
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x on a byte prints its unsigned value with a leading zero, so -1 gives "ff"
                // and 10 gives "0a"; the result is always 32 lowercase hex digits.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A device id as device-id-encrypt builds send it: its digest.
     */
    public static String strEncrpyt(String text) {
        // Gives exactly what drEncrypt gives for the same text.
        return drEncrypt(text);
    }

    /**
     * Four bytes, little-endian, as the channel headers carry lengths.
     */
    public static int bytesToInt(byte[] bytes) {
        // Each byte is masked with 0xff first so a negative byte adds no sign bits: {0x10, 0x01,
        // 0, 0} gives 0x0110 = 272. At least four bytes are needed, and only the first four are
        // read.
        return (bytes[0] & 0xff) | (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff) << 16 | (bytes[3] & 0xff) << 24;
    }

    public static byte[] intToBytes(int value) {
        // The inverse of bytesToInt: 272 gives {0x10, 0x01, 0, 0}, and bytesToInt of the result
        // returns the same value, negatives included.
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    public static Application getApplication() {
        Context context = ContextHolder.getInstance().getContext();
        // Null until the context holder has a context, so callers such as getMac must cope with a
        // null application.
        return context == null ? null : (Application) context.getApplicationContext();
    }

    public static String getMac() {
        return DeviceUtil.getMac(getApplication());
    }

    public static String getAppVersion(Context context) {
        try {
            // Flag 0 asks only for the basic package info, which is enough for versionName;
            // versionName can itself be null.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogBridge.logWarning(TAG, e);
            // A package that cannot be found yields an empty string, so callers can append the
            // result directly.
            return "";
        }
    }

    /**
     * Vendor builds map receiver packages to manufacturers; the general build has no such map.
     */
    public static void initManufacture(Context context) {
        // Leaves sConfigMaps empty, so every lookup in getConfigMaps finds nothing.
        LogBridge.logInfo(TAG, "no manufacturer map in this build");
    }

    public static Map<String, String> getConfigMaps() {
        // Returns the live static map, not a copy; anything one caller puts in it is seen by every
        // other caller.
        return sConfigMaps;
    }

    public static String getHost(String url) {
        // Null when the url has no authority part.
        return Uri.parse(url).getHost();
    }

    public static int getPort(String url) {
        // -1 when the url names no port, even for http, whose default is 80.
        return Uri.parse(url).getPort();
    }

    public static String getJsonParams(Map<String, String> params) {
        // Each entry becomes a string member, so {a=1} gives {"a":"1"}.
        return new JSONObject(params).toString();
    }

    /**
     * The parameters as a url-encoded form.
     */
    public static String getMapParams(Map<String, String> params) {
        // A builder with no scheme or path, used only to encode the query pairs.
        Uri.Builder form = new Uri.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // Keys and values are percent-encoded, so {"a": "1 2"} gives "a=1%202"; pairs follow
            // the map's iteration order.
            form.appendQueryParameter(param.getKey(), param.getValue());
        }
        return form.build().getEncodedQuery();
    }

    /**
     * Whether info is the device queued already: the same uid, or the same name and ip where a
     * uid is missing.
     */
    public static boolean isContainsNewInfo(BrowserInfo queued, BrowserInfo info) {
        // The uid decides whenever both sides have one: two entries with the same name and ip but
        // different uids count as different devices.
        if (!TextUtils.isEmpty(queued.getUid()) && !TextUtils.isEmpty(info.getUid())) {
            return TextUtils.equals(queued.getUid(), info.getUid());
        }
        // This is the fallback when either uid is empty: name and ip must both match, and two null
        // names count as equal under TextUtils.equals.
        return TextUtils.equals(queued.getName(), info.getName()) && TextUtils.equals(queued.getIp(), info.getIp());
    }
    /**
     * The digits of a text in order: the channel "6.0.12" gives "6012".
     */
    public static String getNumsInString(String text) {
        // Null gives an empty string rather than an exception.
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    /**
     * The pin code of a receiver as the Authorization of a push carries it.
     */
    public static String codeEncrypt(String code) {
        // Same MD5 hex as drEncrypt, so the code "1234" gives the 32-digit digest of those four
        // characters.
        return drEncrypt(code);
    }

    /**
     * The hex MD5 of a file's bytes; null when it cannot be read.
     */
    public static String getFileEncrypt(String path) {
        // try-with-resources closes the file whether the digest succeeds or not; a missing file
        // ends as a logged warning and null.
        try (InputStream in = new FileInputStream(path)) {
            return getStreaEncrypt(in);
        } catch (IOException e) {
            LogBridge.logWarning(TAG, e);
            return null;
        }
    }

    /**
     * The hex MD5 of what is left in a stream; null when it cannot be read.
     */
    public static String getStreaEncrypt(InputStream in) {
        // The stream is read to its end but not closed here; the caller keeps ownership, as
        // getFileEncrypt does with its own try block.
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // Reading in 8 KiB chunks means a large file is never held in memory all at once.
            byte[] buffer = new byte[8192];
            // read returns -1 at the end, which stops the loop; only the n bytes actually read go
            // into the digest, so a short last chunk is counted right.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                md5.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            LogBridge.logWarning(TAG, e);
            // Any read failure ends in null, never in a partial digest.
            return null;
        }
    }

    /**
     * The HTTP digest Authorization (RFC 2617, no qop) answering a receiver's challenge.
     */
    public static String makeAuthorization(String userName, String realm, String nonce, String password,
            String method, String uri) {
        // HA1 = MD5(user:realm:password) and HA2 = MD5(method:uri), each as lowercase hex.
        String ha1 = drEncrypt(userName + ":" + realm + ":" + password);
        String ha2 = drEncrypt(method + ":" + uri);
        // The response is MD5(HA1:nonce:HA2); without qop there is no cnonce or nc, so the header
        // carries only these five fields.
        return "Digest username=\"" + userName + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                + "\", uri=\"" + uri + "\", response=\"" + drEncrypt(ha1 + ":" + nonce + ":" + ha2) + "\"";
    }

    /**
     * A time in ms as the renderers' "H:MM:SS": 90500 gives "00:01:30".
     */
    public static String millisToFormat(long millis) {
        // Integer division drops the milliseconds: 90500 ms becomes 90 s.
        long seconds = millis / 1000;
        // Hours are not wrapped at 24, so 90,000,000 ms gives "25:00:00". Locale.ROOT keeps ASCII
        // digits whatever the device language is.
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * The body of an answer: what follows its head's blank line (the whole answer without one).
     */
    public static byte[] removeHeader(byte[] answer) {
        // Looks for the first CR LF CR LF. The bound i + 3 < length keeps every index in range,
        // and an answer shorter than four bytes skips the loop.
        for (int i = 0; i + 3 < answer.length; i++) {
            if (answer[i] == '\r' && answer[i + 1] == '\n' && answer[i + 2] == '\r' && answer[i + 3] == '\n') {
                // The body starts just after the four separator bytes; an answer that ends at the
                // separator gives an empty array.
                return Arrays.copyOfRange(answer, i + 4, answer.length);
            }
        }
        // Without a separator the same array object comes back, not a copy.
        return answer;
    }
}
