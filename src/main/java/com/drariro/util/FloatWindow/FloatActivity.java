package com.drariro.util.FloatWindow;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import miui.app.Activity;

/**
 * Gets the permission to draw over other apps. Without it, this invisible activity opens the
 * system page that grants it and answers once the user comes back.
 */
public class FloatActivity extends Activity {
    private static final int REQUEST_OVERLAY = 1;

    private static PermissionListener sListener;

    public static void request(Context context, PermissionListener listener) {
        if (Settings.canDrawOverlays(context)) {
            listener.onSuccess();
            return;
        }
        sListener = listener;
        Intent intent = new Intent(context, FloatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        try {
            startActivityForResult(intent, REQUEST_OVERLAY);
        } catch (Exception e) {
            LogUtil.e("open overlay permission page error: " + e.getMessage());
            answer(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OVERLAY) {
            // The page returns no result code worth reading; the permission itself is checked.
            answer(Settings.canDrawOverlays(this));
        }
    }

    private void answer(boolean granted) {
        LogUtil.d("overlay permission granted: " + granted);
        PermissionListener listener = sListener;
        sListener = null;
        if (listener != null) {
            if (granted) {
                listener.onSuccess();
            } else {
                listener.onFail();
            }
        }
        finish();
    }
}
