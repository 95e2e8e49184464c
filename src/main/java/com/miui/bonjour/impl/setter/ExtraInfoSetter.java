/*
 * Contract for writing string key/value extras into an NsdServiceInfo and reporting success.
 */
package com.miui.bonjour.impl.setter;

import android.net.nsd.NsdServiceInfo;

import java.util.Map;

public interface ExtraInfoSetter {
    public boolean set(NsdServiceInfo nsdServiceInfo, Map<String, String> extraInfo);
}
