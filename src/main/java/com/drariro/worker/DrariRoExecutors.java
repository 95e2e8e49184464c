package com.drariro.worker;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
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
                // Up to 1.5 times the processor count threads, e.g. 12 on 8 cores; idle threads
                // die after 60 seconds, and further tasks wait in the queue until a thread is free.
                int maxThreads = (int) (Runtime.getRuntime().availableProcessors() * 1.5f);
                ThreadPoolExecutor pool = new ThreadPoolExecutor(maxThreads,
                        maxThreads,
                        60L,
                        TimeUnit.SECONDS,
                        new LinkedBlockingQueue<Runnable>());
                pool.allowCoreThreadTimeOut(true);
                sPool = pool;
            }
        }
        return sPool;
    }
}
