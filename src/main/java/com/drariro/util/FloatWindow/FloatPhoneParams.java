package com.drariro.util.FloatWindow;

import android.content.Context;
import android.content.res.Resources;

import com.drariro.util.ScreenshotUtil;
import com.drariro.util.notification.DisplayUtils;

/**
 * Screen measures shared by FloatManager, FloatPhone and FloatPhoneAnimator. orientation is 1
 * portrait, 2 landscape, 3 reverse landscape (DisplayUtils.getScreenRotateState).
 */
public class FloatPhoneParams {
    private static final int ORIENTATION_PORTRAIT = 1;
    // The thumbnail is a quarter of the screen on each side, so it keeps the screen's shape.
    private static final int THUMB_DIVISOR = 4;

    public int screenWidth;
    public int screenHeight;
    public int statusBarHeight;
    /**
     * Height of the bottom bar in portrait, width of the side bar otherwise; 0 without one.
     */
    public int navBarHeight;
    public int thumbWidth;
    public int thumbHeight;
    public int orientation = ORIENTATION_PORTRAIT;

    /**
     * The thumbnail size is set only here, when the small window is shown: it is the size of the
     * screenshot taken then.
     */
    public void update(Context context) {
        updateOrientation(context);
        updateScreenSize(context);
        updateStatusAndNavBarHeight(context);
        thumbWidth = screenWidth / THUMB_DIVISOR;
        thumbHeight = screenHeight / THUMB_DIVISOR;
        LogUtil.d("params: screen " + screenWidth + "x" + screenHeight + ", thumb " + thumbWidth
                + "x" + thumbHeight + ", bars " + statusBarHeight + "/" + navBarHeight
                + ", orientation " + orientation);
    }

    public void updateOrientation(Context context) {
        orientation = ScreenshotUtil.getScreenState(context);
    }

    public void updateScreenSize(Context context) {
        screenWidth = ScreenshotUtil.getScreenWidth(context);
        screenHeight = ScreenshotUtil.getScreenHeight(context);
    }

    public void updateStatusAndNavBarHeight(Context context) {
        statusBarHeight = getSystemDimen(context, "status_bar_height");
        if (DisplayUtils.hasNavBar(context)) {
            navBarHeight = getSystemDimen(context, orientation == ORIENTATION_PORTRAIT
                    ? "navigation_bar_height" : "navigation_bar_width");
        } else {
            navBarHeight = 0;
        }
    }

    private static int getSystemDimen(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
