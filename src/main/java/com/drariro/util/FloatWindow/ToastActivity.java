package com.drariro.util.FloatWindow;

import android.content.DialogInterface;
import android.os.Bundle;

import com.drariro.service.R;

import miui.app.Activity;
import miui.app.AlertDialog;

/**
 * The first refusal of the small window on the home screen is explained in a dialog; later ones
 * get a plain toast from FloatManager.
 */
public class ToastActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shown once: from now on FloatManager uses the toast.
        FloatManager.FIRST_SHOW = false;
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.toast_title_for_small_window)
                .setPositiveButton(R.string.dialog_ok, null)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }
}
