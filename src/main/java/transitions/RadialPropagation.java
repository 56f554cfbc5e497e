/*
 * Computes start delays that spread a visibility transition in a circle. Each view waits in
 * proportion to its straight-line distance from the epicenter, or from the root's on-screen centre
 * when the transition has none, divided by the root's diagonal and scaled by duration over speed.
 */
package transitions;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.Transition;
import androidx.transition.TransitionValues;
import androidx.transition.VisibilityPropagation;

public class RadialPropagation extends VisibilityPropagation {

	private float speed = 3.0f;
	
	private static float distance(float x1, float y1, float x2, float y2) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		return (float) Math.sqrt((dx * dx) + (dy * dy));
	}
	
	@Override
	public long getStartDelay(ViewGroup host, Transition transition, TransitionValues start, TransitionValues end) {
		if (start == null && end == null) {
			return 0;
		}
		
		TransitionValues values;
		int directionMultiplier;
		
		// Measure from the start values unless the view starts out
		// invisible and end values are available.
		if (end == null || getViewVisibility(start) == View.VISIBLE) {

			values = start;
			// Views measured from their start values get -1, which makes their delay negative or
			// zero.
			directionMultiplier = -1;

		} else {

			values = end;
			directionMultiplier = 1;

		}

		int viewX = getViewX(values);
		int viewY = getViewY(values);
		int epicenterX;
		int epicenterY;
		Rect epicenter = transition.getEpicenter();
		if (epicenter != null) {
			epicenterX = epicenter.centerX();
			epicenterY = epicenter.centerY();
		} else {
			int[] loc = new int[2];
			host.getLocationOnScreen(loc);
			// getWidth() / 2 is integer division, so an odd width drops half a pixel before the
			// translation is added.
			epicenterX =
					Math.round(loc[0] + (host.getWidth() / 2) + host.getTranslationX());
			epicenterY =
					Math.round(loc[1] + (host.getHeight() / 2) + host.getTranslationY());
		}
		float distance = distance(viewX, viewY, epicenterX, epicenterY);
		// A 300 by 400 root has a diagonal of 500, so a view 250 pixels from the epicenter gets a
		// fraction of 0.5, which gives round(300 / 3 * 0.5) = 50 for a 300 ms duration.
		float maxDistance = distance(0, 0, host.getWidth(), host.getHeight());
		float distanceFraction = distance / maxDistance;

		long duration = transition.getDuration();
		if (duration < 0) {
			// A negative duration means none was set, so 300 ms is used.
			duration = 300;
		}
		return Math.round(duration * directionMultiplier / speed *
				distanceFraction);
	}
	
}
