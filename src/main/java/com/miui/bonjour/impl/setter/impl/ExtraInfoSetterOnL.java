/*
 * Writes a string map into a service's TXT attributes, returning false when the platform rejects
 * an entry.
 */
package com.miui.bonjour.impl.setter.impl;

import android.net.nsd.NsdServiceInfo;

import com.drariro.util.Log;
import com.miui.bonjour.impl.setter.ExtraInfoSetter;

import java.util.Map;

/**
 * API 21 and up take TXT entries one by one as attributes.
 */
public class ExtraInfoSetterOnL implements ExtraInfoSetter {

    private static final String TAG = "ML::ExtraInfoSetterOnL";

    @Override
    public boolean set(NsdServiceInfo nsdServiceInfo, Map<String, String> extraInfo) {
        try {
            for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
                // Entries set before a rejected one stay on the service; the map's iteration order
                // decides which those are.
                nsdServiceInfo.setAttribute(entry.getKey(), entry.getValue());
            }
            return true;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "set attribute error: " + e.getMessage());
            return false;
        }
    }
}
