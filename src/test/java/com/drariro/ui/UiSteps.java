package com.drariro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Steps the UI tests share: open the activity the app started, tap a dialog button, wait. */
final class UiSteps {
    private UiSteps() {
    }

    /** The activity the app started last, which must be of this class, brought up to resumed. */
    static <T extends Activity> ActivityController<T> openStarted(Class<T> activityClass) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static DialogFragment dialog(Activity activity, String tag) {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Taps a button (DialogInterface.BUTTON_*) of the dialog fragment shown under this tag. */
    static void tap(Activity activity, String tag, int which) {
        DialogFragment fragment = dialog(activity, tag);
        assertNotNull("no dialog " + tag, fragment);
        ((AlertDialog) fragment.getDialog()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds; work on other threads gets 5 s. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
