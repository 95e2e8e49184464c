/*
 * Builds and shows a miui AlertDialog from arguments that the newInstance factories store in a
 * Bundle: title, message, an optional item list, up to three button text resources, an optional
 * checkbox, and link and cancel flags. onCreate copies the arguments into fields, onCreateDialog
 * turns them into the dialog, and onStart and onDestroyView act on the built dialog. The button
 * setters also write their text ids into the arguments, while click and cancel listeners live only
 * in fields. show replaces any fragment already registered under the same tag.
 */
package com.drariro.ui.view;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.drariro.data.PrefWrapper;
import com.drariro.ui.DrariRoApplication;

import miui.R;
import miui.app.AlertDialog;

public class SimpleDialogFragment extends DialogFragment {
    public static final String ARG_TITLE = "title";
    public static final String ARG_MESSAGE = "msg_res_id";
    public static final String ITEMS = "items";
    public static final String POSITIVE_WORDS = "positive_res";
    public static final String NEUTRAL_WORDS = "neutral_res";
    public static final String NEGATIVE_WORDS = "negative_res";
    public static final String CHECKBOX_CHECKED = "checkbox_checked";
    public static final String CHECKBOX_MSG = "checkbox_msg";
    public static final String CHECKBOX_KEY = "checkbox_key";

  /**
   * Argument key for making links in the message clickable; it is read in onStart rather than
   * onCreate.
   */
  private static final String SET_MOVEMENT_METHOD_DIALOG =
      "set_movement_method";

  /**
   * Argument key for whether a touch outside the dialog cancels it.
   */
  private static final String SET_CANCELABLE = "set_cancelable";

  private CharSequence mMessage;
    private String mTitle;
    private String[] mItems;
    private OnClickListener mItemsClickListener;
    private int mNegativeButtonTextRes;
    private OnClickListener mNegativeButtonClickListener;
    private int mPositiveButtonTextRes;
    private OnClickListener mPositiveButtonClickListener;
    private int mNeutralButtonTextRes;
    private OnClickListener mNeutralButtonClickListener;
    private OnCancelListener mOnCancelListener;
    private AlertDialog mAlertDialog;
    private boolean mIsCheckBoxChecked = false;
    private String mCheckBoxMsg = null;
    private String mCheckBoxKey = null;
    /**
     * Set when the positive button is pressed; onDestroyView then skips saving the checkbox state.
     */
    private boolean isPositiveClick = false;

  private boolean mCancelable;

  /**
   * Full factory that every other overload delegates to. A text id of 0 means no button, except
   * that onCreate turns a negative text of 0 into the platform cancel text. checkboxMsgResourceKey
   * is used as the checkbox label as given, and checkboxVariableKey names the preference written
   * in onDestroyView.
   */
  public static SimpleDialogFragment newInstance(String title,
                                                 CharSequence msgResId, int positiveRes, int negativeRes, int neutralRes,
                                                 String[] items, boolean isCheckBoxChecked, String checkboxMsgResourceKey, String checkboxVariableKey,
                                                 boolean setMovementMethodDialog, boolean cancelable) {
    SimpleDialogFragment f = new SimpleDialogFragment();
    Bundle args = new Bundle();
    args.putString(ARG_TITLE, title);
    args.putCharSequence(ARG_MESSAGE, msgResId);
    args.putStringArray(ITEMS, items);
    args.putInt(POSITIVE_WORDS, positiveRes);
    args.putInt(NEGATIVE_WORDS, negativeRes);
    args.putInt(NEUTRAL_WORDS, neutralRes);
    args.putBoolean(CHECKBOX_CHECKED, isCheckBoxChecked);
    args.putString(CHECKBOX_MSG, checkboxMsgResourceKey);
    args.putString(CHECKBOX_KEY, checkboxVariableKey);
    args.putBoolean(SET_MOVEMENT_METHOD_DIALOG, setMovementMethodDialog);
    args.putBoolean(SET_CANCELABLE, cancelable);
    f.setArguments(args);
    return f;
  }

  public static SimpleDialogFragment newInstance(
      String title, CharSequence msgResId, int positiveRes, int negativeRes,
      String[] items, boolean isCheckBoxChecked, String checkboxMsgResourceKey,
      String checkboxVariableKey) {
    // Defaults to no link handling.
    return newInstance(title, msgResId, positiveRes, negativeRes, items,
        isCheckBoxChecked, checkboxMsgResourceKey, checkboxVariableKey, false);
  }

  public static SimpleDialogFragment newInstance(
      String title, CharSequence msgResId, int positiveRes, int negativeRes,
      String[] items, boolean isCheckBoxChecked, String checkboxMsgResourceKey,
      String checkboxVariableKey, boolean setMovementMethodDialog) {
    // Defaults to no neutral button and to cancelling on an outside touch.
    return newInstance(title, msgResId, positiveRes, negativeRes, 0, items,
        isCheckBoxChecked, checkboxMsgResourceKey, checkboxVariableKey,
        setMovementMethodDialog, true);
  }

  public static SimpleDialogFragment newInstance(
      String title, String msgResId, int positiveRes) {
    // Message with one positive button. onCreate still adds a Cancel button, because the negative
    // text passed here is 0.
    return newInstance(title, msgResId, positiveRes, 0, 0, null, false, null,
        null, false, true);
  }

  public static SimpleDialogFragment newInstance(
      String title, String msgResId, int positiveRes, int negativeRes,
      String[] items) {
    return newInstance(title, msgResId, positiveRes, negativeRes, items, false,
        null, null);
  }

  public static SimpleDialogFragment newInstance(
      String title, String msgResId, int positiveRes, String[] items) {
    return newInstance(title, msgResId, positiveRes, 0, items);
  }

  public SimpleDialogFragment() {

  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
    if (mOnCancelListener != null) {
      mOnCancelListener.onCancel(dialog);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      mMessage = args.getCharSequence(ARG_MESSAGE);
      mTitle = args.getString(ARG_TITLE);
      mItems = args.getStringArray(ITEMS);
      mNegativeButtonTextRes = args.getInt(NEGATIVE_WORDS);
      // 0 means unset, so the negative button falls back to android.R.string.cancel. For example,
      // newInstance(title, msg, ok) shows both OK and Cancel.
      if (mNegativeButtonTextRes == 0) {
        mNegativeButtonTextRes = android.R.string.cancel;
      }
      mPositiveButtonTextRes = args.getInt(POSITIVE_WORDS);
      mNeutralButtonTextRes = args.getInt(NEUTRAL_WORDS);
      // A neutral button replaces the other two. With a neutral id above 0, positive and negative
      // are cleared, including the default cancel, so only the neutral button remains.
      if (mNeutralButtonTextRes > 0) {
        mNegativeButtonTextRes = 0;
        mPositiveButtonTextRes = 0;
      }
      mIsCheckBoxChecked = args.getBoolean(CHECKBOX_CHECKED, false);
      mCheckBoxMsg = args.getString(CHECKBOX_MSG, null);
      mCheckBoxKey = args.getString(CHECKBOX_KEY, null);
      mCancelable = args.getBoolean(SET_CANCELABLE, true);
    } else {
      // Every instance must come from a newInstance factory; onStart also reads the arguments
      // without a null check.
      throw new IllegalStateException("no argument");
    }
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    AlertDialog.Builder builder =
        new AlertDialog.Builder(getActivity())
            .setMessage(mMessage)
            .setTitle(mTitle);

    if (mItems != null) {
      builder.setItems(mItems, mItemsClickListener);
    }

    // Only ids above 0 add a button, so 0 leaves it out. The positive click is wrapped so
    // isPositiveClick is recorded before the caller's listener runs.
    if (mPositiveButtonTextRes > 0) {
      builder.setPositiveButton(mPositiveButtonTextRes,
          new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              isPositiveClick = true;
              if (mPositiveButtonClickListener != null) {
                mPositiveButtonClickListener.onClick(dialogInterface, i);
              }
            }
          });
    }
    if (mNegativeButtonTextRes > 0) {
      builder.setNegativeButton(mNegativeButtonTextRes,
          mNegativeButtonClickListener);
    }
    if (mNeutralButtonTextRes > 0) {
      builder.setNeutralButton(mNeutralButtonTextRes, mNeutralButtonClickListener);
    }
    // The checkbox appears only with a non-empty label; its starting state comes from
    // CHECKBOX_CHECKED.
    if (!TextUtils.isEmpty(mCheckBoxMsg)) {
      builder.setCheckBox(mIsCheckBoxChecked, mCheckBoxMsg);
    }
    // Kept in a field so onDestroyView can read the checkbox state.
    mAlertDialog = builder.create();
    // The cancelable flag only controls cancelling by a touch outside the dialog.
    mAlertDialog.setCanceledOnTouchOutside(mCancelable);
    return mAlertDialog;
  }


    @Override
    public void onDestroyView() {
        // Runs only when a preference key was given, the dialog was built and the positive button
        // was not pressed. It stores the inverse of the checkbox state under that key, so a ticked
        // box writes false.
        if (!TextUtils.isEmpty(mCheckBoxKey) && mAlertDialog != null && !isPositiveClick) {
      final boolean isCheckBoxChecked = mAlertDialog.isChecked();
      PrefWrapper.setChecked(DrariRoApplication.getAppContext(), mCheckBoxKey,
          !isCheckBoxChecked);
    }
    super.onDestroyView();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Done here, after the dialog has been created, because it needs the dialog's message view. R
    // is miui.R in this class, so message refers to the miui dialog layout.
    boolean setMovementMethod =
        getArguments().getBoolean(SET_MOVEMENT_METHOD_DIALOG, false);
    if (setMovementMethod) {
      TextView textView = (TextView) getDialog().findViewById(R.id.message);
      textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
  }

  /**
   * Listener for clicks on the item list; it only takes effect if set before onCreateDialog runs.
   */
  public void setItems(OnClickListener listener) {
    mItemsClickListener = listener;
  }

  /**
   * The text id also goes into the arguments, because onCreate reads only the arguments and would
   * otherwise overwrite a value set before it runs. The listener stays in a field only.
   */
  public void setNegativeButton(int textResId,
                                OnClickListener listener) {
    mNegativeButtonTextRes = textResId;
    if (getArguments() != null) {
      getArguments().putInt(NEGATIVE_WORDS, textResId);
    }
    mNegativeButtonClickListener = listener;
  }

  public void setNeutralButton(int textResId, OnClickListener listener) {
    mNeutralButtonTextRes = textResId;
    if (getArguments() != null) {
      getArguments().putInt(NEUTRAL_WORDS, textResId);
    }
    mNeutralButtonClickListener = listener;
  }
    public void setOnCancelListener(OnCancelListener listener) {
    mOnCancelListener = listener;
  }

  public void setPositiveButton(int textResId,
                                OnClickListener listener) {
    mPositiveButtonTextRes = textResId;
    if (getArguments() != null) {
      getArguments().putInt(POSITIVE_WORDS, textResId);
    }
    mPositiveButtonClickListener = listener;
  }

    @Override
    public void show(FragmentManager fm, String tag) {
        FragmentManager manager = fm;
        SimpleDialogFragment fragment = (SimpleDialogFragment) manager.findFragmentByTag(tag);
        FragmentTransaction transaction = manager.beginTransaction();
        if (fragment != null) {
            fragment.dismissAllowingStateLoss();
        }
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }
}
