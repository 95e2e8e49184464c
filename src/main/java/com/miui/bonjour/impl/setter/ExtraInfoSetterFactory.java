/*
 * Chooses an ExtraInfoSetter implementation from the running Android API level.
 */
package com.miui.bonjour.impl.setter;

import android.os.Build;
import android.util.Log;

import com.miui.bonjour.impl.setter.impl.ExtraInfoSetterOnKitKat;
import com.miui.bonjour.impl.setter.impl.ExtraInfoSetterOnL;

public class ExtraInfoSetterFactory {

    private static final String TAG = "ExtraInfoSetterFactory";

    public static ExtraInfoSetter create() {
        Log.d(TAG, "Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
        ExtraInfoSetter extraInfoSetter = null;
        // API 19 and 20 get the KitKat setter and 21 or above the L setter; below 19 create
        // returns null, so callers must handle a missing setter.
        if (Build.VERSION.SDK_INT == 19 || Build.VERSION.SDK_INT == 20) {
            extraInfoSetter = new ExtraInfoSetterOnKitKat();
        } else if (Build.VERSION.SDK_INT >= 21) {
            extraInfoSetter = new ExtraInfoSetterOnL();
        }
        return extraInfoSetter;
    }
}
