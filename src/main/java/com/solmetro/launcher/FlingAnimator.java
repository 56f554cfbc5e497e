/*
 * Keeps a dragged item's position inside a container and stores it in LauncherConfig as fractions
 * of the usable area, so it can be put back when the container size changes. A call to fling()
 * sets the usable size and padding, then moves the item to its stored fractional position, or to a
 * hidden corner spot if none is stored. After that, updatePosition() moves it while it is active.
 * Each move is clamped, turned back into fractions, saved and reported to the listener. The
 * instance is built with builder(); fling() must run before any move, because the size field stays
 * null until then.
 */
package com.solmetro.launcher;

import com.solmetro.launcher.config.LauncherConfig;

import geometry.Point;
import geometry.RelativePoint;
import geometry.Size;

public class FlingAnimator {
    public interface FlingListener {
        void onPositionChanged(Point point, boolean isActive);
    }

    /**
     * Sentinel fractional position meaning "no position stored". isIdle() compares against it with
     * equals().
     */
    public final static RelativePoint UNSET_VELOCITY = new RelativePoint(-1, -1);
    public final static FlingListener NO_OP_LISTENER = new FlingListener() {
        @Override
        public void onPositionChanged(Point point, boolean isActive) { }
    };

    /**
     * Position as fractions of the usable size, measured from the padding corner, not a speed.
     */
    private RelativePoint velocity;
    private Point position;
    private Size size;
    private Size currentBounds;
    private Size padding;
    private int maxLimit;
    private final FlingListener listener;
    private int offset;
    private int minLimit;

    /**
     * The velocity passed in only matters until the first fling(), which reloads it from
     * LauncherConfig. Bounds and padding start as the last values saved there.
     */
    private FlingAnimator(RelativePoint velocity, int minLimit, int maxLimit, int secondLimit,
                          FlingListener listener) {
        this.velocity = velocity;
        currentBounds = LauncherConfig.getLauncherContainerSize();
        padding = LauncherConfig.getLauncherContainerOffset();
        this.maxLimit = maxLimit;
        this.listener = listener;
        offset = secondLimit;
        this.minLimit = minLimit;
    }

    /**
     * Applies the new bounds and moves to the stored relative position,
     * or to the default position if none is stored.
     * @param newBounds new bounds
     */
    private void restartFling(Size newBounds) {
        currentBounds = newBounds;
        velocity = LauncherConfig.getLauncherPosition();
        // Example: bounds 1000x800 with minLimit 100 and maxLimit 20 give size 860x660. With
        // padding 10x30, a stored (0.5, 0.25) maps to (440, 195), while idle maps to the hidden
        // spot (1000, 680), which is clamped to (870, 680).
        moveTo(isIdle() ? getHiddenPosition() : getClampedPosition());
    }

    private void notifyListener() {
        // Before the first setPosition() the position is null, so a reset() at that point reports
        // null.
        listener.onPositionChanged(position, isActive());
    }

    /**
     * Keeps x within [padding width, size width + padding width], and y the same way, so
     * computeVelocity() gives fractions from 0 to 1.
     */
    private Point applyPadding(Point position) {
        return position.clamp(padding.getWidth(), padding.getHeight(),
                size.getWidth() + padding.getWidth(), size.getHeight() + padding.getHeight());
    }

    private void setPosition(Point newPosition) {
        // The fractions come from the clamped point, before the maxLimit shift. This keeps the
        // saved value free of the margin. For example, (870, 680) is saved as (1.0, about 0.985)
        // and reported as (890, 700).
        velocity = computeVelocity(newPosition);
        position = newPosition.offset(maxLimit, maxLimit);
        recycleValues();
        notifyListener();
    }

    private Point getHiddenPosition() {
        // The offset comes from the builder (120 by default, with no setter), so the hidden spot
        // sits that far above the bottom edge.
        int y = currentBounds.getHeight() - offset;
        return new Point(currentBounds.getWidth(), y);

    }

    private RelativePoint computeVelocity(Point position) {
        float vX = (float) (position.getX() - padding.getWidth()) / size.getWidth();
        float vY = (float) (position.getY() - padding.getHeight()) / size.getHeight();
        return new RelativePoint(vX, vY);
    }

    private void moveTo(Point position) {
        setPosition(applyPadding(position));
    }

    private Point getClampedPosition() {
        // This is the inverse of computeVelocity(): the fraction times the usable size, plus the
        // padding.
        int x = Math.round(velocity.getX() * size.getWidth()) + padding.getWidth();
        int y = Math.round(velocity.getY() * size.getHeight()) + padding.getHeight();
        return new Point(x, y);
    }

    // Shrinks the bounds by the item size and twice the margin
    private Size expandBounds(Size bounds) {
        // For minLimit 100 and maxLimit 20, each dimension shrinks by 140.
        return bounds.grow(-(minLimit + maxLimit * 2), -(minLimit + maxLimit * 2));
    }

    private void recycleValues() {
        LauncherConfig.saveLauncherPosition(velocity);
        LauncherConfig.saveLauncherContainerSize(currentBounds);
        LauncherConfig.saveLauncherContainerOffset(padding);
    }

    private void reset() {
        // This clears the usable size so that later moves cannot use an old one. It also marks the
        // animator idle, so updatePosition() does nothing until a fling() succeeds.
        currentBounds = size = Size.EMPTY;
        velocity = UNSET_VELOCITY;
        notifyListener();
    }

    public static FlingAnimatorBuilder builder() {
        return new FlingAnimatorBuilder();
    }

    public boolean isActive() {
        return !isIdle();
    }

    public void fling(Size newBounds, Size substrate) {
        Size expandedBounds = expandBounds(newBounds);
        // If the shrunk size is not valid, the container is treated as too small for the item, and
        // the state is reset instead of moved.
        if (expandedBounds.isValid()) {
            size = expandedBounds;
            padding = substrate;
            // The unshrunk bounds are kept as currentBounds, for getHiddenPosition() and
            // getPaddedBounds().
            restartFling(newBounds);
        } else {
            reset();
        }
    }

    public boolean isIdle() {
        return velocity.equals(UNSET_VELOCITY);
    }

    /**
     * This affects only later fling() and move calls. The current position is not recomputed.
     */
    public void setLimits(int minLimit, int maxLimit) {
        this.maxLimit = maxLimit;
        this.minLimit = minLimit;
    }

    public void updatePosition(Point dragPosition) {
        if (isActive()) {
            moveTo(dragPosition);
        }
    }

    public Size getPaddedBounds() {
        int clientWidth = currentBounds.getWidth() + padding.getWidth();
        int clientHeight = currentBounds.getHeight() + padding.getHeight();
        return new Size(clientWidth, clientHeight);
    }

    public static final class FlingAnimatorBuilder {

        private int maxLimit = 0;
        private int offset = 120;
        private int minLimit = 0;
        private RelativePoint velocity = UNSET_VELOCITY;
        private FlingListener listener = NO_OP_LISTENER;

        private FlingAnimatorBuilder() { }

        public FlingAnimatorBuilder setMinLimit(int minLimit) {
            this.minLimit = minLimit;
            return this;
        }

        public FlingAnimator build() {
            return new FlingAnimator(velocity, minLimit, maxLimit, offset, listener);
        }

        public FlingAnimatorBuilder setListener(FlingListener listener) {
            this.listener = listener;
            return this;
        }

        public FlingAnimatorBuilder setMaxLimit(int maxLimit) {
            this.maxLimit = maxLimit;
            return this;
        }

    }

}
