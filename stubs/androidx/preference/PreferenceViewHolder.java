// Stand-in for the AndroidX class androidx.preference.PreferenceViewHolder (not on Maven Central):
// the holder of one preference row.
package androidx.preference;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {
    public PreferenceViewHolder(View itemView) {
        super(itemView);
    }
}
