/*
 * Reads every row the settings search provider returns after a com.android.settings package is
 * installed in Robolectric's package manager. It checks the first row's title and that each row's
 * intent points into this app, at the screen the row belongs to.
 */
package com.drariro.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;

import com.drariro.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingSearchProviderTest {

    @Test
    public void searchRowsPointAtTheSettingsAndHelpScreens() {
        Application app = RuntimeEnvironment.getApplication();
        // A host whose Settings links to this app's settings (stubs/com/android/settings).
        PackageInfo settings = new PackageInfo();
        settings.packageName = "com.android.settings";
        Shadows.shadowOf(app.getPackageManager()).installPackage(settings);

        List<String> targets = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(
                Uri.parse("content://com.drariro.service.settingsearch"), null, null, null, null)) {
            // The first row is the screen projection entry, titled with that string resource.
            c.moveToFirst();
            assertEquals(app.getString(R.string.screen_projection), c.getString(c.getColumnIndexOrThrow("title")));
            // Walks every row from the first to after the last; each must target this app's
            // package.
            for (; !c.isAfterLast(); c.moveToNext()) {
                assertEquals(app.getPackageName(), c.getString(c.getColumnIndexOrThrow("intentTargetPackage")));
                targets.add(c.getString(c.getColumnIndexOrThrow("intentTargetClass")));
            }
        }
        // Nine rows: four open SettingActivity, four open ExampleSettingActivity, and the last, at
        // index 8, opens SpecificationActivity.
        assertEquals(9, targets.size());
        assertEquals(4, Collections.frequency(targets, "com.drariro.ui.setting.SettingActivity"));
        assertEquals(4, Collections.frequency(targets, "com.drariro.ui.setting.ExampleSettingActivity"));
        assertEquals("com.drariro.ui.activity.SpecificationActivity", targets.get(8));
    }
}
