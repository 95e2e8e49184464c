/*
 * Reports whether a service with the given class name is among the running services that
 * ActivityManager returns.
 */
package com.drariro.ui.service;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

public class ServiceUtil {
    private ServiceUtil() {
    }

    /**
     * Is service running by {@code className}
     */
    public static boolean isServiceRunning(Context context, String className) {
        // An empty or null name never matches.
        if (TextUtils.isEmpty(className)) {
            return false;
        }

        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // At most ten entries are requested and only those are compared by exact class name,
            // so callers pass a fully qualified name such as ProjectionService.class.getName().
            ArrayList<ActivityManager.RunningServiceInfo> serviceList = (ArrayList<ActivityManager.RunningServiceInfo>) am
                    .getRunningServices(10);
            if (serviceList == null || serviceList.isEmpty()) {
                return false;
            }
            for (ActivityManager.RunningServiceInfo info : serviceList) {
                if (info.service.getClassName().equals(className)) {
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;

    }
}
