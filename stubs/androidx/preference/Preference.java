// Stand-in for the AndroidX class androidx.preference.Preference (not on Maven Central): a
// settings row with its own layout; a change rebinds the row it was last bound to.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

public class Preference {
    private final Context mContext;
    private int mLayoutResId;
    private PreferenceViewHolder mHolder;

    public Preference(Context context, AttributeSet attrs, int defStyleAttr) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setLayoutResource(int layoutResId) {
        mLayoutResId = layoutResId;
    }

    public void onBindViewHolder(PreferenceViewHolder holder) {
        mHolder = holder;
    }

    protected void notifyChanged() {
        if (mHolder != null) {
            onBindViewHolder(mHolder);
        }
    }
}
