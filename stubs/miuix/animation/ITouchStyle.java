// Stand-in for the miuix animation library interface miuix.animation.ITouchStyle: press feedback
// (scale and tint) of one view.
package miuix.animation;

import android.view.MotionEvent;
import android.view.View;

public interface ITouchStyle {
    enum TouchType {
        DOWN,
        UP
    }

    ITouchStyle setScale(float scale, TouchType type);

    ITouchStyle setTint(float a, float r, float g, float b);

    void handleTouchOf(View view);

    void onMotionEvent(MotionEvent event);
}
