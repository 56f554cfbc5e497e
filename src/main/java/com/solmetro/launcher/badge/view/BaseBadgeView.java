/*
 * Shows a BadgeViewModel through two ImageViews, a badge and an oval. It registers itself as the
 * model's only listener, so model setters update the views directly. Subclasses supply the
 * drawables for each severity, and they must assign badgeView and ovalView before a model is set
 * or any callback arrives. A badge counts as visible only while both of its scales are positive.
 * The visibility listener is told after each scale change and after each layout.
 */
package com.solmetro.launcher.badge.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.solmetro.launcher.badge.model.BadgeViewModel;

import securitystatus.SecurityLevelListener;

import rating.Severity;

public abstract class BaseBadgeView extends FrameLayout implements SecurityLevelListener {

    private BadgeViewModel model;
    protected ImageView badgeView;
    protected ImageView ovalView;
    private VisibilityListener visibilityListener;

    protected abstract Drawable createBadgeDrawable(Context context, Severity status);
    protected abstract Drawable createOvalDrawable(Context context, Severity status);

    public BaseBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseBadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isBadgeVisible() {
        // A zero or negative scale on either axis hides the badge, so growing just one axis does
        // not make it visible.
        return badgeView.getScaleX() > 0 && badgeView.getScaleY() > 0;
    }

    public BadgeViewModel getModel() {
        return model;
    }

    private void notifyVisibilityListener() {
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChanged();
        }
    }

    @Override
    public void onLevelIncreased(float scale) {
        badgeView.setScaleY(scale);
        notifyVisibilityListener();
    }

    /**
     * Alpha is not part of isBadgeVisible(), so no visibility notice is sent here.
     */
    @Override
    public void onLevelDecreased(float alpha) {
        ovalView.setAlpha(alpha);
    }

    @Override
    public void onStatusChanged(Severity status) {
        badgeView.setImageDrawable(createBadgeDrawable(getContext(), status));
        ovalView.setImageDrawable(createOvalDrawable(getContext(), status));
    }

    @Override
    public void onLevelChanged(float scaleX) {
        badgeView.setScaleX(scaleX);
        notifyVisibilityListener();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A new layout can move the badge without changing its scale, so listeners are told here
        // as well.
        notifyVisibilityListener();
    }

    /**
     * The old model is detached first, so it cannot keep driving this view. The model must not be
     * null, because setListener is called on it directly.
     */
    public void setModel(BadgeViewModel model) {
        if (this.model != null) {
            this.model.setListener(null);
        }
        this.model = model;
        model.setListener(this);
        // The views are synced right away because the model sends nothing for values it already
        // holds.
        applyModel();
    }

    private void applyModel() {
        if (model == null) return;

        badgeView.setScaleX(model.getBadgeScaleX());
        badgeView.setScaleY(model.getBadgeScaleY());
        badgeView.setImageDrawable(createBadgeDrawable(getContext(), model.getStatus()));
        ovalView.setImageDrawable(createOvalDrawable(getContext(), model.getStatus()));
        ovalView.setAlpha(model.getOvalAlpha());
    }

    public void setOnBadgeVisibilityListener(VisibilityListener visibilityListener) {
        this.visibilityListener = visibilityListener;
    }

    public interface VisibilityListener {
        void onVisibilityChanged();
    }

}
