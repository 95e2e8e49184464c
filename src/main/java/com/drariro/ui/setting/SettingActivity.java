package com.drariro.ui.setting;

import android.content.Intent;
import android.os.Bundle;

import com.drariro.service.R;
import com.drariro.ui.activity.SpecificationActivity;
import com.drariro.util.notification.ProjectionController;

/**
 * The cast settings page that settings search opens: the casting features with their current
 * state, then the examples and the help page.
 */
public class SettingActivity extends PreferenceListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProjectionController pc = ProjectionController.getInstance(this);
        addFeature(R.string.screen_projection_characteristics_small_window_title,
                pc.isSmallWindowSwitchOn());
        addFeature(R.string.screen_projection_characteristics_off_screen_title,
                pc.isHangUpSwitchOn());
        addFeature(R.string.screen_projection_characteristics_privacy_protect_title,
                pc.isPrivateSwitchOn());
        addLink(R.string.screen_projection_sample_title, ExampleSettingActivity.class);
        addLink(R.string.screen_projection_help, SpecificationActivity.class);
    }

    private void addFeature(int titleRes, boolean on) {
        ValuePreference preference = new ValuePreference(this);
        preference.setTitle(titleRes);
        preference.setValue(on ? R.string.setting_value_on : R.string.setting_value_off);
        addPreference(preference);
    }

    private void addLink(int titleRes, Class<?> target) {
        ValuePreference preference = new ValuePreference(this);
        preference.setTitle(titleRes);
        preference.setIntent(new Intent(this, target));
        addPreference(preference);
    }
}
