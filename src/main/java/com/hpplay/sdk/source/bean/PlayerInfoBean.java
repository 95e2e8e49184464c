/*
 * Gathers the playback options for one push through setters, and encode turns them into one JSON
 * object with the keys header, manifestVer, sessionId, loopMode and uri.
 */
package com.hpplay.sdk.source.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * How the receiver should play a push, sent beside it as relevant info: the request header for
 * the media server, the loop mode, and the session and push uri it belongs to.
 */
public class PlayerInfoBean {
    private String mHeader;
    private int mManifestVer;
    private String mSessionId;
    private int mLoopMode;
    private String mUri;

    public void setHeader(String header) {
        mHeader = header;
    }

    public void setManifestVer(int manifestVer) {
        mManifestVer = manifestVer;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public void setLoopMode(int loopMode) {
        mLoopMode = loopMode;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    /**
     * The two ints are always written, as 0 when never set, while a null header, session id or uri
     * is left out because org.json drops null values.
     */
    public JSONObject encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("header", mHeader);
            json.put("manifestVer", mManifestVer);
            json.put("sessionId", mSessionId);
            json.put("loopMode", mLoopMode);
            json.put("uri", mUri);
        } catch (JSONException e) {
            // Only non-finite numbers are refused; these fields hold none.
        }
        return json;
    }
}
