// Stand-in for the AndroidX class androidx.preference.Preference (not on Maven Central): a
// settings row with its own layout, a title, a summary and an intent to open on a tap; a change
// rebinds the row it was last bound to.
package androidx.preference;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class Preference {
    private final Context mContext;
    private int mLayoutResId;
    private CharSequence mTitle;
    private CharSequence mSummary;
    private Intent mIntent;
    private PreferenceViewHolder mHolder;

    public Preference(Context context, AttributeSet attrs, int defStyleAttr) {
        // attrs and defStyleAttr are ignored, so title, summary, layout and other XML attributes
        // are never read, unlike AndroidX, which reads them in its constructor.
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setLayoutResource(int layoutResId) {
        mLayoutResId = layoutResId;
    }

    public int getLayoutResource() {
        return mLayoutResId;
    }

    public void setTitle(int titleResId) {
        mTitle = mContext.getText(titleResId);
        notifyChanged();
    }

    public void setSummary(int summaryResId) {
        mSummary = mContext.getText(summaryResId);
        notifyChanged();
    }

    public void setIntent(Intent intent) {
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }

    /** Fills the row's android:id/title and android:id/summary; an empty summary is hidden. */
    public void onBindViewHolder(PreferenceViewHolder holder) {
        mHolder = holder;
        TextView title = holder.itemView.findViewById(android.R.id.title);
        if (title != null) {
            title.setText(mTitle);
        }
        TextView summary = holder.itemView.findViewById(android.R.id.summary);
        if (summary != null) {
            summary.setText(mSummary);
            summary.setVisibility(TextUtils.isEmpty(mSummary) ? View.GONE : View.VISIBLE);
        }
    }

    protected void notifyChanged() {
        if (mHolder != null) {
            onBindViewHolder(mHolder);
        }
    }
}
