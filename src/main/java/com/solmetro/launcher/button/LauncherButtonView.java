/*
 * A frame layout that wraps an ImageButton and a badge and is driven by a LauncherButtonViewModel.
 * setModel registers the view as the model's listener and applies the model's alpha and
 * description at once; later changes arrive through the listener callbacks. The accessibility
 * description depends on both the status and the badge's visibility, so it is recomputed when
 * either changes. Click and touch listeners are forwarded to the inner ImageButton.
 * onFinishInflate must run before setModel or any setter, because the child views are looked up
 * there.
 */
package com.solmetro.launcher.button;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.solmetro.launcher.badge.view.BaseBadgeView;

import resourceids.ColorIds;
import resourceids.LayoutIds;
import resources.ViewIds;

import rating.Severity;

public class LauncherButtonView extends FrameLayout implements LauncherButtonViewModel.Listener {
    private BaseBadgeView badgeView;
    private ImageButton imageButton;
    private LauncherButtonViewModel model;

    public LauncherButtonView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public LauncherButtonView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }

    /**
     * Does nothing until a model is set; after that it copies the alpha and rebuilds the
     * description from the model's current status.
     */
    private void updateFromModel() {
        if (model == null) {
            return;
        }

        setAlpha(model.getButtonAlpha());
        setupContentDescription(model.getStatus());
    }

    /**
     * Inflates with attachToRoot false, so the parent supplies layout params but the caller adds
     * the view. The layout's root must be a LauncherButtonView, or the cast fails.
     */
    public static LauncherButtonView inflate2(Context context, ViewGroup parent) {
        return (LauncherButtonView) LayoutInflater.from(context)
                .inflate(LayoutIds.LAUNCHER_BUTTON, parent, false);
    }

    public static LauncherButtonView findIn(Activity activity) {
        return (LauncherButtonView) activity.findViewById(ViewIds.LAUNCHER_BUTTON_VIEW);
    }

    /**
     * Uses the default text when the status is NONE or the badge is hidden. Otherwise it picks a
     * format string by the model's content type and inserts the status label. For example, HIGH
     * with BIS_STATUS gives the BIS description filled with HIGH's label. Any other content type
     * falls back to the default. This path reads the model, and every caller reaches it only once
     * a model is set.
     */
    private void setupContentDescription(Severity status) {
        if (status == Severity.NONE || !badgeView.isBadgeVisible()) {
            imageButton.setContentDescription(getContext().getString(ColorIds.DEFAULT_DESCRIPTION));
            return;
        }

        switch (model.getContentType()) {
            case CERTIFICATE_STATUS:
                imageButton.setContentDescription(getContext().
                        getString(ColorIds.CERTIFICATE_STATUS_DESCRIPTION, status.getLabel()));
                break;
            case BIS_STATUS:
                imageButton.setContentDescription(getContext().
                        getString(ColorIds.BIS_STATUS_DESCRIPTION, status.getLabel()));
                break;
            default:
                imageButton.setContentDescription(getContext().getString(ColorIds.DEFAULT_DESCRIPTION));
                break;
        }

    }

    public BaseBadgeView getBisBadge() {
        return badgeView;
    }

    @Override
    public void onAlphaChanged(float alpha) {
        setAlpha(alpha);
    }

    @Override
    public void onStatusChanged(Severity status) {
        setupContentDescription(status);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        badgeView = (BaseBadgeView) findViewById(ViewIds.BIS_BADGE_VIEW);
        imageButton = (ImageButton) findViewById(ViewIds.BUTTON_IMAGE);

        // The description names the status only while the badge is shown, so a visibility change
        // must refresh it. The null check covers visibility changes that happen before setModel.
        badgeView.setOnBadgeVisibilityListener(new BaseBadgeView.VisibilityListener() {
            @Override
            public void onVisibilityChanged() {
                if (model != null) {
                    setupContentDescription(model.getStatus());
                }
            }
        });
    }

    public void setButtonImageDrawable(Drawable drawable) {
        imageButton.setImageDrawable(drawable);
    }

    public void setButtonImageDrawable(StateListDrawable drawable) {
        imageButton.setImageDrawable(drawable);
    }

    public void setButtonImageResource(int resId) {
        imageButton.setImageResource(resId);
    }

    /**
     * The model must not be null. Registering this view replaces any listener the model held
     * before.
     */
    public void setModel(LauncherButtonViewModel model) {
        this.model = model;
        this.model.setListener(this);

        updateFromModel();
    }

    /**
     * Attaches the listener to the inner ImageButton instead of this frame.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        imageButton.setOnClickListener(l);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        imageButton.setOnTouchListener(l);
    }
}
