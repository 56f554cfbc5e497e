package com.solmetro.launcher.m;

import android.animation.Animator;

import com.solmetro.launcher.badge.model.BadgeViewModel;

import launcherutil.GdLogger;
import android.animation.AnimatorListenerAdapter;
import animation.AnimatorFactory;
import rating.Severity;
import launch.LaunchController;

/**
 * Перед изменением статуса LB вызывает анимацию скрытия бейджа (если он есть) и уже потом
 * изменяет статус и показывает бейдж.
 */
public class ChangeStatusAction extends Action {
    private BadgeViewModel badge;
    private Severity status;
    private boolean shown;
    /**
     * One listener serves both animations. The shown flag tells which phase ended: false after the
     * hide, true after the show.
     */
    private final Animator.AnimatorListener endListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            // Новый статус показан, запускаем сопутствующие действия
            if (shown) {
                finishShow();
            } else {
                applyStatusAfterHide();
            }
        }
    };

    public ChangeStatusAction(BadgeViewModel badge, Severity status) {
        this.badge = badge;
        this.status = status;
    }

    /**
     * The status is set before the show animation, so the badge scales up already showing the new
     * status. If the status cannot be shown, no show animation runs and success is reported at
     * once.
     */
    private void applyStatusAndFade() {
        badge.setStatus(status);
        shown = true;
        if (LaunchController.canShowStatus(status)) {
            Animator scaleAfterHide = AnimatorFactory.createBadgeScaleAnimator(badge, 1f, endListener);
            scaleAfterHide.start();
        } else {
            runSuccessActions();
        }
    }

    private void finishShow() {
        runSuccessActions();
    }

    private void applyStatusAfterHide() {
        applyStatusAndFade();
    }

    @Override
    public void perform() {
        GdLogger.logWarningTagged("ChangeStatusAction", "LAUNCHER_LIB LBIS", "ChangeStatusAction perform action, status:" + status);

        if (badge.getStatus().equals(status)) {
            // Статус не изменится - запускаем действия, как будто перешли в новое состояние
            runSuccessActions();
            return;
        }

        // The badge counts as visible only when both scale axes are non-zero. Otherwise the hide
        // is skipped and the new status is applied directly.
        final boolean fading = badge.getBadgeScaleX() != 0f && badge.getBadgeScaleY() != 0f;

        // Если бейдж отображен, то запускаем анимацию скрытия и, при успешном завершении,
        // меняем статус и показываем бейдж.
        if (fading) {
            Animator scaleBeforeShow = AnimatorFactory.createBadgeScaleAnimator(badge, 0f, endListener);
            scaleBeforeShow.start();
        }
        else {
            applyStatusAndFade();
        }
    }
}
