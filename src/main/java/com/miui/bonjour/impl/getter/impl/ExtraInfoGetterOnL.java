/*
 * Copies the service's TXT attributes into a string map, decoding each value as UTF-8.
 */
package com.miui.bonjour.impl.getter.impl;

import android.net.nsd.NsdServiceInfo;

import com.miui.bonjour.impl.getter.ExtraInfoGetter;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * API 21 and up expose the TXT record as an attribute map.
 */
public class ExtraInfoGetterOnL implements ExtraInfoGetter {

    @Override
    public Map<String, String> get(NsdServiceInfo nsdServiceInfo) {
        Map<String, String> extraInfo = new HashMap<>();
        for (Map.Entry<String, byte[]> entry : nsdServiceInfo.getAttributes().entrySet()) {
            byte[] value = entry.getValue();
            extraInfo.put(entry.getKey(),
                    value == null ? null : new String(value, StandardCharsets.UTF_8));
        }
        return extraInfo;
    }
}
