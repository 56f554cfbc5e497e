/*
 * Moves a launcher button's alpha to one of two levels and animates only when the current level
 * differs. Success callbacks run when the animation ends, or at once if nothing changes.
 */
package com.solmetro.launcher.m;

import android.animation.Animator;

import com.solmetro.launcher.button.LauncherButtonViewModel;

import launcherutil.GdLogger;
import android.animation.AnimatorListenerAdapter;
import animation.AnimatorFactory;

public class ChangeButtonAlphaAction extends Action {
    private LauncherButtonViewModel model;
    private AlphaState alpha;
    private Animator.AnimatorListener endListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            runSuccessActions();
        }
    };

    public ChangeButtonAlphaAction(LauncherButtonViewModel model, AlphaState alpha) {
        this.model = model;
        this.alpha = alpha;
    }

    public AlphaState getAlpha() {
        return alpha;
    }

    @Override
    public void perform() {
        GdLogger.logWarningTagged("ChangeButtonAlphaAction", "LAUNCHER_LIB LBIS", "ChangeButtonAlphaAction perform action, value:" + alpha);

        // The current alpha is reduced to a state before the comparison, so any value other than
        // exactly 1f counts as DEFAULT. For example, a button at 0.3 that is asked for DEFAULT
        // stays at 0.3 and finishes immediately.
        AlphaState currentAlphaState = AlphaState.fromAlpha(model.getButtonAlpha());
        if (currentAlphaState.equals(alpha)) {
            runSuccessActions();
            return;
        }

        Animator alphaAnimator = AnimatorFactory.createButtonAlphaAnimator(model, alpha.toAlpha(), endListener);
        alphaAnimator.start();
    }

    public enum AlphaState {
        DEFAULT,
        OPAQUE;

        static AlphaState fromAlpha(float alpha) {
            if (alpha == 1f) {
                return OPAQUE;
            }
            return DEFAULT;
        }

        /**
         * DEFAULT maps to 0.5f and OPAQUE to 1f; the default branch also yields 0.5f.
         */
        float toAlpha() {
            switch (this) {
                case OPAQUE:
                    return 1f;
                case DEFAULT:
                default:
                    return .5f;
            }
        }
    }
}
