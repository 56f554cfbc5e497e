/*
 * Plays a pulse animation on a badge and runs the success callbacks when it ends.
 */
package com.solmetro.launcher.m;

import android.animation.Animator;

import com.solmetro.launcher.badge.model.BadgeViewModel;

import launcherutil.GdLogger;
import android.animation.AnimatorListenerAdapter;
import animation.AnimatorFactory;

public class PulseBadgeAction extends Action {
    private BadgeViewModel badge;

    public PulseBadgeAction(BadgeViewModel badge) {
        this.badge = badge;
    }

    @Override
    public void perform() {
        GdLogger.logWarningTagged("PulseBadgeAction", "LAUNCHER_LIB LBIS", "PulseBadgeAction perform action");
        // Each call builds a new animator with its own end listener. Calling perform twice
        // therefore starts two animations and runs the success callbacks twice.
        Animator scaleAfterHide = AnimatorFactory.createPulseBadgeAnimator(badge, 
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        runSuccessActions();
                    }
                });
        scaleAfterHide.start();
    }
}
