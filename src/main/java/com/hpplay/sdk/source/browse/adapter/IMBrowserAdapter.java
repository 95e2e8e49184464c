/*
 * Adapter whose scan() only logs. It is the type for which the base constructor creates an
 * AliveCheckThread, fed through addBrowserInfo, with an 80-second timeout and a 60-second
 * interval.
 */
package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;

import com.hpplay.sdk.source.browse.listener.BrowseListener;
import com.hpplay.sdk.source.util.LogBridge;

public class IMBrowserAdapter extends BaseBrowseAdapter {
    private static final String TAG = "IMBrowserAdapter";
    private static final String ALIVE_HANDLER_NAME = "AliveIMHandler";
    private static final int ALIVE_TIMEOUT = 80;
    private static final int ALIVE_INTERVAL = 60;

    private Context mContext;
    private BrowseListener mListener;

    public IMBrowserAdapter(Context context, BrowseListener mListener, boolean forbidAlive) {
        super(context, ALIVE_HANDLER_NAME, ALIVE_TIMEOUT, ALIVE_INTERVAL, mListener, forbidAlive);
        mContext = context;
        this.mListener = mListener;
    }

    @Override
    public void scan() {
        LogBridge.logInfo(TAG, "scan");
    }

    @Override
    public void stop() {
        // The base release runs here and again inside this class's release(); the second call
        // finds both base fields already null.
        super.release();
        release();
    }

    @Override
    public void pause() {
        // halt() is empty, so pause has no effect beyond the call.
        halt();
    }

    @Override
    public void release() {
        LogBridge.logInfo(TAG, "release");
        super.release();
        if (mListener != null) {
            mListener = null;
        }
    }

    @Override
    public void halt() {
    }

}
