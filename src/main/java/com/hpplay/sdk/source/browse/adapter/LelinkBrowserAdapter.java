/*
 * Discovers devices through an MDNSBrowseHandler and forwards them, marked online, to the caller's
 * BrowseListener. scan() creates the handler lazily and registers the inner listener each time.
 * stop() and halt() call the handler's release(), whereas release() calls stopBrowse() and clears
 * the inner-listener field. The inner listener holds the adapter weakly and ignores alive and
 * removed events.
 */
package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;

import com.hpplay.sdk.source.browse.handler.MDNSBrowseHandler;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.browse.listener.BrowseListener;
import com.hpplay.sdk.source.util.LogBridge;

import java.lang.ref.WeakReference;

public class LelinkBrowserAdapter extends BaseBrowseAdapter {
    private static final String TAG = "LelinkBrowserAdapter";

    private static final String ALIVE_HANDLER_NAME = "AliveLelinkHandler";
    private static final int ALIVE_TIMEOUT = 60;
    private static final int ALIVE_INTERVAL = 10;

    private Context mContext;
    private MDNSBrowseHandler mBrowserHandler;
    private LelinkServiceListener mServiceListener;
    private BrowseListener mListener;

    public LelinkBrowserAdapter(Context context, BrowseListener serviceListener, boolean forbidAlive) {
        super(context, ALIVE_HANDLER_NAME, ALIVE_TIMEOUT, ALIVE_INTERVAL, serviceListener, forbidAlive);
        LogBridge.logDebug(TAG, " new lelink adpter ");
        this.mContext = context;
        this.mListener = serviceListener;
        mServiceListener = new LelinkServiceListener(this);
    }

    @Override
    public void scan() {
        LogBridge.logDebug(TAG, "Lelink scan");
        if (mBrowserHandler == null) {
            LogBridge.logDebug(TAG, "create new MDNSBrowseHandler");
            mBrowserHandler = new MDNSBrowseHandler(mContext);
        }
        // After release() has cleared mServiceListener, this passes null to the handler.
        mBrowserHandler.setListener(mServiceListener);
        mBrowserHandler.startBrowse();
    }

    @Override
    public void stop() {
        super.release();
        if (mBrowserHandler != null) {
            mBrowserHandler.release();
        }
    }

    @Override
    public void pause() {
        // halt() keeps mBrowserHandler non-null, so the next scan() calls startBrowse on the same
        // instance.
        halt();
    }

    @Override
    public void release() {
        LogBridge.logInfo(TAG, "release");
        super.release();
        if (mBrowserHandler != null) {
            mBrowserHandler.stopBrowse();
        }
        // Only the adapter's own reference is cleared; the handler keeps the listener it was given
        // earlier.
        if (mServiceListener != null) {
            mServiceListener = null;
        }
    }

    @Override
    public void halt() {
        if (mBrowserHandler != null) {
            mBrowserHandler.release();
        }
    }

    /**
     * Static with a weak adapter reference, so the MDNS handler holding it does not keep the
     * adapter strongly reachable.
     */
    private static class LelinkServiceListener implements BrowseListener {
        private WeakReference<LelinkBrowserAdapter> mAdapterRef;

        private LelinkServiceListener(LelinkBrowserAdapter adapter) {
            mAdapterRef = new WeakReference<>(adapter);
        }

        @Override
        public void serviceAdded(BrowserInfo info) {
            if (mAdapterRef == null) {
                return;
            }
            LelinkBrowserAdapter mListener = mAdapterRef.get();
            if (mListener == null) {
                return;
            }
            info.setOnline(true);
            // The caller's listener is assigned only in the constructor and never cleared by this
            // class, so each event reaching a live adapter is forwarded after being marked online.
            mListener.mListener.serviceAdded(info);
        }

        @Override
        public void serviceAlive(BrowserInfo info) {

        }

        @Override
        public void serviceRemoved(BrowserInfo info) {

        }
    }

}
