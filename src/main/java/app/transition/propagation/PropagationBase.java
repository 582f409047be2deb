package app.transition.propagation;

import android.view.ViewGroup;

import androidx.transition.Transition;
import androidx.transition.TransitionValues;

/**
 * Computes per-view start delays for a transition. Implementations must capture, in captureValues,
 * every property named by getTransitionProperties that getStartDelay reads.
 */
public abstract class PropagationBase {
    /**
     * Capture propagation-related or direction-related properties.
     *
     * @param transitionValues The transition values to capture.
     */
    public abstract void captureValues(TransitionValues transitionValues);

    /**
     * Returns the delay before the transition starts for the view described by the given
     * start and end values.
     *
     * @return the start delay in milliseconds.
     */
    public abstract long getStartDelay(ViewGroup sceneRoot, Transition transition,
            TransitionValues startValues, TransitionValues endValues);

    /**
     * Returns an array of String property values used by the PropagationBase.
     *
     * @return an array of String property values used by the PropagationBase.
     */
    public abstract String[] getTransitionProperties();
}
