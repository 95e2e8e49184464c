/*
 * Sends the single relation report on the thread of the looper it is given: start queues one
 * message, handleMessage gathers the Wi-Fi scan results and hands them to
 * SourceDataReport.relation, and release drops anything still queued and stops the looper.
 */
package com.hpplay.sdk.source.browse.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.hpplay.common.utils.NetworkUtil;
import com.hpplay.sdk.source.common.cloud.SourceDataReport;
import com.hpplay.sdk.source.util.LogBridge;

/**
 * Relates the app and this phone at the cloud once the SDK is verified: one relation report
 * (every report carries the app and the phone) with the Wi-Fi networks in reach, on its own
 * thread. The receivers it sees come later, from BrowserManager.reportRelation.
 */
public class RelationHandler extends Handler {
    private static final String TAG = "ML::RelationHandler";
    private static final int MSG_RELATE = 1;

    private final Context mContext;

    /**
     * The looper decides which thread handleMessage, and so the Wi-Fi scan, runs on; the context
     * is kept for that scan.
     */
    public RelationHandler(Context context, Looper looper) {
        super(looper);
        mContext = context;
    }

    public void start() {
        sendEmptyMessage(MSG_RELATE);
    }

    /**
     * Ends the handler's thread.
     */
    public void release() {
        // Clearing the queue before quitting keeps a relate that start queued but that has not yet
        // run from going out after release.
        removeCallbacksAndMessages(null);
        getLooper().quitSafely();
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_RELATE) {
            LogBridge.logInfo(TAG, "relate app and phone");
            SourceDataReport.getInstance().relation("", "", 200, 200, NetworkUtil.getWifiScanResults(mContext));
        }
    }
}
