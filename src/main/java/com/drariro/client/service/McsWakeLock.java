/*
 * Wraps one partial wake lock that keeps the CPU running; the lock is created on acquire and
 * dropped on release. Acquire does nothing while a lock is held, and release does nothing when
 * none is, so calls need not be balanced. A null tag falls back to the default tag.
 */
package com.drariro.client.service;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

public class McsWakeLock {
    private static final String DEFAULT_TAG = "DrariRoService";
    private Context mContext = null;
    private WakeLock mWakeLock = null;
    private String mTag = null;

    public McsWakeLock(Context context, String tag) {
        mContext = context;
        mTag = (tag == null) ? DEFAULT_TAG : tag;
    }

    public void acquireWakeLock() {
        synchronized (this) {
            if (mWakeLock == null) {
                PowerManager pm = (PowerManager) mContext
                        .getSystemService(Context.POWER_SERVICE);

                mWakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK
                                | PowerManager.ON_AFTER_RELEASE,
                        mTag);

                if (mWakeLock != null) {
                    mWakeLock.acquire();
                }
            }
        }
    }

    public void releaseWakeLock() {
        synchronized (this) {
            if (mWakeLock != null) {
                // Nulling the field after release lets the next acquire create and take a fresh
                // lock.
                mWakeLock.release();
                mWakeLock = null;
            }
        }
    }
}
