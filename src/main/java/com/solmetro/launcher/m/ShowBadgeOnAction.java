/*
 * Attaches a badge model to a badge view and scales the badge in. A fully shown badge is first
 * scaled to zero, then attached and scaled to 1f, and the success callbacks run after that final
 * animation.
 */
package com.solmetro.launcher.m;

import android.animation.Animator;

import com.solmetro.launcher.badge.model.BadgeViewModel;
import com.solmetro.launcher.badge.view.BaseBadgeView;

import launcherutil.GdLogger;
import android.animation.AnimatorListenerAdapter;
import animation.AnimatorFactory;

public class ShowBadgeOnAction extends Action {
    private final BadgeViewModel badge;
    private final BaseBadgeView badgeView;

    public ShowBadgeOnAction(BadgeViewModel badgeViewModel, BaseBadgeView badgeView) {
        this.badgeView = badgeView;
        badge = badgeViewModel;
    }

    /**
     * Tells the shared end listener which phase finished. False means the hide animation ended and
     * the badge still needs attaching; true means the show animation ended.
     */
    private boolean modelAttached;
    private final Animator.AnimatorListener endListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (!modelAttached) {
                setupAndShowBadge();
                return;
            }
            runSuccessActions();
        }
    };

    private void setupAndShowBadge() {
        GdLogger.logWarningTagged("ShowBadgeOnAction", "LAUNCHER_LIB LBIS", "setupAndShowBadge");
        // Without a view there is nothing to attach, so the success callbacks run with no
        // animation.
        if (badgeView == null) {
            runSuccessActions();
            return;
        }
        badgeView.setModel(badge);
        modelAttached = true;
        GdLogger.logWarningTagged("ShowBadgeOnAction", "LAUNCHER_LIB LBIS", "setupAndShowBadge badge animation");
        Animator scaleAfterHide = AnimatorFactory.createBadgeScaleAnimator(badge, 1f, endListener);
        scaleAfterHide.start();
    }

    @Override
    public void perform() {
        GdLogger.logWarningTagged("ShowBadgeOnAction", "LAUNCHER_LIB LBIS", "ShowBadgeOnAction perform action");
        // A view that already holds an equal model needs no change.
        if (badgeView != null && badge.equals(badgeView.getModel())) {
            runSuccessActions();
            return;
        }

        // Only exactly 1f counts as shown. A partly scaled badge skips the hide phase and animates
        // to 1f from where it is.
        final boolean shown = badge.getBadgeScaleX() == 1f;

        if (shown) {
            final Animator scaleBeforeShow = AnimatorFactory.createBadgeScaleAnimator(badge, 0f, endListener);
            scaleBeforeShow.start();
        } else {
            setupAndShowBadge();
        }
    }
}
