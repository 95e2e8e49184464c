/*
 * About and help screen for casting, built from the activity_specification layout. When
 * MiuiSdk.isInternational() is true, it hides several help views and replaces three texts with
 * their global strings. Five quick taps on the cast image open DebugModeActivity. When the
 * activity is destroyed, it reports how long it was open and how far the help content was
 * scrolled.
 */
package com.drariro.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.drariro.client.service.statistic.StatHelper;
import com.drariro.service.R;
import com.drariro.ui.setting.DebugModeActivity;
import com.drariro.util.Log;
import com.drariro.util.MiuiSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * 关于投屏界面
 */
public class SpecificationActivity extends BaseActivity {

    private static final String TAG = "ML::SpecificationActivity";
    /**
     * Window in milliseconds measured from the first tap of a run, not between taps, so all five
     * taps must fall within 2000 ms of the first.
     */
    private static final long DEBUG_MODE_TRIGGER = 2000;

    private NestedScrollView mContentView;
    private ImageView mCastIv;
    /**
     * Time of the first tap in the current run.
     */
    private long mStartTouchTime;
    /**
     * Taps counted in the current run; 0 means no run is in progress.
     */
    private int mDebugModeCount = 0;
    /**
     * Set in onCreate and used as the start for the duration reported on destroy.
     */
    private long mEnterTime = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_specification);

        initView();

        mEnterTime = System.currentTimeMillis();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Runs after super.onDestroy, while the scroll view reference is still held, so the final
        // scroll position can be read.
        trackScrollPercent();
    }

    private void initView() {
        mContentView = (NestedScrollView) findViewById(R.id.help_scroll_view);
        mCastIv = (ImageView) findViewById(R.id.cast_image);
        mCastIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: taps at 0, 400, 900, 1500 and 1900 ms raise the count to 5 and open
                // debug mode; a tap at 2100 ms after a first tap at 0 restarts the count at 1.
                if (mDebugModeCount == 0) {
                    //start
                    mStartTouchTime = System.currentTimeMillis();
                    mDebugModeCount = 1;
                } else {
                    if (System.currentTimeMillis() - mStartTouchTime < DEBUG_MODE_TRIGGER) {
                        mDebugModeCount ++;
                        //continue counting clicks.
                    } else {
                        //start new click event from 1.
                        mStartTouchTime = System.currentTimeMillis();
                        mDebugModeCount = 1;
                    }
                }
                // Resetting to 0 means the next tap starts a new run instead of continuing past 5.
                if (mDebugModeCount == 5) {
                    startActivity(new Intent(SpecificationActivity.this, DebugModeActivity.class));
                    //reset
                    mDebugModeCount = 0;
                }
            }
        });
        // 如果是global版本，则屏蔽和乐相关内容
        if (MiuiSdk.isInternational()) {
            // Each lookup is null-checked, so an id missing from the layout is skipped instead of
            // throwing.
            View helpPageView02 = findViewById(R.id.help_page_picture_02_view);
            if (helpPageView02 != null) {
                helpPageView02.setVisibility(View.GONE);
            }
            View helpPageView03 = findViewById(R.id.help_page_picture_03_view);
            if (helpPageView03 != null) {
                helpPageView03.setVisibility(View.GONE);
            }
            View helpPageView05 = findViewById(R.id.help_page_picture_05_view);
            if (helpPageView05 != null) {
                helpPageView05.setVisibility(View.GONE);
            }
            View helpPageLogoLetv = findViewById(R.id.logo_letv_view);
            if (helpPageLogoLetv != null) {
                helpPageLogoLetv.setVisibility(View.GONE);
            }
            View leboHelpContainer = findViewById(R.id.lebo_help_container);
            if (leboHelpContainer != null) {
                leboHelpContainer.setVisibility(View.GONE);
            }
            // Text views are given global string variants in place of their default text.
            TextView view06 = findViewById(R.id.help_page_text_06_view);
            view06.setText(R.string.help_page_text_06_global);

            TextView view14 = findViewById(R.id.help_page_text_14_view);
            if (view14 != null) {
                view14.setText(R.string.help_page_text_14_global);
            }
            TextView view55 = findViewById(R.id.help_page_text_55_view);
            if (view55 != null) {
                view55.setText(R.string.help_page_text_55_global);
            }
        }
    }

    /**
     * percent = scrollY / (child height - viewport height), multiplied by 100 and truncated; for
     * example, content of 3000 px in a 1000 px view scrolled to 500 gives 500 / 2000 = 0.25,
     * reported as 25.
     */
    private void trackScrollPercent() {
        try {
            int height = mContentView.getMeasuredHeight();
            int contentHeight = mContentView.getChildAt(0).getMeasuredHeight();
            int scrollOffset = contentHeight - height;
            int scrollY = mContentView.getScrollY();
            float percent = (float) scrollY / scrollOffset;
            Map<String, String> params = new HashMap<>();
            params.put("duration", String.valueOf(System.currentTimeMillis() - mEnterTime));
            params.put("percent", String.valueOf((int)(percent * 100)));
            StatHelper.trackEvent("cast_help", params);
        } catch (Exception e) {
            Log.e(TAG, "catch trackScrollPercent error: " + e.getMessage());
        }

    }
}
