/*
 * Sends one fire-and-forget request to each monitor url of the player info, with the same query
 * for each; no listener is given, so replies are ignored.
 */
package com.hpplay.sdk.source.common.cloud;

import android.net.Uri;

import com.hpplay.common.asyncmanager.AsyncHttpParameter;
import com.hpplay.common.asyncmanager.AsyncManager;
import com.hpplay.sdk.source.api.LelinkPlayerInfo;

/**
 * Tells the third-party monitors a push names that it started: one GET to each monitor url,
 * with the receiver, the connection type and the session.
 */
public class MonitorReport {

    public void requestMonitor(LelinkPlayerInfo playerInfo, String uid, int connectType, String sessionId) {
        // An empty monitor list sends nothing; the query is rebuilt for each url but is the same
        // every time.
        for (String monitor : playerInfo.getMonitors()) {
            String query = new Uri.Builder().appendQueryParameter("ruid", uid)
                    .appendQueryParameter("ct", String.valueOf(connectType))
                    .appendQueryParameter("sid", sessionId).build().getEncodedQuery();
            AsyncManager.getInstance().exeHttpTask(new AsyncHttpParameter(monitor, query), null);
        }
    }
}
