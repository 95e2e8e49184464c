package com.drariro.ui.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.drariro.ui.activity.BaseActivity;

/**
 * Shows preference rows in a scrolling column, each in its own layout; a row with an intent opens
 * it when tapped.
 */
public abstract class PreferenceListActivity extends BaseActivity {
    private LinearLayout mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mList = new LinearLayout(this);
        mList.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(mList);
        setContentView(scrollView);
    }

    protected void addPreference(final Preference preference) {
        View row = LayoutInflater.from(this).inflate(preference.getLayoutResource(), mList, false);
        preference.onBindViewHolder(new PreferenceViewHolder(row));
        if (preference.getIntent() != null) {
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(preference.getIntent());
                }
            });
        }
        mList.addView(row);
    }
}
