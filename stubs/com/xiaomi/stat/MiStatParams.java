// Stand-in for the usage statistics service class com.xiaomi.stat.MiStatParams: event parameters
// kept in a map.
package com.xiaomi.stat;

import java.util.HashMap;
import java.util.Map;

public class MiStatParams {
    private final Map<String, Object> mParams = new HashMap<>();

    public void putLong(String key, long value) {
        mParams.put(key, value);
    }

    public void putString(String key, String value) {
        mParams.put(key, value);
    }
}
