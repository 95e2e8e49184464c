/*
 * Abstract base for device-discovery adapters that can keep found devices alive. When alive
 * checking is allowed, the constructor builds a handler on the main looper, and it builds an
 * AliveCheckThread only for IMBrowserAdapter instances. Each reported device is passed to that
 * thread and schedules a start message three seconds later. Further reports within that window
 * push the delay back. Once the handler has run the message, no more are scheduled. release()
 * clears pending messages and the thread under the same lock that guards adding devices.
 */
package com.hpplay.sdk.source.browse.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.hpplay.sdk.source.browse.handler.AliveCheckThread;
import com.hpplay.sdk.source.browse.data.BrowserInfo;
import com.hpplay.sdk.source.browse.listener.BrowseListener;
import com.hpplay.sdk.source.util.LogBridge;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

/**
 * 扫描设备父类，带设备保活机制
 */
public abstract class BaseBrowseAdapter {

    private Context context;
    private AliveHandler aliveHandler;
    private AliveCheckThread scanner;
    private static final int MSG_START = 0;

    /**
     * When forbidAlive is true, neither the handler nor the thread is created, and addBrowserInfo
     * does nothing. A null context skips only the handler, so the thread is created but nothing in
     * this class ever starts it.
     */
    BaseBrowseAdapter(Context context, String name, int timeout, int sleep, BrowseListener listener, boolean forbidAlive) {
        this.context = context;
        if (!forbidAlive) {
            if (this.context != null) {
                aliveHandler = new AliveHandler(this.context);
                aliveHandler.init(this);
            }
            if (this instanceof IMBrowserAdapter) {
                scanner = new AliveCheckThread(name, timeout, sleep);
                scanner.setListener(listener);
            }
        }
    }

    /**
     * Synchronized on the adapter so it cannot interleave with release() nulling these fields. For
     * example, three reports one second apart move the start to three seconds after the last
     * report.
     */
    private void updateBrowserInfo(BrowserInfo info) {
        synchronized (this) {
            if (scanner != null) {
                scanner.addBrowserInfo(info);
            }
            if (aliveHandler != null && !aliveHandler.isStart()) {
                aliveHandler.removeMessages(MSG_START);
                aliveHandler.sendEmptyMessageDelayed(MSG_START, TimeUnit.SECONDS.toMillis(3));
            }
        }
    }

    public abstract void scan();

    /**
     * 发现设备
     */
    public void addBrowserInfo(BrowserInfo info) {
        updateBrowserInfo(info);
    }

    /**
     * 关闭扫描
     */
    public abstract void stop();

    public abstract void pause();

    /**
     * Both fields are nulled, so a second call does nothing. The DLNA, IM and Lelink adapters call
     * it from both stop() and their own release().
     */
    public void release() {
        synchronized (this) {
            if (aliveHandler != null) {
                aliveHandler.removeCallbacksAndMessages(null);
                aliveHandler = null;
            }
            if (scanner != null) {
                scanner.release();
                scanner = null;
            }
        }
    }

    public abstract void halt();

    /**
     * Runs on the main looper. It reaches the adapter only through a weak reference, so a queued
     * delayed message does not keep the adapter strongly reachable.
     */
    private static class AliveHandler extends Handler {
        private static final String TAG = "AliveHandler";
        private WeakReference<BaseBrowseAdapter> adapterRef;
        private boolean started;

        AliveHandler(Context context) {
            super(context.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (adapterRef == null) {
                return;
            }
            BaseBrowseAdapter adapter = adapterRef.get();
            if (adapter == null) {
                return;
            }
            // started becomes true on the first MSG_START even when no thread exists. This stops
            // updateBrowserInfo from scheduling any further start, so the thread is started at
            // most once.
            if (msg.what == MSG_START) {
                LogBridge.logDebug(TAG, "handleMessage MSG_START");
                AliveCheckThread scanner = adapter.scanner;
                if (scanner != null && !started) {
                    LogBridge.logDebug(TAG, "handleMessage start Thread");
                    scanner.start();
                }
                this.started = true;
            }
        }

        /**
         * Called from the base constructor right after creation. Until then, adapterRef is null
         * and handleMessage ignores every message.
         */
        public void init(BaseBrowseAdapter adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        public boolean isStart() {
            return started;
        }
    }
}
