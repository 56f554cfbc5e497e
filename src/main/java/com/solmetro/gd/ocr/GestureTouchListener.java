/*
 * Passes every touch on a view to a GestureDetector whose handler looks for a rightward fling and
 * then calls onSwipeRight. A fling counts only when its horizontal travel is larger than its
 * vertical travel and both that travel and the horizontal velocity exceed 100.
 */
package com.solmetro.gd.ocr;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureTouchListener implements View.OnTouchListener {

	private GestureDetector gestureDetector;

	public void onSwipeRight() {
		throw null;
	}

	private final class FlingGestureHandler extends GestureDetector.SimpleOnGestureListener {
		@Override
		public final boolean onDoubleTap(MotionEvent motionEvent) {
			return super.onDoubleTap(motionEvent);
		}

		@Override
		public final boolean onDown(MotionEvent motionEvent) {
			// Returning true marks the down event as handled, so the view keeps delivering the
			// later events that make up a fling.
			return true;
		}

		@Override
		public final void onLongPress(MotionEvent motionEvent) {
			super.onLongPress(motionEvent);
		}

		@Override
		public final boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
			boolean swipeDetected = true;
			try {
				float y = motionEvent2.getY() - motionEvent.getY();
				float x = motionEvent2.getX() - motionEvent.getX();
				// For example, x = 150, y = 40 and velocityX = 300 pass every check and trigger
				// onSwipeRight, while x = -150 or velocityX = 80 does not.
				if (Math.abs(x) > Math.abs(y)) {
					if (!(Math.abs(x) > 100.0f && Math.abs(velocityX) > 100.0f)) {
						swipeDetected = false;
					} else if (x <= 0.0f) {
						swipeDetected = false;
					}
					 if (swipeDetected) {
						onSwipeRight();
					}
					return false;
				}
				if (!(Math.abs(y) > 100.0f && Math.abs(velocityY) > 100.0f)) {
					swipeDetected = false;
				} else {
					int direction = (y > 0.0f ? 1 : (y == 0.0f ? 0 : -1));
				}
			} catch (Exception e) {

			}
			return false;
		}

		@Override
		public final boolean onSingleTapUp(MotionEvent motionEvent) {
			return super.onSingleTapUp(motionEvent);
		}
	}

	public GestureTouchListener(Context context) {
		this.gestureDetector = new GestureDetector(context, new FlingGestureHandler());
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionEvent) {
		return this.gestureDetector.onTouchEvent(motionEvent);
	}
}
