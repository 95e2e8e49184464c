/*
 * Shows PrivacyDialog, with the pending type and bundle taken from the start intent. Agreeing
 * stores the consent as true, broadcasts the agree action and resumes the pending flow before
 * finishing. Rejecting stores false, broadcasts the reject action and drops the pending flow. For
 * SCAN the picker opens, limited to content devices when the bundle asks for it. For NFC the
 * connect screen opens, either at once or after the Wi-Fi and Bluetooth prompt.
 */
package com.drariro.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.drariro.data.PrefWrapper;
import com.drariro.ui.dialog.BaseDialogFragment;
import com.drariro.ui.dialog.PrivacyDialog;
import com.drariro.util.BleUtil;
import com.drariro.util.Log;
import com.drariro.util.WifiUtil;

/**
 * Asks for the privacy consent (CTA), then goes on with what was pending: the device picker
 * (SCAN) or an NFC connect (NFC). Started without a type, it only records the answer.
 */
public class PrivacyDialogActivity extends BaseActivity {
    private static final String TAG = "ML::PrivacyDialogActivity";
    // Mcs listens for both.
    private static final String ACTION_CTA_AGREE = "drariro.action.cta.agree";
    private static final String ACTION_CTA_REJECT = "drariro.action.cta.reject";
    private static final String EXTRA_DISPLAY_FLAG = "display_flag";
    // display_flag 2 asks the picker for content devices only (as Mcs.showScanList does).
    private static final int DISPLAY_FLAG_ONLY_CONTENT = 2;

    private int mPendingType;
    private Bundle mPendingArgs;

    public static void show(Context context, int type, Bundle args) {
        Intent intent = new Intent(context, PrivacyDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_PENDING_KEY, type);
        intent.putExtra(EXTRA_PENDING_VALUE, args);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing type reads as IDLE, which goOn ignores, so only the stored answer and the
        // broadcast remain.
        mPendingType = getIntent().getIntExtra(EXTRA_PENDING_KEY, IDLE);
        mPendingArgs = getIntent().getBundleExtra(EXTRA_PENDING_VALUE);
        Log.i(TAG, "onCreate, pending type: " + mPendingType);
        DrariRoActivityManager.getInstance().put(CTA, this);

        PrivacyDialog dialog = new PrivacyDialog();
        dialog.setOnPositiveClickListener(new BaseDialogFragment.OnDialogClickListener() {
            @Override
            public void onClick() {
                PrefWrapper.setPermissionCTA(getApplicationContext(), true);
                // The broadcast carries only the action; no extras describe the pending flow.
                sendBroadcast(new Intent(ACTION_CTA_AGREE));
                // The consent is stored before goOn, so the screens it starts already find it set.
                goOn();
                finish();
            }
        });
        dialog.setOnNegativeClickListener(new BaseDialogFragment.OnDialogClickListener() {
            @Override
            public void onClick() {
                PrefWrapper.setPermissionCTA(getApplicationContext(), false);
                sendBroadcast(new Intent(ACTION_CTA_REJECT));
                finish();
            }
        });
        dialog.show(getFragmentManager());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DrariRoActivityManager.getInstance().remove(CTA);
    }

    private void goOn() {
        if (mPendingType == SCAN) {
            Intent intent = new Intent(this, DisplayDialogActivity.class);
            if (mPendingArgs != null
                    && mPendingArgs.getInt(EXTRA_DISPLAY_FLAG) == DISPLAY_FLAG_ONLY_CONTENT) {
                intent.putExtra(DisplayDialogActivity.PARAM_ONLY_CONTENT, true);
            }
            startActivity(intent);
        } else if (mPendingType == NFC) {
            // The same check as the NFC broadcast makes once the consent is there.
            if (WifiUtil.isWifiEnabled(this) && BleUtil.isBleEnabled()) {
                NFCLoadingActivity.show(this, mPendingArgs);
            } else {
                // The prompt gets NFC and the same bundle, so after its confirm the connect
                // continues with the tag's data.
                OpenWifiBleActivity.show(this, NFC, mPendingArgs);
            }
        }
    }
}
