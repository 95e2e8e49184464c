/*
 * Dismisses a dialog fragment only when one is given and it is attached to a fragment manager;
 * otherwise it does nothing.
 */
package com.drariro.ui.dialog;

import android.app.DialogFragment;

public class DialogUtils {
    private DialogUtils() {
    }

    /**
     * Callers pass dialogs that may never have been built or shown; only a dialog handed to a
     * fragment manager has something to dismiss. State loss is allowed, as in
     * BaseDialogFragment.show.
     */
    public static void dismissDialogFragment(DialogFragment dialog) {
        if (dialog == null || dialog.getFragmentManager() == null) {
            return;
        }
        dialog.dismissAllowingStateLoss();
    }
}
