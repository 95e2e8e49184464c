/*
 * Chooses an ExtraInfoGetter implementation from the running Android API level.
 */
package com.miui.bonjour.impl.getter;

import android.os.Build;
import android.util.Log;

import com.miui.bonjour.impl.getter.impl.ExtraInfoGetterOnKitKat;
import com.miui.bonjour.impl.getter.impl.ExtraInfoGetterOnL;

public class ExtraInfoGetterFactory {

    private static final String TAG = "ExtraInfoGetterFactory";

    public static ExtraInfoGetter create() {
        Log.d(TAG, "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
        ExtraInfoGetter extraInfoGetter = null;
        // API 19 and 20 get the KitKat getter and 21 or above the L getter; below 19 neither
        // branch runs, so create returns null and callers must check for that.
        if (Build.VERSION.SDK_INT == 19 || Build.VERSION.SDK_INT == 20) {
            extraInfoGetter = new ExtraInfoGetterOnKitKat();
        } else if (Build.VERSION.SDK_INT >= 21) {
            extraInfoGetter = new ExtraInfoGetterOnL();
        }
        return extraInfoGetter;
    }
}
