/*
 * Runs on its own thread: gathers every BrowserInfo of the given devices into one flat list and
 * passes it to AliveCheckThread.checkAlive. It then reports the same device list to the listener
 * unless cancelled, and finally marks itself finished.
 */
package com.hpplay.sdk.source.browse.handler;

import com.hpplay.sdk.source.browse.api.IAPICallbackListener;
import com.hpplay.sdk.source.browse.api.LelinkServiceInfo;
import com.hpplay.sdk.source.browse.data.BrowserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks once whether the given devices still answer (the alive check of the browse adapters)
 * and hands them, with their online state brought up to date, to the listener with state 1.
 */
public class ServiceInfoParseThread extends Thread {

    private final IAPICallbackListener mListener;
    private final List<LelinkServiceInfo> mServices;
    /**
     * Volatile because cancel and isFinished are called from threads other than the one running
     * run.
     */
    private volatile boolean mCancelled;
    private volatile boolean mFinished;

    public ServiceInfoParseThread(IAPICallbackListener listener, List<LelinkServiceInfo> services) {
        super("ServiceInfoParseThread");
        mListener = listener;
        mServices = services;
    }

    @Override
    public void run() {
        List<BrowserInfo> infos = new ArrayList<>();
        for (LelinkServiceInfo service : mServices) {
            infos.addAll(service.getBrowserInfos().values());
        }
        AliveCheckThread.checkAlive(infos);
        if (!mCancelled) {
            // The listener is called on this worker thread, not on the caller's.
            mListener.onResult(1, mServices);
        }
        // Set after the callback, and also when cancelled, so isFinished turns true only once the
        // check is over.
        mFinished = true;
    }

    /**
     * The check still runs to its end, but nobody hears of it.
     */
    public void cancel() {
        mCancelled = true;
    }

    public boolean isFinished() {
        return mFinished;
    }
}
