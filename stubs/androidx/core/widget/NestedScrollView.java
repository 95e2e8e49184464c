// Stand-in for the AndroidX class androidx.core.widget.NestedScrollView (not on Maven Central):
// the platform ScrollView, without nested-scrolling support.
package androidx.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class NestedScrollView extends ScrollView {
    public NestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
