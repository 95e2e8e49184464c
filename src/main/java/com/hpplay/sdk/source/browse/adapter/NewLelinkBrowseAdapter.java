/*
 * Runs a LelinkBrowseHandler on its own thread, which reports directly to the caller's listener,
 * with alive checking always disabled. Each scan() first tears down any previous scanner by
 * closing its socket and interrupting its thread, then starts a fresh one. stop(), pause() and
 * halt() only tear down.
 */
package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;

import com.hpplay.sdk.source.browse.handler.LelinkBrowseHandler;
import com.hpplay.sdk.source.browse.listener.BrowseListener;

/**
 * 在独立线程中发现设备，不使用保活机制
 */
public class NewLelinkBrowseAdapter extends BaseBrowseAdapter {
    private BrowseListener listener;
    private LelinkBrowseHandler scanner2;
    private Thread scanThread;

    public NewLelinkBrowseAdapter(Context context, BrowseListener listener, boolean forbidAlive) {
        // Passes true for forbidAlive whatever the argument is, so the base creates neither a
        // handler nor a thread.
        super(context, "NewLelinkBrowseAdapter", 0, 0, listener, true);
        this.listener = listener;
    }

    private void stopScanner() {
        if (this.scanner2 != null) {
            this.scanner2.closeSocket();
        }
        if (this.scanThread != null) {
            this.scanThread.interrupt();
            this.scanThread = null;
        }
    }

    public void scan() {
        this.stopScanner();
        this.scanner2 = new LelinkBrowseHandler();
        this.scanner2.setListener(this.listener);
        this.scanThread = new Thread(this.scanner2);
        this.scanThread.start();
    }

    public void stop() {
        this.stopScanner();
    }

    public void pause() {
        this.stopScanner();
    }

    public void halt() {
        this.stopScanner();
    }
}
