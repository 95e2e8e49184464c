/*
 * Asks the user whether to trust a named device. The name comes from the fragment arguments and is
 * placed into an HTML description with clickable links, with cancel and confirm buttons below.
 */
package com.drariro.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.drariro.service.R;
import com.drariro.ui.DrariRoApplication;

import miui.app.AlertDialog;

public class HandleTrustDialog extends BaseDialogFragment {
    private TextView mTrustDescTv;

    private String mDeviceName;

    public static final String PARAM_DEVICE_NAME = "extra_device_name";

    @Override
    public String getDialogType() {
        return TYPE_TRUST;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mDeviceName = args.getString(PARAM_DEVICE_NAME);
        // A missing name becomes "", so formatting never inserts the text "null".
        if (mDeviceName == null) {
            mDeviceName = "";
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.view_trust_device, null);
        mTrustDescTv = (TextView) view.findViewById(R.id.info_trust);

        Context appCtx = DrariRoApplication.getAppContext();
        String message = appCtx.getString(R.string.trust_device_dialog_desc,
                TextUtils.htmlEncode(mDeviceName));
        mTrustDescTv.setText(Html.fromHtml(message));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.trust_device_dialog_title)
                .setView(view);
        setDefaultNegative(builder);
        setPositive(builder, R.string.trust_device_dialog_pos);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mTrustDescTv != null) {
            // Set in onStart, once the dialog view exists, so link spans in the description
            // respond to taps.
            mTrustDescTv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
