/*
 * Builds Android property animators that change fields on launcher button and badge view models,
 * and returns them unstarted with the caller's listener attached. ObjectAnimator finds the setter
 * from the property name, so "buttonAlpha" calls setButtonAlpha on the target. Each animator is
 * given only an end value, so it starts from the property's current value. The caller starts the
 * returned Animator and learns of its end through the listener.
 */
package animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;

import com.solmetro.launcher.badge.model.BadgeViewModel;
import com.solmetro.launcher.button.LauncherButtonViewModel;

import launcherutil.GdLogger;

public class AnimatorFactory
{
	public static Animator createButtonAlphaAnimator(LauncherButtonViewModel launcherButtonViewModel, float alpha,
													 Animator.AnimatorListener animatorListener)
	{
		GdLogger.logWarningTagged("ChangeButtonAlphaAction", "LAUNCHER_LIB LBIS", "createButtonAlphaAnimator");
		// The single value is the end alpha, so the fade starts from the button's current alpha,
		// for example 1 down to 0.3 over 800 ms.
		ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(launcherButtonViewModel, "buttonAlpha", alpha);
		alphaAnimator.setDuration(800);
		alphaAnimator.setInterpolator(new AccelerateInterpolator());
		alphaAnimator.addListener(animatorListener);
		return alphaAnimator;
	}

	public static Animator createPulseBadgeAnimator(final BadgeViewModel badgeViewModel,
													Animator.AnimatorListener animatorListener)
	{
		GdLogger.logWarningTagged("ChangeButtonAlphaAction", "LAUNCHER_LIB LBIS", "createPulseBadgeAnimator");
		final PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("badgeScaleX", 0.65f);
		final PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("badgeScaleY", 0.65f);

		// Both scale properties share one animator, so the badge shrinks and grows evenly on both
		// axes.
		final ObjectAnimator pulseBadgeAnimator = ObjectAnimator.ofPropertyValuesHolder(badgeViewModel, scaleX, scaleY);
		pulseBadgeAnimator.setDuration(900);
		// A repeat count of 3 gives four 900 ms runs, alternating forward and reversed: shrink to
		// 0.65, grow back, shrink, grow back. The pulse ends after 3600 ms at the scale it started
		// from.
		pulseBadgeAnimator.setRepeatCount(3);
		pulseBadgeAnimator.setRepeatMode(ValueAnimator.REVERSE);
		pulseBadgeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

		// The oval fades in over the first 1000 ms while the pulse runs.
		ObjectAnimator ovalAlphaFade = ObjectAnimator.ofFloat(badgeViewModel, "ovalAlpha", 1f);
		ovalAlphaFade.setDuration(1000);
		ovalAlphaFade.setInterpolator(new AccelerateInterpolator());

		ObjectAnimator ovalAlphaFadeOut = ObjectAnimator.ofFloat(badgeViewModel, "ovalAlpha", 0f);
		ovalAlphaFadeOut.setDuration(1000);
		// The 2700 ms delay starts the fade-out near the end of the pulse, so the oval is fully
		// hidden at 3700 ms, the end of the whole set.
		ovalAlphaFadeOut.setStartDelay(2700);
		ovalAlphaFadeOut.setInterpolator(new AccelerateInterpolator());

		AnimatorSet animatorSet = new AnimatorSet();

		// The listener is on the set rather than on a child, so it fires once, after all three
		// animators finish.
		animatorSet.addListener(animatorListener);

		animatorSet.playTogether(
				ovalAlphaFade,
				pulseBadgeAnimator,
				ovalAlphaFadeOut);

		return animatorSet;
	}

	public static Animator createBadgeScaleAnimator(BadgeViewModel badgeViewModel, float scale,
													Animator.AnimatorListener animatorListener)
	{
		GdLogger.logWarningTagged("ChangeButtonAlphaAction", "LAUNCHER_LIB LBIS", "createBadgeScaleAnimator");
		// Scales the badge from its current size to the given factor on both axes over 600 ms.
		PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("badgeScaleX", scale);
		PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("badgeScaleY", scale);

		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(badgeViewModel, scaleX, scaleY);
		animator.setDuration(600);
		animator.setInterpolator(new AccelerateInterpolator());
		animator.addListener(animatorListener);
		return animator;
	}
}
