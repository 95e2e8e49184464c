// Stand-in for the miuix library class miuix.recyclerview.widget.RecyclerView: the AndroidX
// RecyclerView with MIUI styling, which the plain host does without.
package miuix.recyclerview.widget;

import android.content.Context;
import android.util.AttributeSet;

public class RecyclerView extends androidx.recyclerview.widget.RecyclerView {
    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
