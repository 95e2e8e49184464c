/*
 * Reports whether the device is in split-screen mode by calling hidden activity-manager services
 * through reflection. Each SDK range uses a different class and method. From R, the service
 * answers directly. Before R, a non-null stack info for the docked stack id counts as split
 * screen. Any failure, and any SDK below N, yields false.
 */
package com.drariro.util.notification;

import android.os.Build;

import com.drariro.util.Log;

public class TaskUtil {
    private static final String TAG = "ML::" + TaskUtil.class.getSimpleName();

    private static final int FULLSCREEN_WORKSPACE_STACK_ID = 1;
    private static final int FREEFORM_WORKSPACE_STACK_ID = FULLSCREEN_WORKSPACE_STACK_ID + 1;
    /**
     * Evaluates to 3, as the constants chain 1, 2, 3.
     */
    private static final int DOCKED_STACK_ID = FREEFORM_WORKSPACE_STACK_ID + 1;
    private static final int ACTIVITY_TYPE_UNDEFINED = 0;
    private static final int WINDOWING_MODE_SPLIT_SCREEN_PRIMARY = DOCKED_STACK_ID;

    private TaskUtil() {
    }

    // Queries the hidden activity manager services by reflection; the API differs per SDK level.
    public static boolean isInSplitScreenWindowingMode() {
        // Stays false when SDK_INT is below N, because no branch matches.
        boolean result = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Object service = Class.forName("android.app.ActivityTaskManager")
                        .getMethod("getService").invoke(null);
                // From R, the service method returns the boolean itself, which is unboxed here.
                result = (Boolean) service.getClass()
                        .getMethod("isInSplitScreenWindowingMode").invoke(service);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Object service = Class.forName("android.app.ActivityTaskManager")
                        .getMethod("getService").invoke(null);
                // On Q, getStackInfo takes a stack id and an activity type. Any non-null result
                // for id 3 means a docked stack exists.
                result = service.getClass().getMethod("getStackInfo", int.class, int.class)
                        .invoke(service, DOCKED_STACK_ID, ACTIVITY_TYPE_UNDEFINED)
                        != null;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Object service = Class.forName("android.app.ActivityManagerNative")
                        .getMethod("getDefault").invoke(null);
                // P uses the older ActivityManagerNative.getDefault entry point, but keeps the
                // same two-argument getStackInfo.
                result = service.getClass().getMethod("getStackInfo", int.class, int.class)
                        .invoke(service, DOCKED_STACK_ID, ACTIVITY_TYPE_UNDEFINED)
                        != null;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Object service = Class.forName("android.app.ActivityManagerNative")
                        .getMethod("getDefault").invoke(null);
                // On N through O, getStackInfo takes only the stack id.
                result = service.getClass().getMethod("getStackInfo", int.class)
                        .invoke(service, DOCKED_STACK_ID) != null;
            }
        } catch (Exception | LinkageError e) {
            // Catching LinkageError as well covers hidden APIs that are missing or blocked. The
            // result is then left false.
            Log.e(TAG, "catch isInSplitScreenWindowingMode error: " + e.getMessage());
        }
        Log.i(TAG, "isInSplitScreenWindowingMode: " + result);
        return result;
    }
}
