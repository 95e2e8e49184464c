/*
 * Shared steps for the UI tests: reset the shadow host with one TV in reach, take activities from
 * the queue of started activities, find dialog fragments by tag and press their buttons.
 * openStarted and nextStarted both take from the same queue, so each started activity can be
 * checked once, and a call to one removes what the other would have seen.
 */
package com.drariro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;

import com.drariro.host.ShadowWifiDisplayHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Steps the UI tests share: a Miracast TV in reach, open the activity the app started, tap. */
final class UiSteps {
    /** The Miracast TV's address. */
    static final String TV = "02:00:00:00:00:a1";

    private UiSteps() {
    }

    /** The host's Wi-Fi display as a test starts: nothing connected, the Miracast TV in reach. */
    static void wifiDisplayWithTv() {
        // The reset comes first, so sinks and connections from the previous test are gone before
        // the TV is added.
        ShadowWifiDisplayHost.reset();
        ShadowWifiDisplayHost.addSink(TV, "Living room TV");
    }

    /** The activity the app started last, which must be of this class, brought up to resumed. */
    static <T extends Activity> ActivityController<T> openStarted(Class<T> activityClass) {
        // Takes the intent off the queue, so a later nextStarted will not see it again.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        // The activity is built from the app's own intent so that its extras reach it; setup runs
        // it through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        // Lets work posted during resume, such as showing a dialog, run before the controller is
        // returned.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static DialogFragment dialog(Activity activity, String tag) {
        // Returns null when no fragment has that tag, which tests use to check that a dialog is
        // gone.
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Taps a button (DialogInterface.BUTTON_*) of the dialog fragment shown under this tag. */
    static void tap(Activity activity, String tag, int which) {
        DialogFragment fragment = dialog(activity, tag);
        assertNotNull("no dialog " + tag, fragment);
        ((AlertDialog) fragment.getDialog()).getButton(which).performClick();
        // Idles so the click's effects have happened when tap returns.
        ShadowLooper.idleMainLooper();
    }
}
