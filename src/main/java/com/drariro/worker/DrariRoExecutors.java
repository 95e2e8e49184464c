package com.drariro.worker;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DrariRoExecutors {
    private static Handler sUiHandler = new Handler(Looper.getMainLooper());

    public static void execute(Runnable r) {
        getExecutor().execute(r);
    }

    public static void executeMainThread(Runnable r) {
        sUiHandler.post(r);
    }

    private static volatile Executor sPool = null;

    private static Executor getExecutor() {
        if (sPool != null) {
            return sPool;
        }
        synchronized (DrariRoExecutors.class) {
            if (sPool == null) {
                // No core threads and a SynchronousQueue: each task needs an idle or new thread,
                // idle threads die after 60 seconds, and with 1.5 times the processor count busy,
                // e.g. 12 on 8 cores, further tasks are rejected with the default policy.
                sPool = new ThreadPoolExecutor(0,
                        (int) (Runtime.getRuntime().availableProcessors() * 1.5f),
                        60L,
                        TimeUnit.SECONDS,
                        new SynchronousQueue<Runnable>());
            }
        }
        return sPool;
    }
}
