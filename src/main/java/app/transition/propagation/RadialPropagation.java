/*
 * Delays each view's part of a visibility transition by its straight-line distance from the
 * epicenter, taken as a fraction of the scene root's diagonal and multiplied by the duration over
 * a fixed speed. Appearing views get a positive delay and disappearing ones a negative delay.
 */
package app.transition.propagation;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.Transition;
import androidx.transition.TransitionValues;

public class RadialPropagation extends VisibilityPropagation {

    private float speed = 3;

    /**
     * Compute the distance between 2 points.
     */
    private static float distance(float x0, float y0, float x1, float y1) {
        float x = x1 - x0;
        float y = y1 - y0;
        return (float) Math.sqrt(x*x + y*y);
    }

    @Override
    public long getStartDelay(ViewGroup sceneRoot, Transition transition,
            TransitionValues startValues, TransitionValues endValues) {
        if (startValues == null && endValues == null) {
            return 0;
        }
        final int directionMultiplier;
        TransitionValues values;
        if (endValues != null && getVisibility(startValues) != View.VISIBLE) {
            values = endValues;
            directionMultiplier = 1;
        } else {
            values = startValues;
            directionMultiplier = -1;
        }
        int viewCenterX = getCenterX(values);
        int viewCenterY = getCenterY(values);

        Rect epicenter = transition.getEpicenter();
        int epicenterX;
        int epicenterY;
        if (epicenter != null) {
            epicenterX = epicenter.centerX();
            epicenterY = epicenter.centerY();
        } else {
            int[] loc = new int[2];
            sceneRoot.getLocationOnScreen(loc);
            // Without an epicenter, the root's on-screen center is used; the half size is
            // integer-divided before the translation is added.
            epicenterX = Math.round(loc[0] + sceneRoot.getWidth() / 2 + sceneRoot.getTranslationX());
            epicenterY = Math.round(loc[1] + sceneRoot.getHeight() / 2 + sceneRoot.getTranslationY());
        }
        float distance = distance(viewCenterX, viewCenterY, epicenterX, epicenterY);
        // This is the root's diagonal: for 1080 by 1920 it is about 2202.9, so a view 1101 px from
        // the epicenter has a fraction of about 0.5 and, with a duration of 300, a delay of about
        // 50 ms.
        float maxDistance = distance(0, 0, sceneRoot.getWidth(), sceneRoot.getHeight());
        float distanceFraction = distance / maxDistance;

        long duration = transition.getDuration();
        if (duration < 0) {
            duration = 300;
        }
        return Math.round(duration * directionMultiplier / speed * distanceFraction);
    }
}
