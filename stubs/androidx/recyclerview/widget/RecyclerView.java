// Stand-in for the AndroidX class androidx.recyclerview.widget.RecyclerView (not on Maven Central):
// a scrolling vertical list that keeps one view holder per item and rebinds them all when the
// adapter reports a change. Nothing is recycled off screen.
package androidx.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    private final LinearLayout mItems;
    private final List<ViewHolder> mHolders = new ArrayList<>();
    private LayoutManager mLayoutManager;
    private Adapter mAdapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mItems = new LinearLayout(context);
        mItems.setOrientation(LinearLayout.VERTICAL);
        addView(mItems, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        refresh();
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mRecyclerView = null;
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mRecyclerView = this;
        }
        mHolders.clear();
        mItems.removeAllViews();
        refresh();
    }

    /** Brings the rows in line with the adapter: reuses holders in order, adds or drops the rest. */
    @SuppressWarnings("unchecked")
    void refresh() {
        // As with the real list, nothing is laid out until both a layout manager and an adapter
        // are set.
        if (mLayoutManager == null || mAdapter == null) {
            return;
        }
        int count = mAdapter.getItemCount();
        while (mHolders.size() > count) {
            ViewHolder holder = mHolders.remove(mHolders.size() - 1);
            mItems.removeView(holder.itemView);
        }
        while (mHolders.size() < count) {
            // viewType is always 0, since this stub has no getItemViewType; AndroidX asks the
            // adapter for each position's type.
            ViewHolder holder = mAdapter.onCreateViewHolder(mItems, 0);
            mHolders.add(holder);
            mItems.addView(holder.itemView);
        }
        for (int i = 0; i < count; i++) {
            mAdapter.onBindViewHolder(mHolders.get(i), i);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView mRecyclerView;

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public final void notifyDataSetChanged() {
            if (mRecyclerView != null) {
                // This rebinds every row at once on the calling thread, whereas AndroidX only
                // requests a new layout and binds on the next layout pass.
                mRecyclerView.refresh();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
    }
}
