/*
 * Contract for reading a map of string key/value extras from an NsdServiceInfo.
 */
package com.miui.bonjour.impl.getter;

import android.net.nsd.NsdServiceInfo;

import java.util.Map;

public interface ExtraInfoGetter {
    public Map<String, String> get(NsdServiceInfo nsdServiceInfo);
}
