/*
 * Opens the settings screen with the privacy switch forced on and checks the titles and values of
 * its rows. It then follows the help row and the examples row to the pages they start and checks
 * the example rows. Rows are found by walking two levels of children under the content view, so
 * the test depends on how the layout is nested.
 */
package com.drariro.ui;

import static com.drariro.ui.UiSteps.nextStarted;
import static com.drariro.ui.UiSteps.openStarted;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drariro.service.R;
import com.drariro.ui.activity.SpecificationActivity;
import com.drariro.ui.setting.ExampleSettingActivity;
import com.drariro.ui.setting.SettingActivity;
import com.drariro.util.notification.ProjectionController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings pages that settings search opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void settingsShowFeatureStatesAndLeadToExamplesAndHelp() {
        Context context = RuntimeEnvironment.getApplication();
        // Set before the activity is built, so the privacy row reads "On" when it is first drawn.
        ProjectionController.getInstance(context).setPrivateSwitch(context, true);
        ViewGroup rows = rows(Robolectric.setupActivity(SettingActivity.class));
        // There are five rows: small window at 0, privacy at 2, examples at 3 and help at 4.
        assertEquals(5, rows.getChildCount());
        assertRow(rows.getChildAt(0), "Small window", "Off");
        assertRow(rows.getChildAt(2), "Privacy protection", "On");
        // ProjectionController is a shared instance, so the switch is turned back off right after
        // the check.
        ProjectionController.getInstance(context).setPrivateSwitch(context, false);

        rows.getChildAt(4).performClick();
        assertEquals(SpecificationActivity.class.getName(), nextStarted().getComponent().getClassName());
        rows.getChildAt(3).performClick();
        // The examples row started ExampleSettingActivity; openStarted builds that activity from
        // the intent the row sent.
        ViewGroup examples = rows(openStarted(ExampleSettingActivity.class).get());
        assertEquals(3, examples.getChildCount());
        TextView summary = examples.getChildAt(1).findViewById(android.R.id.summary);
        assertEquals(context.getString(R.string.setting_example_game_summary), summary.getText().toString());
        // Example rows show a summary but hide the value on the right.
        assertEquals(View.GONE, examples.getChildAt(1).findViewById(R.id.value_right).getVisibility());
    }

    /**
     * Assumes the content view's first child holds the row container as its own first child.
     */
    private static ViewGroup rows(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static void assertRow(View row, String title, String value) {
        assertEquals(title, ((TextView) row.findViewById(android.R.id.title)).getText().toString());
        assertEquals(value, ((TextView) row.findViewById(R.id.value_right)).getText().toString());
    }
}
