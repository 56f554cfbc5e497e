/*
 * A frame layout that finds its security badge child once inflation finishes and exposes it.
 * findIn finds the shield in an activity's view hierarchy.
 */
package com.solmetro.launcher.bis.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import resources.ViewIds;

public class BisShieldView extends FrameLayout {

    private BisSecurityBadgeView bisBadge;

    public BisShieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BisShieldView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns null when the activity has no view with this id. A view with this id of another type
     * makes the cast throw.
     */
    public static BisShieldView findIn(Activity activity) {
        return (BisShieldView) activity.findViewById(ViewIds.BIS_SHIELD_VIEW);
    }

    /**
     * Returns null until onFinishInflate has run.
     */
    public BisSecurityBadgeView getBisBadge() {
        return bisBadge;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        bisBadge = (BisSecurityBadgeView) findViewById(ViewIds.BIS_BADGE_VIEW);
    }
}
