/*
 * Maps a Severity to two drawables, an oval background and an icon, which the base badge class
 * displays. NONE and any value not listed map to resource id 0, which the create methods turn into
 * a null drawable. After inflation the view finds its two ImageViews and stores them in fields
 * inherited from the base class.
 */
package com.solmetro.launcher.bis.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solmetro.launcher.badge.view.BaseBadgeView;

import resourceids.DrawableIds;
import resources.ViewIds;

import launcherutil.GdLogger;

import rating.Severity;

/** Specific implementation of {@link BaseBadgeView} for displaying BIS security state. */
public class BisSecurityBadgeView extends BaseBadgeView {

    public BisSecurityBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BisSecurityBadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns the oval drawable id for a severity, or 0 for NONE or any unlisted value;
     * createOvalDrawable treats 0 as no drawable. The status must not be null, because switching
     * on a null enum throws NullPointerException after the log line.
     */
    private static int getSecurityOvalIconId(Severity status) {
        GdLogger.logWarningTagged("BisSecurityBadgeView", "LAUNCHER_LIB LBIS", "getSecurityOvalIconId , status:" + status);
        switch (status) {
            case LOW:      return DrawableIds.OVAL_LOW;
            case MEDIUM:   return DrawableIds.OVAL_MEDIUM;
            case HIGH:     return DrawableIds.OVAL_HIGH;
            case CRITICAL: return DrawableIds.OVAL_CRITICAL;
            case UNKNOWN:  return DrawableIds.OVAL_UNKNOWN;
            case NONE:
            default:
                return 0;
        }
    }

    /**
     * Uses the same mapping as the oval lookup, but for the icon. For example, HIGH gives
     * ICON_HIGH, and NONE gives 0, so no icon is created.
     */
    private static int getSecurityIconId(Severity status) {
        GdLogger.logWarningTagged("BisSecurityBadgeView", "LAUNCHER_LIB LBIS", "getSecurityIconId , status:" + status);
        switch (status) {
            case LOW:      return DrawableIds.ICON_LOW;
            case MEDIUM:   return DrawableIds.ICON_MEDIUM;
            case HIGH:     return DrawableIds.ICON_HIGH;
            case CRITICAL: return DrawableIds.ICON_CRITICAL;
            case UNKNOWN:  return DrawableIds.ICON_UNKNOWN;
            case NONE:
            default:
                return 0;
        }
    }

    @Override
    protected Drawable createOvalDrawable(Context context, Severity status) {
        int ovalIconId = getSecurityOvalIconId(status);
        // An id of 0 returns null instead of calling getDrawable, which cannot resolve id 0.
        return ovalIconId == 0 ? null : context.getDrawable(ovalIconId);
    }

    @Override
    protected Drawable createBadgeDrawable(Context context, Severity status) {
        int iconId = getSecurityIconId(status);

        // As with the oval, a 0 id means the badge gets a null drawable.
        return iconId == 0 ? null : context.getDrawable(iconId);
    }

    @Override
    protected void onFinishInflate() {
        // The super call runs first, so the base class finishes its own inflation work before the
        // two views are assigned.
        super.onFinishInflate();

        // Views are held by the base badge class.
        ovalView = (ImageView) findViewById(ViewIds.SECURITY_OVAL_VIEW);
        badgeView = (ImageView) findViewById(ViewIds.SECURITY_ICON_VIEW);
    }
}
