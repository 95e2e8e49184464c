// Stand-in for the miuix animation library class miuix.animation.Folme: gives each view one touch
// style that scales the view down and tints it while pressed.
package miuix.animation;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

public class Folme {
    private static final Map<View, TouchStyle> sStyles = new WeakHashMap<>();

    public static IFolme useAt(View view) {
        synchronized (sStyles) {
            TouchStyle style = sStyles.get(view);
            if (style == null) {
                style = new TouchStyle(view);
                sStyles.put(view, style);
            }
            return style;
        }
    }

    private static class TouchStyle implements IFolme, ITouchStyle {
        private static final long DURATION = 150;
        private final View mView;
        private float mDownScale = 0.9f;
        private float mUpScale = 1f;
        // A light grey wash by default; an all-zero tint shows nothing.
        private int mTint = Color.argb(0.08f, 0f, 0f, 0f);
        private ColorDrawable mTintDrawable;

        TouchStyle(View view) {
            mView = view;
        }

        @Override
        public ITouchStyle touch() {
            return this;
        }

        @Override
        public ITouchStyle setScale(float scale, TouchType type) {
            if (type == TouchType.DOWN) {
                mDownScale = scale;
            } else {
                mUpScale = scale;
            }
            return this;
        }

        @Override
        public ITouchStyle setTint(float a, float r, float g, float b) {
            mTint = Color.argb(a, r, g, b);
            return this;
        }

        @Override
        public void handleTouchOf(View view) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    onMotionEvent(event);
                    // The view still handles the event itself, so clicks keep working.
                    return false;
                }
            });
        }

        @Override
        public void onMotionEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    animateScale(mDownScale);
                    showTint();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    animateScale(mUpScale);
                    hideTint();
                    break;
                default:
                    break;
            }
        }

        private void animateScale(float scale) {
            // A fixed 150 ms ViewPropertyAnimator with the default interpolator stands in for the
            // physics-based easing that the real Folme library uses for press feedback.
            mView.animate().scaleX(scale).scaleY(scale).setDuration(DURATION).start();
        }

        private void showTint() {
            if (Color.alpha(mTint) == 0 || mTintDrawable != null) {
                return;
            }
            mTintDrawable = new ColorDrawable(mTint);
            mTintDrawable.setBounds(0, 0, mView.getWidth(), mView.getHeight());
            mView.getOverlay().add(mTintDrawable);
        }

        private void hideTint() {
            if (mTintDrawable != null) {
                mView.getOverlay().remove(mTintDrawable);
                mTintDrawable = null;
            }
        }
    }
}
