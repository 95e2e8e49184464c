/*
 * Discovers devices through a DLNABrowserHandler and forwards them, marked online, to the caller's
 * BrowseListener. scan() creates the handler lazily and reuses it on later scans. stop() releases
 * the base alive machinery and stops scanning. release() also stops the handler's service and
 * drops the caller's listener. The inner listener holds the adapter weakly and ignores alive and
 * removed events.
 */
package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;

import com.hpplay.sdk.source.browse.handler.DLNABrowserHandler;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.browse.listener.BrowseListener;
import com.hpplay.sdk.source.util.LogBridge;

import java.lang.ref.WeakReference;

/**
 * dlna模式发现设备
 */
public class DLNABrowserAdapter extends BaseBrowseAdapter {
    private static final String TAG = "DLNABrowserAdapter";
    private static final String ALIVE_HANDLER_NAME = "AliveDLNAHandler";
    private static final int ALIVE_TIMEOUT = 60;
    private static final int ALIVE_INTERVAL = 10;

    private Context mContext;
    private DLNABrowserHandler mBrowserHandler;
    private BrowseListener mListener;
    private DLNAServiceListener mServiceListener;

    public DLNABrowserAdapter(Context context, BrowseListener serviceListener, boolean forbidAlive) {
        super(context, ALIVE_HANDLER_NAME, ALIVE_TIMEOUT, ALIVE_INTERVAL, serviceListener, forbidAlive);
        mContext = context;
        mListener = serviceListener;
        mServiceListener = new DLNAServiceListener(this);
    }

    @Override
    public void scan() {
        LogBridge.logInfo(TAG, "scan");
        if (mBrowserHandler == null) {
            mBrowserHandler = new DLNABrowserHandler(mContext);
        }
        // The listener is registered again on every scan, including when the handler is reused
        // from an earlier scan.
        mBrowserHandler.setListener(mServiceListener);
        mBrowserHandler.startScan();
    }

    @Override
    public void stop() {
        super.release();
        if (mBrowserHandler != null) {
            mBrowserHandler.stopScan();
        }
    }

    @Override
    public void pause() {

    }

    @Override
    public void release() {
        LogBridge.logInfo(TAG, "release");
        super.release();
        if (mBrowserHandler != null) {
            mBrowserHandler.stopService();
        }
        // Once this is null, serviceAdded drops later discoveries instead of reporting them to the
        // caller.
        mListener = null;
    }

    @Override
    public void halt() {
    }

    /**
     * Static and weakly referencing the adapter, so the handler that holds this listener does not
     * keep the adapter strongly reachable.
     */
    private static class DLNAServiceListener implements BrowseListener {
        private WeakReference<DLNABrowserAdapter> mAdapterRef;

        private DLNAServiceListener(DLNABrowserAdapter adapter) {
            mAdapterRef = new WeakReference<>(adapter);
        }

        @Override
        public void serviceAdded(BrowserInfo info) {
            if (mAdapterRef == null) {
                return;
            }
            DLNABrowserAdapter mListener = mAdapterRef.get();
            if (mListener == null) {
                return;
            }
            // The device is marked online before forwarding. If the adapter has been collected, or
            // release() has cleared the caller's listener, the event is dropped.
            info.setOnline(true);
            if (mListener.mListener != null) {
                mListener.mListener.serviceAdded(info);
            }
        }

        @Override
        public void serviceAlive(BrowserInfo info) {

        }

        @Override
        public void serviceRemoved(BrowserInfo info) {

        }
    }
}
