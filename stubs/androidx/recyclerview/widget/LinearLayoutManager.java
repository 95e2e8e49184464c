// Stand-in for the AndroidX class androidx.recyclerview.widget.LinearLayoutManager (not on Maven
// Central): the vertical list layout, which the stand-in RecyclerView always uses.
package androidx.recyclerview.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }
}
