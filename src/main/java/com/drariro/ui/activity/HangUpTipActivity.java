/*
 * A dialog-only screen: it shows HangUpTipDialog at once and finishes on either button. The
 * positive button first saves that the guide was shown, then calls switchHangUp on
 * ProjectionController. The negative button saves nothing, so the tip can appear again.
 */
package com.drariro.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.drariro.data.PrefWrapper;
import com.drariro.ui.dialog.BaseDialogFragment;
import com.drariro.ui.dialog.HangUpTipDialog;
import com.drariro.util.notification.ProjectionController;

/**
 * Explains hang-up the first time it is asked for; only a confirmed tip counts as seen.
 */
public class HangUpTipActivity extends BaseActivity {
    public static void show(Context context) {
        Intent intent = new Intent(context, HangUpTipActivity.class);
        // NEW_TASK lets callers start it from a context that is not an activity, such as a
        // service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HangUpTipDialog dialog = new HangUpTipDialog();
        dialog.setOnPositiveClickListener(new BaseDialogFragment.OnDialogClickListener() {
            @Override
            public void onClick() {
                Context context = getApplicationContext();
                // Saved first, so the flag is already stored when switchHangUp runs.
                PrefWrapper.setHangUpGuideShown(context, true);
                ProjectionController.getInstance(context).switchHangUp(context);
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
