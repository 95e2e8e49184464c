/*
 * Static helpers that attach miuix Folme touch feedback to a view. Each call is wrapped in a catch
 * that logs the exception message under one tag, so an animation failure does not propagate to the
 * caller.
 */
package com.drariro.ui.view;

import android.view.MotionEvent;
import android.view.View;

import com.drariro.util.Log;

import miuix.animation.Folme;
import miuix.animation.IFolme;
import miuix.animation.ITouchStyle;
import miuix.animation.listener.TransitionListener;
import miuix.animation.utils.EaseManager;

public class MiuiFolme {

    private static final String TAG = "ML:MiuiFolme";
    private static final String ERROR_MSG = "miui folme anim error: ";

    public static void touch(View view) {
      try {
        Folme.useAt(view).touch().handleTouchOf(view);
      } catch (Exception e) {
        Log.e(TAG, ERROR_MSG + e.getMessage());
      }
    }

    public static void touchWithoutScale(View view) {
      try {
        IFolme iFolme = Folme.useAt(view);
        // A scale of 1 for both press and release keeps the view at its size, leaving the other
        // touch effects.
        iFolme.touch().setScale(1f, ITouchStyle.TouchType.DOWN);
        iFolme.touch().setScale(1f, ITouchStyle.TouchType.UP);
        iFolme.touch().handleTouchOf(view);
      } catch (Exception e) {
        Log.e(TAG, ERROR_MSG + e.getMessage());
      }
    }

    public static void touchWithoutTint(View view, MotionEvent event) {
      try {
        IFolme iFolme = Folme.useAt(view);
        // Unlike the other helpers, this does not register a touch handler; it feeds the single
        // event it is given to the touch style.
        iFolme.touch().setTint(0f, 0f, 0f, 0f);
        iFolme.touch().onMotionEvent(event);
      } catch (Exception e) {
        Log.e(TAG, ERROR_MSG + e.getMessage());
      }
    }


    public static class ClockTransitionListener extends TransitionListener {

    }

    public static class ClockSpringInterpolator extends EaseManager.SpringInterpolator {


    }
}
