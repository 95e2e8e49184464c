// Stand-in for the MIUI framework class miui.view.animation.SineEaseInOutInterpolator: the sine
// ease-in-out curve.
package miui.view.animation;

import android.view.animation.Interpolator;

public class SineEaseInOutInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        return (float) (-0.5 * (Math.cos(Math.PI * t) - 1));
    }
}
