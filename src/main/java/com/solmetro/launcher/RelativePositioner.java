package com.solmetro.launcher;

import geometry.Point;
import geometry.RelativePoint;
import geometry.Size;
import com.solmetro.launcher.config.LauncherConfig;

public class RelativePositioner {

    /**
     * Sentinel meaning not scaled; isScaled is false while the scale equals it.
     */
    public static final RelativePoint DEFAULT_SCALE = new RelativePoint(-1.0f, -1.0f);

    public static final Callback NO_OP_CALLBACK = new Callback() {
        @Override
        public void onResult(Point point, boolean isScaled) {}
    };

    private final Callback callback;

    private RelativePoint scale;
    private Size targetBounds;
    private Size sourceBounds;
    private Size containerBounds;
    private Point currentPoint;

    private int margin;
    private int minSize;
    private int extent;

    /**
     * sourceBounds and currentPoint stay unset until setBounds runs.
     */
    private RelativePositioner(final RelativePoint scale, final int extent, final int margin,
                               final int minSize, final Callback callback) {
        this.scale = scale;
        this.targetBounds = LauncherConfig.getLauncherContainerSize();
        this.containerBounds = LauncherConfig.getLauncherContainerOffset();
        this.margin = margin;
        this.callback = callback;
        this.minSize = minSize;
        this.extent = extent;
    }

    /**
     * Notify the callback
     */
    private void notifyResult() {
        callback.onResult(currentPoint, isScaled());
    }

    /**
     * Start layout
     *
     * @param targetBounds the new target bounds
     */
    private void startLayout(final Size targetBounds) {
        this.targetBounds = targetBounds;
        this.scale = LauncherConfig.getLauncherPosition();
        // With no stored scale, start at the target width and its height less minSize; otherwise
        // map the stored scale back into a point.
        final Point point = hasDefaultScale() ? createInitialPoint() : scalePoint();
        applyPoint(point);
    }

    /**
     * Update scale and current point, store the state and notify the callback
     *
     * @param point the clipped point
     */
    private void updateScale(final Point point) {
        // Scale comes from the clipped point before the margin offset, so the stored scale
        // excludes the margin.
        scale = computeScale(point);
        currentPoint = point.offset(margin, margin);
        // State is stored in LauncherConfig before the callback runs.
        release();
        notifyResult();
    }

    /**
     * Create initial point
     *
     * @return Point
     */
    private Point createInitialPoint() {
        return new Point(targetBounds.getWidth(), targetBounds.getHeight() - minSize);
    }

    /**
     * Directly apply point
     *
     * @param point the point to apply
     */
    private void applyPoint(final Point point) {
        updateScale(clipToContainer(point));
    }

    /**
     * Compute new scale
     *
     * @param point The point to scale
     * @return Scale
     */
    private RelativePoint computeScale(final Point point) {
        // Inverse of scalePoint: with container width 100, source width 400 and x 300, scale x is
        // (300 - 100) / 400 = 0.5, and scalePoint maps 0.5 back to 300.
        return new RelativePoint((point.getX() - containerBounds.getWidth()) / (float) sourceBounds.getWidth(),
                (point.getY() - containerBounds.getHeight()) / (float) sourceBounds.getHeight());
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Scale the point
     *
     * @return Point
     */
    private Point scalePoint() {
        final int newX = Math.round(sourceBounds.getWidth() * scale.getX()) + containerBounds.getWidth();
        final int newY = Math.round(sourceBounds.getHeight() * scale.getY()) + containerBounds.getHeight();
        return new Point(newX, newY);
    }

    /**
     * Clip new point to container bounds
     *
     * @param point the point to clip
     */
    private Point clipToContainer(final Point point) {
        // Clamps between the container size and the container size plus the source size, so
        // computeScale yields 0 to 1 per axis, never the (-1, -1) sentinel.
        return point.clamp(containerBounds.getWidth(), containerBounds.getHeight(), sourceBounds.getWidth() + containerBounds.getWidth(),
                sourceBounds.getHeight() + containerBounds.getHeight());
    }

    /**
     * Shrink the bounds by the extent and both margins
     *
     * @param bounds the bounds to shrink
     * @return Size
     */
    private Size inflate(final Size bounds) {
        // Shrinks each dimension by extent plus both margins: extent 40 and margin 10 remove 60.
        return bounds.grow(-(extent + 2 * margin), -(extent + 2 * margin));
    }

    /**
     * Store the current scale and bounds
     */
    private void release() {
        LauncherConfig.saveLauncherPosition(scale);
        LauncherConfig.saveLauncherContainerSize(targetBounds);
        LauncherConfig.saveLauncherContainerOffset(containerBounds);
    }

    /**
     * Reset state completely
     */
    private void reset() {
        // LauncherConfig is not written here; the callback gets the last point with isScaled false.
        targetBounds = sourceBounds = Size.EMPTY;
        scale = DEFAULT_SCALE;
        notifyResult();
    }

    public boolean hasDefaultScale() {
        return scale.equals(DEFAULT_SCALE);
    }

    public void setBounds(final Size bounds, final Size containerBounds) {
        final Size newBounds = inflate(bounds);
        if (newBounds.isValid()) {
            this.sourceBounds = newBounds;
            this.containerBounds = containerBounds;
            startLayout(bounds);
        } else {
            reset();
        }
    }

    public void updateTarget(final Point point) {
        // Ignored until setBounds has laid out once; until then sourceBounds is unset and the
        // scale is still the sentinel.
        if (isScaled()) {
            applyPoint(point);
        }
    }

    /**
     * Takes effect on the next setBounds call only.
     */
    public void setLimits(final int extent, final int margin) {
        this.margin = margin;
        this.extent = extent;
    }

    public boolean isScaled() {
        return !hasDefaultScale();
    }

    public Size getBounds() {
        return new Size(targetBounds.getWidth() + containerBounds.getWidth(),
                targetBounds.getHeight() + containerBounds.getHeight());
    }

    public interface Callback {
        void onResult(final Point currentPoint, final boolean isScaled);
    }

    public static final class Builder {
        private int margin;
        private int minSize = 120;
        private int extent;
        private Callback callback = NO_OP_CALLBACK;
        private RelativePoint scale = DEFAULT_SCALE;

        private Builder() {}

        public Builder setExtent(final int extent) {
            this.extent = extent;
            return this;
        }

        public RelativePositioner build() {
            return new RelativePositioner(scale, extent, margin, minSize, callback);
        }

        public Builder setCallback(final Callback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setMargin(final int margin) {
            this.margin = margin;
            return this;
        }
    }
}
