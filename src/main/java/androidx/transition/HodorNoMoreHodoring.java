/*
 * Delays each view's visibility transition in proportion to how far it lies from a chosen edge of
 * the scene root. getStartDelay finds the view's center, the scene root's on-screen bounds and an
 * epicenter, which falls back to the root's center. It passes these to distance, divides the
 * result by getMaxDistance, and scales the transition duration by that ratio. The side field,
 * which setSide changes, steers both helpers, and propagationSpeed shrinks every delay.
 */
package androidx.transition;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

public class HodorNoMoreHodoring extends VisibilityPropagation {
    /**
     * Divisor of the duration: with 3 and a position ratio of 1, the delay is a third of the
     * duration.
     */
    private              float    propagationSpeed       = 3f;
    /**
     * Edge of the scene root from which the propagation is measured.
     */
    private                int side = Gravity.BOTTOM;

    /**
     * Adds the view's distance along the axis of the resolved side to its offset from the
     * epicenter on the other axis, for example BOTTOM with top 0, viewY 400, viewX 300 and
     * epicenterX 500 gives 400 + 200 = 600.
     */
    private int distance(View view, int viewX, int viewY, int epicenterX, int epicenterY, int left, int top, int right,
        int bottom) {
        int distance;
        // START and END are resolved to LEFT or RIGHT by the view's layout direction
        switch (side == Gravity.START ? ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL
            ? Gravity.RIGHT : Gravity.LEFT : side == Gravity.END
            ? ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL
            ? Gravity.LEFT : Gravity.RIGHT : side) {
            case Gravity.LEFT:
                distance = right - viewX + Math.abs(epicenterY - viewY);
                break;
            case Gravity.TOP:
                distance = bottom - viewY + Math.abs(epicenterX - viewX);
                break;
            case Gravity.BOTTOM:
                distance = viewY - top + Math.abs(epicenterX - viewX);
                break;
            case Gravity.RIGHT:
                distance = viewX - left + Math.abs(epicenterY - viewY);
                break;
            // Any side other than the four edges and START or END yields zero, so such views get
            // no delay.
            default:
                distance = 0;
                break;
        }
        return distance;
    }

    /**
     * Width for the horizontal sides, including START and END, and height otherwise; it is the
     * divisor that turns a distance into a ratio.
     */
    private int getMaxDistance(ViewGroup sceneRoot) {
        int viewSize = 0;
        switch (side) {
            case Gravity.LEFT:
            case Gravity.RIGHT:
            case Gravity.START:
            case Gravity.END:
                viewSize = sceneRoot.getWidth();
                break;
            default:
                viewSize = sceneRoot.getHeight();
                break;
        }
        return viewSize;
    }

    @Override
    public long getStartDelay(ViewGroup sceneRoot, Transition transition,
        TransitionValues startValues, TransitionValues endValues) {
        // With neither start nor end values there is no view to measure, so no delay.
        if (startValues == null && endValues == null) {
            return 0;
        }
        int direction = 1;
        TransitionValues viewInfo;

        Rect epicenter = transition.getEpicenter();

        // A view visible at the start, or one with no end values, is measured from its start
        // values, and its delay is made negative.
        if (endValues == null || getViewVisibility(startValues) == View.VISIBLE) {
            viewInfo = startValues;
            direction = -1;
        } else {
            viewInfo = endValues;
        }
        int viewCenterX = getViewX(viewInfo);
        int viewCenterY = getViewY(viewInfo);
        int epicenterX = 0;
        int epicenterY = 0;
        int[] pos = new int[2];
        int left;
        int top;
        int right;
        int bottom;

        sceneRoot.getLocationOnScreen(pos);
        // Translation is added so that the bounds match where the root is drawn, not just where it
        // is laid out.
        left = pos[0] + Math.round(sceneRoot.getTranslationX());
        top = pos[1] + Math.round(sceneRoot.getTranslationY());
        right = left + sceneRoot.getWidth();
        bottom = top + sceneRoot.getHeight();
        Rect epicenterRect = epicenter;
        if (epicenterRect != null) {
            epicenterX = epicenterRect.centerX();
            epicenterY = epicenterRect.centerY();
        } else {
            epicenterX = (left + right) / 2;
            epicenterY = (top + bottom) / 2;
        }
        int length = distance(sceneRoot, viewCenterX, viewCenterY, epicenterX, epicenterY,
            left, top, right, bottom);
        // A distance of 540 in a root 1080 high gives a ratio of 0.5.
        float positionRatio = length / (float) getMaxDistance(sceneRoot);

        long duration = transition.getDuration();
        // A negative duration, meaning none was set, is treated as 300 ms.
        duration = duration >= 0 ? duration : 300;
        // With 300 ms, direction 1, speed 3 and ratio 0.5: 300 / 3 * 0.5 = 50 ms.
        long delay = Math.round(duration * direction / propagationSpeed * positionRatio);
        return delay;
    }

    /**
     * Sets the edge of the scene root from which the propagation is measured, as a
     * {@link Gravity} edge value.
     *
     * @param slideEdge The edge to measure from.
     */
    public void setSide(int slideEdge) {
        // START and END are stored as given and are resolved against the layout direction only
        // when distance runs.
        this.side = slideEdge;
    }
}
