// Stand-in for the MIUI framework class miui.view.animation.QuadraticEaseOutInterpolator: the
// quadratic ease-out curve.
package miui.view.animation;

import android.view.animation.Interpolator;

public class QuadraticEaseOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        return -t * (t - 2);
    }
}
