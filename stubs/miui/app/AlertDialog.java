// Stand-in for the MIUI framework class miui.app.AlertDialog: the platform alert dialog plus an
// optional checkbox below the content.
package miui.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

public class AlertDialog extends android.app.AlertDialog {
    private CheckBox mCheckBox;

    protected AlertDialog(Context context) {
        super(context);
    }

    public boolean isChecked() {
        return mCheckBox != null && mCheckBox.isChecked();
    }

    public static class Builder {
        private final Context mContext;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mView;
        private CharSequence[] mItems;
        private DialogInterface.OnClickListener mItemsListener;
        private boolean mCancelable = true;
        private boolean mCheckBoxChecked;
        private CharSequence mCheckBoxMessage;
        private CharSequence mPositiveText;
        private DialogInterface.OnClickListener mPositiveListener;
        private CharSequence mNegativeText;
        private DialogInterface.OnClickListener mNegativeListener;
        private CharSequence mNeutralText;
        private DialogInterface.OnClickListener mNeutralListener;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int titleId) {
            return setTitle(mContext.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(mContext.getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            mItems = items;
            mItemsListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setCheckBox(boolean checked, CharSequence message) {
            mCheckBoxChecked = checked;
            mCheckBoxMessage = message;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mPositiveText = mContext.getText(textId);
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mNegativeText = mContext.getText(textId);
            mNegativeListener = listener;
            return this;
        }

        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            mNeutralText = mContext.getText(textId);
            mNeutralListener = listener;
            return this;
        }

        public AlertDialog create() {
            final AlertDialog dialog = new AlertDialog(mContext);
            if (mTitle != null) {
                dialog.setTitle(mTitle);
            }
            if (mMessage != null) {
                dialog.setMessage(mMessage);
            }
            // Items, custom view and checkbox stack top to bottom in one content view.
            LinearLayout content = new LinearLayout(mContext);
            content.setOrientation(LinearLayout.VERTICAL);
            if (mItems != null) {
                ListView list = new ListView(mContext);
                list.setAdapter(new ArrayAdapter<>(mContext,
                        android.R.layout.simple_list_item_1, mItems));
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (mItemsListener != null) {
                            mItemsListener.onClick(dialog, position);
                        }
                        dialog.dismiss();
                    }
                });
                content.addView(list);
            }
            if (mView != null) {
                content.addView(mView);
            }
            if (mCheckBoxMessage != null) {
                dialog.mCheckBox = new CheckBox(mContext);
                dialog.mCheckBox.setText(mCheckBoxMessage);
                dialog.mCheckBox.setChecked(mCheckBoxChecked);
                content.addView(dialog.mCheckBox);
            }
            if (content.getChildCount() > 0) {
                dialog.setView(content);
            }
            if (mPositiveText != null) {
                dialog.setButton(BUTTON_POSITIVE, mPositiveText, mPositiveListener);
            }
            if (mNegativeText != null) {
                dialog.setButton(BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
            }
            if (mNeutralText != null) {
                dialog.setButton(BUTTON_NEUTRAL, mNeutralText, mNeutralListener);
            }
            dialog.setCancelable(mCancelable);
            return dialog;
        }
    }
}
