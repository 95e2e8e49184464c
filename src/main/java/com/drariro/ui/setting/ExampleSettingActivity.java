/*
 * Fills a PreferenceListActivity with one ValuePreference per example, each showing a title and a
 * summary from string resources. The entries appear in the order addExample is called.
 */
package com.drariro.ui.setting;

import android.os.Bundle;

import com.drariro.service.R;

/**
 * The casting examples that settings search opens: documents, games, photos and videos.
 */
public class ExampleSettingActivity extends PreferenceListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addExample(R.string.screen_projection_example_document_title,
                R.string.setting_example_document_summary);
        addExample(R.string.screen_projection_example_game_title,
                R.string.setting_example_game_summary);
        addExample(R.string.screen_projection_example_gallery_title,
                R.string.setting_example_gallery_summary);
    }

    private void addExample(int titleRes, int summaryRes) {
        // No key and no click listener are set here, so each entry only shows its two texts.
        ValuePreference preference = new ValuePreference(this);
        preference.setTitle(titleRes);
        preference.setSummary(summaryRes);
        addPreference(preference);
    }
}
