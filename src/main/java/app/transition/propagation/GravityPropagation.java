/*
 * Delays each view's part of a visibility transition by how far the view sits from a chosen edge
 * of the scene root, plus how far it is off the epicenter along that edge. The distance is divided
 * by the root's width or height, scaled by the transition duration over a fixed speed, and signed
 * so appearing views get a positive delay and disappearing ones a negative delay.
 */
package app.transition.propagation;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.transition.Transition;
import androidx.transition.TransitionValues;

public class GravityPropagation extends VisibilityPropagation {

    /**
     * A higher speed shortens every delay: with the default of 3, a view at the full side length
     * waits one third of the duration.
     */
    private float speed = 3;
    private int gravity = Gravity.BOTTOM;

    private int getDistanceToEdge(View sceneRoot, int x, int y, int focusX, int focusY,
            int left, int top, int right, int bottom) {
        // The two literal values are resolved to LEFT or RIGHT from the scene root's layout
        // direction, swapped under RTL; any other value is used as is, and a value that matches
        // none of the four cases gives a distance of 0.
        int gravity = this.gravity;
        if (gravity == 8388611) {
            final boolean rtl = ViewCompat.getLayoutDirection(sceneRoot) == View.LAYOUT_DIRECTION_RTL;
            gravity = rtl ? Gravity.RIGHT : Gravity.LEFT;
        } else if (gravity == 8388613) {
            final boolean rtl = ViewCompat.getLayoutDirection(sceneRoot) == View.LAYOUT_DIRECTION_RTL;
            gravity = rtl ? Gravity.LEFT : Gravity.RIGHT;
        }

        int distance = 0;

        switch (gravity) {
            case Gravity.LEFT:
                // Distance runs from the opposite edge plus the cross-axis offset from the
                // epicenter: for BOTTOM with top 0, y 500, focusX 540 and x 300, it is 500 + 240 =
                // 740.
                distance = right - x + Math.abs(focusY - y);
                break;
            case Gravity.RIGHT:
                distance = x - left + Math.abs(focusY - y);
                break;
            case Gravity.TOP:
                distance = bottom - y + Math.abs(focusX - x);
                break;
            case Gravity.BOTTOM:
                distance = y - top + Math.abs(focusX - x);
                break;
        }

        return distance;
    }

    /**
     * Horizontal gravities divide by the width and all others by the height; this switch reads the
     * gravity field before any direction resolution.
     */
    private int getSideLength(ViewGroup sceneRoot) {
        final boolean horizontal;
        switch (gravity) {
            case Gravity.LEFT:
            case Gravity.RIGHT:
            case Gravity.START:
            case Gravity.END:
                horizontal = true;
                break;
            default:
                horizontal = false;
                break;
        }

        if (horizontal) {
            return sceneRoot.getWidth();
        } else {
            return sceneRoot.getHeight();
        }
    }

    @Override
    public long getStartDelay(ViewGroup sceneRoot, Transition transition,
            TransitionValues startValues, TransitionValues endValues) {
        if (startValues == null && endValues == null) {
            return 0;
        }
        Rect epicenter = transition.getEpicenter();
        final int directionMultiplier;
        TransitionValues values;
        // Views that are not visible at the start but have end values are treated as appearing;
        // all others use the start values and a negative sign. The start values are never null in
        // the else branch, because the case where both are null returned above.
        if (endValues != null && getVisibility(startValues) != View.VISIBLE) {
            values = endValues;
            directionMultiplier = 1;
        } else {
            values = startValues;
            directionMultiplier = -1;
        }

        int viewCenterX = getCenterX(values);
        int viewCenterY = getCenterY(values);

        final int[] loc = new int[2];
        sceneRoot.getLocationOnScreen(loc);
        // Root bounds are in screen coordinates with translation applied, the same way view
        // centers are captured.
        final int left = loc[0] + Math.round(sceneRoot.getTranslationX());
        final int top = loc[1] + Math.round(sceneRoot.getTranslationY());
        final int right = left + sceneRoot.getWidth();
        final int bottom = top + sceneRoot.getHeight();

        int epicenterX;
        int epicenterY;
        if (epicenter != null) {
            epicenterX = epicenter.centerX();
            epicenterY = epicenter.centerY();
        } else {
            // Without an epicenter, the root's center is used in its place.
            epicenterX = (left + right) / 2;
            epicenterY = (top + bottom) / 2;
        }
        float distanceFraction = getDistanceToEdge(sceneRoot, viewCenterX, viewCenterY,
                epicenterX, epicenterY, left, top, right, bottom) / (float) getSideLength(sceneRoot);

        long duration = transition.getDuration();
        if (duration < 0) {
            // A negative duration is treated as unset, so 300 ms is used.
            duration = 300;
        }
        // With a duration of 300, a sign of +1 and a fraction of 0.5, the delay is round(300 / 3 *
        // 0.5) = 50.
        return Math.round(duration * directionMultiplier / speed * distanceFraction);
    }

    /**
     * Sets which edge the Visibility transitions propagate away from. The default edge
     * is the bottom.
     *
     * @param edge The edge to propagate motion from when Transitions begin and end.
     */
    public void setGravity(int edge) {
        gravity = edge;
    }
}
