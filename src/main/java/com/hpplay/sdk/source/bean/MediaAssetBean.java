/*
 * Carries a pushed media's name and uri and turns them into a JSON object with the keys name and
 * uri.
 */
package com.hpplay.sdk.source.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a pushed media is (its name), sent beside the push as relevant info for the push uri.
 */
public class MediaAssetBean {
    private String mName;
    private String mUri;

    public String getName() {
        return mName;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    /**
     * org.json drops a key whose value is null, so a missing name or uri is simply absent from the
     * result.
     */
    public JSONObject encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", mName);
            json.put("uri", mUri);
        } catch (JSONException e) {
            // Strings only: nothing is refused.
        }
        return json;
    }
}
