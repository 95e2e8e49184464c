/*
 * Turns one JSON object back into a LelinkServiceInfo: first the top-level name, ip, port, uid and
 * manufacturer, then one BrowserInfo for each entry of the browserInfos array, each with its own
 * extras map.
 */
package com.hpplay.sdk.source.browse.info;

import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads back a device that LelinkServiceInfo.encode wrote.
 */
public class ServiceInfoParser {

    public static LelinkServiceInfo parse(JSONObject json) {
        LelinkServiceInfo info = new LelinkServiceInfo();
        // Missing text fields come back null and a missing port comes back as 0, so a partial
        // object still yields a device.
        info.setName(json.optString("name", null));
        info.setIp(json.optString("ip", null));
        info.setPort(json.optInt("port"));
        info.setUid(json.optString("uid", null));
        info.setManufacturer(json.optString("manufacturer", null));
        JSONArray infos = json.optJSONArray("browserInfos");
        for (int i = 0; infos != null && i < infos.length(); i++) {
            JSONObject item = infos.optJSONObject(i);
            BrowserInfo browserInfo = new BrowserInfo(item.optInt("type"), item.optInt("createType"));
            browserInfo.setUid(item.optString("uid", null));
            browserInfo.setName(item.optString("name", null));
            browserInfo.setIp(item.optString("ip", null));
            browserInfo.setPort(item.optInt("port"));
            // Every BrowserInfo gets a map, empty when extras is absent, and each extra value is
            // read back as a string.
            Map<String, String> extras = new HashMap<>();
            JSONObject extrasJson = item.optJSONObject("extras");
            if (extrasJson != null) {
                for (Iterator<String> keys = extrasJson.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    extras.put(key, extrasJson.optString(key));
                }
            }
            browserInfo.setExtras(extras);
            // Entries are keyed by type, so two entries of the same type leave only the later one;
            // with types 1, 1, 2 the map ends with two entries.
            info.getBrowserInfos().put(browserInfo.getType(), browserInfo);
        }
        return info;
    }
}
