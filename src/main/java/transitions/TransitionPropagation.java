/*
 * Declares the abstract contract for a propagation: compute a view's delay from its start and end
 * values, list the properties it needs, and capture those values.
 */
package transitions;

import android.view.ViewGroup;

import androidx.transition.Transition;
import androidx.transition.TransitionValues;

public abstract class TransitionPropagation {

	public TransitionPropagation() {
	}

	public abstract long getDelay(ViewGroup sceneRoot, Transition transition, TransitionValues startValues, TransitionValues endValues);

	public abstract String[] getTransitionProperties();

	public abstract void captureValues(TransitionValues transitionValues);

}
