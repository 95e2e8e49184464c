/*
 * request keeps the listener in a static field and starts this activity in a new task, which lets
 * it start from a Context that is not an activity. onCreate opens the MediaProjection consent
 * screen, and onActivityResult hands the outcome to the stored listener and finishes. The listener
 * must be set before the activity starts, and only one request can be pending.
 */
package com.hpplay.sdk.source.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.hpplay.sdk.source.util.LogBridge;

/**
 * Asks the user for screen capture consent for a mirror: this invisible activity starts the
 * system's consent dialog and hands its result Intent to the caller, null when refused.
 */
public class ScreenCaptureActivity extends Activity {
    private static final String TAG = "ML::ScreenCaptureActivity";
    private static final int REQUEST_CAPTURE = 1;

    public interface ConsentListener {
        void onConsent(Intent data);
    }

    /**
     * A second request before the result comes replaces the first listener, which then never hears
     * back.
     */
    private static ConsentListener sListener;

    public static void request(Context context, ConsentListener listener) {
        sListener = listener;
        context.startActivity(new Intent(context, ScreenCaptureActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null only on first creation, so an activity recreated after a configuration change does
        // not open a second consent screen.
        if (savedInstanceState == null) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        LogBridge.logInfo(TAG, "screen capture consent: " + (resultCode == RESULT_OK));
        ConsentListener listener = sListener;
        // Cleared before the call, so a listener that starts a new request from onConsent keeps
        // its new listener.
        sListener = null;
        if (listener != null) {
            // The Intent is passed only with RESULT_OK; a refusal or a cancelled screen gives
            // null.
            listener.onConsent(resultCode == RESULT_OK ? data : null);
        }
        finish();
    }
}
