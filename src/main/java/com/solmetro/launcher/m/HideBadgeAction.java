/*
 * Shrinks a badge's scale to zero with an animation and runs the success callbacks when it ends.
 */
package com.solmetro.launcher.m;

import android.animation.Animator;

import com.solmetro.launcher.badge.model.BadgeViewModel;

import android.animation.AnimatorListenerAdapter;
import animation.AnimatorFactory;

public class HideBadgeAction extends Action {
    private final BadgeViewModel badge;

    public HideBadgeAction(BadgeViewModel badge) {
        this.badge = badge;
    }

    private final Animator.AnimatorListener endListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            runSuccessActions();
        }
    };

    @Override
    public void perform() {
        // Only a badge at exactly full scale is animated. Any other scale, including one partway
        // through an animation, finishes immediately without touching the badge.
        if (badge.getBadgeScaleX() == 1f) {
            Animator scaleAfterHide = AnimatorFactory.createBadgeScaleAnimator(badge, 0f, endListener);
            scaleAfterHide.start();
        } else {
            runSuccessActions();
        }
    }
}
