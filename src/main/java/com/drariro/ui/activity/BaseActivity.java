/*
 * Base for the app's activities that records page-view start and end times with StatHelper, and
 * holds shared integer codes and intent extra keys.
 */
package com.drariro.ui.activity;

import com.drariro.client.service.statistic.StatHelper;

import miui.app.Activity;

public class BaseActivity extends Activity {
    public static final int IDLE = 0;
    public static final int SCAN = 1;
    public static final int NFC = 2;
    public static final int CTA = 3;
    public static final int OPEN_WIFI = 4;
    public static final int HELP = 5;
    public static final int HANDLE_DIALOG = 6;
    public static final String EXTRA_PENDING_KEY = "pending_key";
    public static final String EXTRA_PENDING_VALUE = "pending_value";

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with recordPageEnd in onPause, so every visible period of a subclass is timed
        // without the subclass doing anything.
        StatHelper.recordPageStart(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatHelper.recordPageEnd(this);
    }
}
