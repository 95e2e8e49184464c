/*
 * A process-wide singleton map from request code to Activity. Screens register in onCreate and
 * remove themselves in onDestroy, and both calls lock the instance.
 */
package com.drariro.ui.activity;

import android.app.Activity;
import android.util.SparseArray;

/**
 * Keeps the app's open screens by the request codes of BaseActivity (SCAN, NFC, CTA, ...).
 */
public class DrariRoActivityManager {
    /**
     * Created when the class loads, so getInstance needs no lock.
     */
    private static final DrariRoActivityManager sInstance = new DrariRoActivityManager();

    private final SparseArray<Activity> mActivities = new SparseArray<>();

    private DrariRoActivityManager() {
    }

    public static DrariRoActivityManager getInstance() {
        return sInstance;
    }

    public synchronized void put(int key, Activity activity) {
        // A second put under the same key replaces the screen stored before.
        mActivities.put(key, activity);
    }

    public synchronized void remove(int key) {
        mActivities.remove(key);
    }
}
