/*
 * Hosts DebugModeFragment as the whole content view.
 */
package com.drariro.ui.setting;

import android.os.Bundle;

import com.drariro.ui.activity.BaseActivity;

/**
 * Hidden debug screen, opened by five taps on the help page's picture.
 */
public class DebugModeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new DebugModeFragment())
                    .commit();
        }
    }
}
