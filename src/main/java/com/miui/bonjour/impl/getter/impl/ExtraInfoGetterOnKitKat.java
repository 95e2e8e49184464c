/*
 * Turns a service's TXT record into a key to value map by reading the raw record bytes and
 * splitting them entry by entry.
 */
package com.miui.bonjour.impl.getter.impl;

import android.net.nsd.NsdServiceInfo;

import com.drariro.util.Log;
import com.miui.bonjour.impl.getter.ExtraInfoGetter;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * API 19 and 20 hold the TXT record in the hidden DnsSdTxtRecord, reached by reflection; its raw
 * data is the wire format: length-prefixed "key=value" strings.
 */
public class ExtraInfoGetterOnKitKat implements ExtraInfoGetter {

    private static final String TAG = "ML::ExtraInfoGetterOnKitKat";

    @Override
    public Map<String, String> get(NsdServiceInfo nsdServiceInfo) {
        Map<String, String> extraInfo = new HashMap<>();
        try {
            Object txtRecord = NsdServiceInfo.class.getMethod("getTxtRecord").invoke(nsdServiceInfo);
            // A service without a TXT record yields an empty map.
            if (txtRecord == null) {
                return extraInfo;
            }
            byte[] raw = (byte[]) txtRecord.getClass().getMethod("getRawData").invoke(txtRecord);
            int i = 0;
            while (i < raw.length) {
                // Example: bytes 3,a,=,b,1,c give a mapped to b, then c mapped to null, with i
                // moving 0, 4, 6. A length past the end is cut to the bytes left.
                int length = raw[i] & 0xff;
                String entry = new String(raw, i + 1, Math.min(length, raw.length - i - 1),
                        StandardCharsets.UTF_8);
                int eq = entry.indexOf('=');
                // A key needs at least one character before '=', so an entry starting with '=' is
                // kept whole as a key; an empty entry is skipped.
                if (eq > 0) {
                    extraInfo.put(entry.substring(0, eq), entry.substring(eq + 1));
                } else if (!entry.isEmpty()) {
                    extraInfo.put(entry, null);
                }
                i += length + 1;
            }
        } catch (Exception e) {
            // Any failure, reflective or in parsing, leaves whatever entries were read so far.
            Log.e(TAG, "read txt record error: " + e);
        }
        return extraInfo;
    }
}
