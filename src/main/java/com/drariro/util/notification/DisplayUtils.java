package com.drariro.util.notification;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.drariro.util.Log;

public class DisplayUtils {
    private static final String TAG = "ML::DisplayUtils";

    // Screen states as FloatPhoneParams.orientation and ScreenshotUtil.getRotation read them.
    private static final int STATE_PORTRAIT = 1;
    private static final int STATE_LANDSCAPE = 2;
    private static final int STATE_REVERSE_LANDSCAPE = 3;

    // Only a view attached to a window knows the cutout, so the last one read is kept for the
    // windows (float window, console toast) that have no such view at hand.
    private static volatile DisplayCutout sDisplayCutout;

    private DisplayUtils() {
    }

    public static void updateDisplayCutout(View view) {
        WindowInsets insets = view.getRootWindowInsets();
        sDisplayCutout = insets == null ? null : insets.getDisplayCutout();
        Log.d(TAG, "updateDisplayCutout: " + (sDisplayCutout != null));
    }

    public static DisplayCutout getDisplayCutout() {
        return sDisplayCutout;
    }

    public static boolean hasNotchScreen() {
        return sDisplayCutout != null;
    }

    /**
     * A navigation bar takes part of the real display, so the size left to apps is smaller.
     */
    public static boolean hasNavBar(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point realSize = new Point();
        Point size = new Point();
        display.getRealSize(realSize);
        display.getSize(size);
        return realSize.x != size.x || realSize.y != size.y;
    }

    public static int getScreenRotateState(Display display) {
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                return STATE_LANDSCAPE;
            case Surface.ROTATION_270:
                return STATE_REVERSE_LANDSCAPE;
            default:
                return STATE_PORTRAIT;
        }
    }
}
