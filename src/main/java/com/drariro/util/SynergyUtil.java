/*
 * Reports whether the mirror service is casting right now and shows a short toast for that case;
 * both methods use the application context, so no Activity is needed.
 */
package com.drariro.util;

import android.widget.Toast;

import com.drariro.service.R;
import com.drariro.ui.DrariRoApplication;
import com.xiaomi.mirror.MirrorManager;

public class SynergyUtil {
    private static final String TAG = "ML::SynergyUtil";

    public static boolean isSynergyCasting() {
        boolean isCasting = false;
        try {
            MirrorManager mirrorManager = MirrorManager.get(DrariRoApplication.getAppContext());
            if (mirrorManager != null) {
                isCasting = mirrorManager.isWorking();
            } else {
                Log.d(TAG, "has no MirrorManager");
            }
        } catch (Exception | LinkageError e) {
            Log.e(TAG, "catch isSynergyCasting error: " + e.getMessage());
        }
        Log.i(TAG, "isSynergyCasting: " + isCasting);
        return isCasting;
    }

    public static void showCastingToast() {
        Toast.makeText(DrariRoApplication.getAppContext(), R.string.synergy_casting,
                Toast.LENGTH_SHORT).show();
    }
}
