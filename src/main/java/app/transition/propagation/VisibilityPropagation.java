/*
 * Captures each view's visibility and on-screen center into transition values and reads them back
 * for the subclasses that compute start delays. A missing value reads as GONE for visibility and
 * -1 for a center coordinate.
 */
package app.transition.propagation;

import android.view.View;

import androidx.transition.TransitionValues;

public abstract class VisibilityPropagation extends PropagationBase {
    private static final String PROPNAME_VISIBILITY = "android:visibilityPropagation:visibility";
    private static final String PROPNAME_VIEW_CENTER = "android:visibilityPropagation:center";

    private static final String[] PROPAGATION_PROPERTIES = {
            PROPNAME_VISIBILITY,
            PROPNAME_VIEW_CENTER,
    };

    /**
     * Index 0 is the x and 1 the y of the stored center; -1 comes back when no values or no center
     * were captured.
     */
    private static int getCenterCoordinate(TransitionValues transitionValues, int index) {
        if (transitionValues == null) {
            return -1;
        } else {
            int[] loc = (int[]) transitionValues.values.get(PROPNAME_VIEW_CENTER);
            if (loc == null) {
                return -1;
            } else {
                return loc[index];
            }
        }
    }

    @Override
    public void captureValues(TransitionValues transitionValues) {
        View view = transitionValues.view;
        // A visibility already captured under the visibility transition's key is used in place of
        // the view's current visibility.
        Integer visibility = (Integer) transitionValues.values.get("android:visibility:visibility");
        if (visibility == null) {
            visibility = view.getVisibility();
        }
        transitionValues.values.put(PROPNAME_VISIBILITY, visibility);
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        // The center is the screen location plus the rounded translation plus half the size, with
        // integer division: location (100, 200) and size 50 by 31 give (125, 215).
        loc[0] += Math.round(view.getTranslationX());
        loc[0] += view.getWidth() / 2;
        loc[1] += Math.round(view.getTranslationY());
        loc[1] += view.getHeight() / 2;
        transitionValues.values.put(PROPNAME_VIEW_CENTER, loc);
    }

    @Override
    public String[] getTransitionProperties() {
        return PROPAGATION_PROPERTIES;
    }

    public int getVisibility(TransitionValues values) {
        if (values == null) {
            return View.GONE;
        }
        Integer visibility = (Integer) values.values.get(PROPNAME_VISIBILITY);
        if (visibility == null) {
            return View.GONE;
        }
        return visibility;
    }

    public int getCenterX(TransitionValues values) {
        return getCenterCoordinate(values, 0);
    }

    public int getCenterY(TransitionValues values) {
        return getCenterCoordinate(values, 1);
    }
}
