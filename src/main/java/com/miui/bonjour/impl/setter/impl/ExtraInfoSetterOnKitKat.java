/*
 * Writes a string map into a service's TXT record through reflection, returning whether it worked.
 */
package com.miui.bonjour.impl.setter.impl;

import android.net.nsd.NsdServiceInfo;

import com.drariro.util.Log;
import com.miui.bonjour.impl.setter.ExtraInfoSetter;

import java.util.Map;

/**
 * API 19 and 20 take the TXT record as a hidden DnsSdTxtRecord, built and attached by reflection.
 */
public class ExtraInfoSetterOnKitKat implements ExtraInfoSetter {

    private static final String TAG = "ML::ExtraInfoSetterOnKitKat";

    @Override
    public boolean set(NsdServiceInfo nsdServiceInfo, Map<String, String> extraInfo) {
        try {
            Class<?> recordClass = Class.forName("android.net.nsd.DnsSdTxtRecord");
            Object txtRecord = recordClass.newInstance();
            for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
                // The set method is looked up again for each entry; an empty map attaches an empty
                // record.
                recordClass.getMethod("set", String.class, String.class)
                        .invoke(txtRecord, entry.getKey(), entry.getValue());
            }
            // The record is attached only after every entry went in, so a failure partway leaves
            // the service with no TXT data at all.
            NsdServiceInfo.class.getMethod("setTxtRecord", recordClass)
                    .invoke(nsdServiceInfo, txtRecord);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "set txt record error: " + e);
            return false;
        }
    }
}
