/*
 * Sends Lelink search probes on its own thread, pausing longer after each one, until stopped or
 * until 61 probes have been sent. run holds its own monitor and waits between sends, while
 * stopRunning clears running and notifies to cut a wait short. The socket is released when the
 * loop ends.
 */
package com.hpplay.sdk.source.browse.handler;

import com.hpplay.sdk.source.protocol.UdpSocketHandler;
import com.hpplay.sdk.source.util.LogBridge;

/**
 * 乐播设备搜索类，独立线程，阻滞搜索
 */
public class LelinkBrowseRunnable extends UdpSocketHandler implements Runnable {
    private static final String TAG = "LelinkBrowseRunnable";
    private boolean running;
    private int attemptCount = 1;//尝试计数

    public boolean isRunning() {
        return running;
    }

    public void stopRunning() {
        // running is cleared before the notify, so the woken loop exits at its check. Since run
        // holds the lock except while waiting, this call blocks until run is waiting or has
        // finished.
        running = false;
        synchronized (this) {
            notify();
        }
    }

    public void run() {
        running = true;
        int step = 10;
        synchronized (this) {
            while (running) {
                try {
                    sendData();
                    // attemptCount starts at 1, so the loop breaks right after the 61st send,
                    // before waiting again.
                    if (attemptCount > 60) {
                        break;
                    }
                    LogBridge.logInfo(TAG, "send data ==> " + step + " waite " + step * attemptCount);
                    attemptCount++;
                    // The wait uses the already-incremented count: 20, 90, 360, 1350 and 4860 ms.
                    // step triples until it is capped at 1000, after which each wait is 1000 ms
                    // times the count, growing by a second per send.
                    wait(step * attemptCount);// 等待，对等待毫秒数进行增量式增长
                    if (step < 1000) {
                        step += step * 2;
                        if (step > 1000) {
                            step = 1000;
                        }
                    }
                } catch (Exception e) {
                    LogBridge.logWarning(TAG, e);
                    break;
                }
            }
            releaseSocket();
            LogBridge.logInfo(TAG, "exit the search thread");
        }
    }
}
