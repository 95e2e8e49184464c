// Stand-in for the miuix animation library class miuix.animation.utils.EaseManager: holds the
// spring easing curve.
package miuix.animation.utils;

import android.view.animation.Interpolator;

public class EaseManager {
    /**
     * Nearly critically damped spring from 0 to 1 over the animation's fraction: a fast start
     * that settles well before the end.
     */
    public static class SpringInterpolator implements Interpolator {
        private static final double DAMPING = 0.95;
        private static final double RESPONSE = 0.35;

        @Override
        public float getInterpolation(float t) {
            double omega = 2 * Math.PI / RESPONSE;
            double dampedOmega = omega * Math.sqrt(1 - DAMPING * DAMPING);
            double decay = Math.exp(-DAMPING * omega * t);
            return (float) (1 - decay * (Math.cos(dampedOmega * t)
                    + DAMPING * omega / dampedOmega * Math.sin(dampedOmega * t)));
        }
    }
}
