/*
 * Shared TimeInterpolator instances plus small helpers for linear interpolation.
 */
package app.animation2;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class Interpolators {

    public static final TimeInterpolator LINEAR = new LinearInterpolator();
    public static final TimeInterpolator OVERSHOOT = new android.view.animation.OvershootInterpolator();
    public static final TimeInterpolator ANTICIPATE = new android.view.animation.AnticipateInterpolator();
    public static final TimeInterpolator BOUNCE = new android.view.animation.BounceInterpolator();
    public static final TimeInterpolator DECELERATE = new DecelerateInterpolator();

    /**
     * Maps where position sits within [startRange, endRange] onto [start, end], holding the end
     * values outside that range; e.g. start 0, end 100, range 10..20 and position 15 give 0 + 0.5
     * × 100 = 50.
     */
    public static float interpolateClamped(float start, float end, float startRange,
                                           float endRange, float position) {
        if (position < startRange)
            return start;
        if (position > endRange)
            return end;
        return start + ((position - startRange)/(endRange - startRange)) * (end - start);
    }


    /**
     * Only the offset is rounded, so from 3 to 6 with t 0.5 gives 3 + round(1.5) = 5; t outside
     * 0..1 extrapolates.
     */
    public static int lerpInt(int a, int b, float t) {
        return a + Math.round(t * (b - a));
    }

    public static float lerp(float a, float b, float t) {
        return a + t * (b - a);
    }
}
