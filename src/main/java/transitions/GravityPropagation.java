/*
 * Computes start delays for a visibility transition so that views cascade along one edge of the
 * scene root. getStartDelay takes the view position from the start or end values and the root's
 * on-screen bounds. computeDistance measures the distance along the gravity axis plus the sideways
 * offset from the epicenter. That distance is divided by the root's width or height and scaled by
 * duration over speed.
 */
package transitions;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.transition.Transition;
import androidx.transition.TransitionValues;
import androidx.transition.VisibilityPropagation;

public class GravityPropagation extends VisibilityPropagation {

	private int gravity = Gravity.BOTTOM;

	private float speed = 3.0f;

	private int computeDistance(View host, int x, int y, int epicenterX, int epicenterY,
								int left, int top, int right, int bottom) {

		int gravity = this.gravity;

		// START and END become LEFT or RIGHT according to the host's layout direction, so in a
		// right-to-left layout START acts as RIGHT.
		if (gravity == Gravity.START) {
			boolean isRtl = ViewCompat.getLayoutDirection(host) == View.LAYOUT_DIRECTION_RTL;

			if (isRtl) {
				gravity = Gravity.RIGHT;
			} else {
				gravity = Gravity.LEFT;
			}
		} else if (gravity == Gravity.END) {
			boolean isRtl = ViewCompat.getLayoutDirection(host) == View.LAYOUT_DIRECTION_RTL;

			if (isRtl) {
				gravity = Gravity.LEFT;
			} else {
				gravity = Gravity.RIGHT;
			}
		}

		// Any gravity outside the four sides, including combined flags such as BOTTOM|CENTER,
		// falls to default and gives distance 0, so there is no delay.
		switch (gravity) {

			case Gravity.RIGHT:
				return (x - left) + Math.abs(epicenterY - y);
			case Gravity.TOP:
				return (bottom - y) + Math.abs(epicenterX - x);
			case Gravity.LEFT:
				return (right - x) + Math.abs(epicenterY - y);
			case Gravity.BOTTOM:
				// For example, top 0, y 400, epicenterX 200 and x 150 give 400 + 50 = 450.
				return (y - top) + Math.abs(epicenterX - x);
			default:
				return 0;
		}
	}
	
	private int getGravityExtent(ViewGroup host) {
		switch (gravity) {

			case Gravity.LEFT:
			case Gravity.RIGHT:
			case Gravity.START:
			case Gravity.END:
				return host.getWidth();
			case Gravity.TOP:
			case Gravity.BOTTOM:
			default:
				return host.getHeight();
		}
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
			// Views measured from their start values get -1, so their delay comes out negative or
			// zero.
			directionMultiplier = -1;

		} else {

			values = end;
			directionMultiplier = 1;

		}

		int viewX = getViewX(values);
		int viewY = getViewY(values);
		Rect epicenter = transition.getEpicenter();
		int[] loc = new int[2];
		host.getLocationOnScreen(loc);
		int left = loc[0] + Math.round(host.getTranslationX());
		int top = loc[1] + Math.round(host.getTranslationY());
		int right = left + host.getWidth();
		int bottom = top + host.getHeight();
		int epicenterX;
		int epicenterY;
		if (epicenter != null) {
			epicenterX = epicenter.centerX();
			epicenterY = epicenter.centerY();
		} else {
			epicenterX = (left + right) / 2;
			epicenterY = (top + bottom) / 2;
		}
		float distance = computeDistance(host, viewX, viewY, epicenterX, epicenterY,
				left, top, right, bottom);
		float maxDistance = getGravityExtent(host);
		float distanceFraction = distance / maxDistance;
		
		long duration = transition.getDuration();
		// Transition reports a negative duration when none is set, so 300 ms is used instead.
		if (duration < 0) {
			duration = 300;
		}
		// For example, duration 300, multiplier 1, speed 3 and fraction 0.5 give round(100 * 0.5)
		// = 50.
		return Math.round(duration * directionMultiplier / speed *
				distanceFraction);
	}
	
	public void setGravity(int gravity) {
		this.gravity = gravity;
	}

}
