// Stand-in for the MIUI framework class miui.view.animation.ExponentialEaseOutInterpolator: the
// exponential ease-out curve.
package miui.view.animation;

import android.view.animation.Interpolator;

public class ExponentialEaseOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        // The formula only nears 1, so the end is pinned to land exactly there.
        return t >= 1f ? 1f : (float) (1 - Math.pow(2, -10 * t));
    }
}
