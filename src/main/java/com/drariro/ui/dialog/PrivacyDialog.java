/*
 * Builds the privacy consent dialog from an inflated layout, choosing region-specific texts by
 * MiuiSdk.isInternational() and hiding the NFC row where MiuiSdk.supportNFC() is false. The detail
 * texts are HTML with links, and onCreateDialog keeps their views in fields so that onStart, which
 * runs once the dialog exists, can make those links tappable. The dialog has negative and positive
 * buttons and is not closed by a tap outside it.
 */
package com.drariro.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drariro.service.R;
import com.drariro.ui.DrariRoApplication;
import com.drariro.util.MiuiSdk;
import com.drariro.util.PrivacyUrlUtils;

import miui.app.AlertDialog;

public class PrivacyDialog extends BaseDialogFragment {
    private TextView mPrivacyTv, mExtraPrivacyTv;
    private TextView mWifiTv, mWifiDescTv;
    private LinearLayout mNfcHolder;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View dialogView = View.inflate(getActivity(), R.layout.view_privacy, null);
        mWifiTv = dialogView.findViewById(R.id.privacy_wifi);
        mWifiDescTv = dialogView.findViewById(R.id.privacy_wifi_desc);

        mWifiTv.setText(
                MiuiSdk.isInternational() ? R.string.privacy_permission_wlan :
                        R.string.privacy_permission_wlan_china
        );

        mWifiDescTv.setText(
                MiuiSdk.isInternational() ? R.string.privacy_permission_wlan_desc :
                        R.string.privacy_permission_wlan_desc_china
        );

        mNfcHolder = dialogView.findViewById(R.id.nfc_holder);
        mNfcHolder.setVisibility(MiuiSdk.supportNFC() ? View.VISIBLE : View.GONE);

        mPrivacyTv = dialogView.findViewById(R.id.privacy_detail);
        // The privacy_detail format is filled with two arguments in this order, user agreement
        // link first and privacy link second, then parsed as HTML so the links become spans.
        mPrivacyTv.setText(
                Html.fromHtml(String.format(getString(R.string.privacy_detail),
                        PrivacyUrlUtils.getUserAgreementUrl(DrariRoApplication.getAppContext()),
                        PrivacyUrlUtils.getPrivacyUrl(DrariRoApplication.getAppContext())))
        );

        mExtraPrivacyTv = dialogView.findViewById(R.id.privacy_detail_extra);
        // The extra paragraph exists only for non-international builds; onStart repeats this same
        // check before enabling its links.
        if (!MiuiSdk.isInternational()) {
            mExtraPrivacyTv.setVisibility(View.VISIBLE);
            mExtraPrivacyTv.setText(
                    Html.fromHtml(String.format(getString(R.string.privacy_detail_extra),
                            getString(R.string.privacy_link_1), getString(R.string.privacy_link_2)))
            );
        } else {
            mExtraPrivacyTv.setVisibility(View.GONE);
        }

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.privacy_title))
                .setView(dialogView);

        setNegative(b, R.string.privacy_negative);
        setPositive(b, R.string.privacy_positive);

        AlertDialog dialog = b.create();
        // A stray tap outside the dialog therefore cannot skip the consent choice.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Link spans from Html.fromHtml react to taps only once a LinkMovementMethod is set; the
        // null checks cover onStart running without the fields assigned.
        if (mPrivacyTv != null) {
            mPrivacyTv.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (mExtraPrivacyTv != null && !MiuiSdk.isInternational()) {
            mExtraPrivacyTv.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public String getDialogType() {
        return "privacy";
    }
}
