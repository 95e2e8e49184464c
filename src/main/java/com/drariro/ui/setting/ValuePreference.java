/*
 * Preference row with its own layout that shows a secondary value text in the view with id
 * value_right. The value is set either as text or as a string resource. A real change calls
 * notifyChanged so the row rebinds, and onBindViewHolder then shows the text or hides the view
 * when the text is empty.
 */
package com.drariro.ui.setting;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.drariro.service.R;

public class ValuePreference extends Preference {
  private CharSequence mValue;
  /**
   * String resource id of the current value, or 0 when the value was last set as plain text.
   */
  private int mValueRes;

  public ValuePreference(Context context) {
    this(context, null);
  }

  public ValuePreference(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ValuePreference(Context context, AttributeSet attrs,
                         int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    setLayoutResource(R.layout.preference_value);
  }

  public CharSequence getValue() {
    return mValue;
  }

  public int getValueRes() {
    return mValueRes;
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    final TextView textView =
        (TextView) holder.itemView.findViewById(R.id.value_right);
    if (textView != null) {
      final CharSequence value = getValue();
      // Null or empty text hides the view with GONE, so it takes no space in the row.
      if (!TextUtils.isEmpty(value)) {
        textView.setText(value);
        textView.setVisibility(View.VISIBLE);
      } else {
        textView.setVisibility(View.GONE);
      }
    }
  }

  public void setValue(@StringRes int valueRes) {
    final String value = getContext().getString(valueRes);
    setValue(value);
    // Assigned after setValue(String), which resets it to 0 on a change. It is also stored when
    // the text is unchanged.
    mValueRes = valueRes;
  }

  public void setValue(String value) {
    boolean changed = !TextUtils.equals(mValue, value);
    if (changed) {
      mValueRes = 0;
      mValue = value;

      if (changed) {
        notifyChanged();
      }
    }
  }
}
