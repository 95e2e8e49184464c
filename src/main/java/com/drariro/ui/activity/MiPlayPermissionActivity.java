/*
 * Shows PermissionRejectDialog right away and always finishes after a button press. The positive
 * button opens the system app-details page for the MiPlay package, where its permissions can be
 * granted; the negative button only closes. Nothing is stored, so the screen can be shown again on
 * the next failure.
 */
package com.drariro.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.drariro.ui.dialog.BaseDialogFragment;
import com.drariro.ui.dialog.PermissionRejectDialog;

/**
 * Shown when the MiPlay service fails to start for lack of permissions; the positive button opens
 * that service's app settings, where they are granted.
 */
public class MiPlayPermissionActivity extends BaseActivity {
    // The package of the MiPlay service that MiracastClient binds.
    private static final String MIPLAY_PACKAGE = "com.xiaomi.miplay_client";

    public static void show(Context context) {
        Intent intent = new Intent(context, MiPlayPermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionRejectDialog dialog = new PermissionRejectDialog();
        dialog.setOnPositiveClickListener(new BaseDialogFragment.OnDialogClickListener() {
            @Override
            public void onClick() {
                // Uri.fromParts builds a package: URI, which the app-details settings action uses
                // to pick the app.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", MIPLAY_PACKAGE, null));
                startActivity(intent);
                // Finishing right after startActivity leaves only the settings page; going back
                // from it does not return to this screen.
                finish();
            }
        });
        dialog.setOnNegativeClickListener(new BaseDialogFragment.OnDialogClickListener() {
            @Override
            public void onClick() {
                finish();
            }
        });
        dialog.show(getFragmentManager());
    }
}
