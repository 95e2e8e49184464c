/*
 * Reads display metrics through WindowManager and captures the whole screen by calling the hidden
 * SurfaceControl.screenshot method through reflection, choosing its signature by SDK level.
 * getRotation maps a state value, such as one from getScreenState, to a rotation number.
 * getScreenShot takes a width, a height and that rotation.
 */
package com.drariro.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build.VERSION;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.drariro.util.notification.DisplayUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ScreenshotUtil {
    private static final String TAG = "ScreenshotUtil";


    /**
     * The two size getters share this point and overwrite it on each call, so every result comes
     * from a fresh display query.
     */
    private static Point sPoint;


    private ScreenshotUtil() {
    }

    /**
     * Maps state 2 to 1 and state 3 to 3; every other state, including 0 and 1, gives 0.
     */
    public static int getRotation(int screenState) {
        int rotation = 0;
        if (screenState == 2) {
            rotation = 1;
        } else if (screenState == 3) {
            rotation = 3;
        }

        return rotation;
    }

    public static int getScreenHeight(Context context) {
        if(sPoint == null){
            sPoint = new Point();
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // getRealSize reports the full display size, including system decorations, not the app
        // window size.
        wm.getDefaultDisplay().getRealSize(sPoint);
        return sPoint.y;
    }

    public static int getScreenWidth(Context context) {
        if(sPoint == null){
            sPoint = new Point();
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealSize(sPoint);
        return sPoint.x;
    }

    public static int getScreenState(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return DisplayUtils.getScreenRotateState(display);
    }

    public static Bitmap getScreenShot(int w, int h, int rotation) {
        Log.d("imageSize", "screenshot " + w + "/" + h);
        Bitmap bitmap = null;
        try {

            Class<?> surfaceCtlCls = Class.forName(
                    "android.view.SurfaceControl");
            Object shot = null;

            Method screenshotMethod;
            // API 28 and up use the four-argument screenshot(Rect, int, int, int). Older levels
            // use the seven-argument form, with 0, 0 and false for its extra parameters.
            if(VERSION.SDK_INT >= 28){
                Log.d(TAG, "SDK_INT >= 28");
                screenshotMethod = surfaceCtlCls.getMethod("screenshot",
                        Rect.class, int.class, int.class, int.class);
                Rect sourceCrop = new Rect();
                shot = screenshotMethod.invoke(null, sourceCrop, w, h, rotation);
            }else {
                Log.d(TAG, "SDK_INT < 28");
                screenshotMethod = surfaceCtlCls.getMethod("screenshot",
                        Rect.class, int.class, int.class, int.class, int.class, boolean.class, int.class);
                Rect sourceCrop = new Rect();
                shot = screenshotMethod.invoke(null, sourceCrop, w, h, 0, 0, false, rotation);
            }


            // 判断返回的Object shot 是否为Bitmap的实例
            if (shot != null && (shot instanceof Bitmap)) {
                // A null or non-Bitmap result leaves bitmap null, and the caller receives that
                // null.
                bitmap = (Bitmap) shot;
                Log.d(TAG, "bitmap:W: " + bitmap.getWidth() + " H: "
                        + bitmap.getHeight());
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            // String.valueOf turns a null message into the text "null" before logging.
            Log.e(TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
        // Returns null after any of the caught reflection failures. Other runtime exceptions are
        // not caught and reach the caller.
        return bitmap;
    }
}
