/*
 * Drives the launcher's security badge from risk-level changes, turning each change into a queued
 * sequence of actions on a ButtonActionExecutor. It registers itself with the SecurityProvider on
 * construction and, if that provider is enabled, queues the current level at once.
 * onActivityChanged finds the button and shield badges in the new activity, reapplies their models
 * and may queue a show-badge step. The LaunchPad flag it records then decides which badge later
 * status sequences target. securityModel follows the provider's level, defaultModel the later of
 * that level and the StatusListener's, and badgeShown tracks whether the button badge shows
 * BadgeViewModel.INSTANCE instead of defaultModel.
 */
package buttonactions;

import android.app.Activity;

import androidx.annotation.Nullable;

import com.solmetro.launcher.LaunchPadActivity;
import com.solmetro.launcher.badge.model.BadgeViewModel;
import com.solmetro.launcher.badge.view.BaseBadgeView;
import com.solmetro.launcher.bis.view.BisSecurityBadgeView;
import com.solmetro.launcher.bis.view.BisShieldView;
import com.solmetro.launcher.button.LauncherButtonView;
import com.solmetro.launcher.d.SecurityProvider;
import com.solmetro.launcher.m.PulseBadgeAction;
import com.solmetro.launcher.m.Action;
import com.solmetro.launcher.m.ChangeButtonAlphaAction;
import com.solmetro.launcher.m.ChangeStatusAction;
import com.solmetro.launcher.m.HideBadgeAction;
import com.solmetro.launcher.m.ShowBadgeOnAction;

import coachmark.CoachMarkStore;

import launcherutil.GdLogger;
import launcherutil.StatusListener;

import rating.Severity;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;

public class BisBadgeController implements SecurityProvider.RiskListener {
    private static final String TAG = "BisBadgeController";
    private static final String BIS_LOG_TAG = "LAUNCHER_LIB LBIS";

    private final SecurityProvider bisController;
    private final ButtonActionExecutor actionExecutor;
    private final ActionFactory actionFactory;
    private final StatusListener statusProvider;

    private final BadgeViewModel defaultModel;
    private final BadgeViewModel securityModel = new BadgeViewModel();

    private @Nullable BaseBadgeView buttonBadge;
    private @Nullable BaseBadgeView shieldBadge;
    /**
     * Set by enqueueShowBadgeOnIfNeeded and by the runnables passed to addSkipAction, and read by
     * updateViews to choose each badge's model.
     */
    private boolean badgeShown;
    /**
     * Recorded on each activity change. It stays false until the first one, so sequences built
     * earlier target the button badge.
     */
    private boolean onLaunchPad;

    public BisBadgeController(SecurityProvider bisController,
                            ButtonActionExecutor actionExecutor,
                            ActionFactory actionFactory,
                            StatusListener statusProvider,
                            BadgeViewModel defaultModel) {
        this.bisController = bisController;
        this.actionExecutor = actionExecutor;
        this.actionFactory = actionFactory;
        this.statusProvider = statusProvider;
        this.defaultModel = defaultModel;
        // Registered before the initial enqueue, so no later risk change is missed.
        this.bisController.addListener(this);
        if (bisController.isEnabled()) {
            enqueueSecurityStatusUpdate(bisController.getRiskLevel());
        }
    }

    @Override
    public void onRiskLevelChanged(final Severity status) {
        GdLogger.logWarningTagged(TAG, BIS_LOG_TAG, "onSecurityStatusUpdated status:" + status);
        enqueueSecurityStatusUpdate(status);
    }

    public void onActivityChanged(Activity activity) {
        GdLogger.logWarningTagged(TAG, BIS_LOG_TAG, "onActivityChanged activity:" + activity);
        // When the provider is disabled, the stored badge views and onLaunchPad keep their
        // previous values.
        if (!bisController.isEnabled()) {
            return;
        }

        buttonBadge = findButtonBadge(activity);
        shieldBadge = findShieldBadge(activity);

        updateViews(buttonBadge, shieldBadge);
        enqueueShowBadgeOnIfNeeded(activity, buttonBadge, shieldBadge);
    }

    private void enqueueSecurityStatusUpdate(Severity status) {
        GdLogger.logWarningTagged(TAG, BIS_LOG_TAG, "enqueueUpdateSecurityStatusAction new status:" + status);
        Severity currentStatus = securityModel.getStatus();
        GdLogger.logWarningTagged(TAG, BIS_LOG_TAG, "enqueueUpdateSecurityStatusAction current status:" + currentStatus);
        // A new sequence replaces all pending actions when an action is running, a status change
        // is still queued, or the level differs from securityModel. For example, MEDIUM arriving
        // while securityModel is MEDIUM and the executor is idle queues nothing.
        if (actionExecutor.getActiveAction() != null || findStatusAction() != null || !currentStatus.equals(status)) {
            actionExecutor.cancelAllPending();
            actionExecutor.enqueueAll(createSecurityStatusActions(status));
        }
    }

    private void updateViews(BaseBadgeView buttonBadge, BaseBadgeView shieldBadge) {
        GdLogger.logWarningTagged(TAG, BIS_LOG_TAG, "updateViews");
        // badgeShown picks the button model: INSTANCE while the badge is shown on the shield,
        // defaultModel otherwise. The shield is given securityModel only in the shown state.
        if (buttonBadge != null) buttonBadge.setModel(badgeShown ? BadgeViewModel.INSTANCE : defaultModel);
        if (badgeShown && shieldBadge != null) shieldBadge.setModel(securityModel);
    }

    private void enqueueShowBadgeOnIfNeeded(final Activity activity,
                                            final BaseBadgeView buttonBadge,
                                            final BaseBadgeView shieldBadge) {
        GdLogger.logWarningTagged(TAG, BIS_LOG_TAG, "enqueueShowBadgeOnIfNeeded");
        final boolean launchPad = activity instanceof LaunchPadActivity;
        onLaunchPad = launchPad;

        // Takes whichever level comes later in Severity declaration order. For example, a
        // model at MEDIUM and a listener at NONE give MEDIUM. This is read before securityModel is
        // refreshed below.
        Severity statusForBadge = securityModel.getStatus().ordinal() > statusProvider.getListener().ordinal() ?
                securityModel.getStatus() :
                statusProvider.getListener();

        //Set security status on LaunchPad start
        if (launchPad && bisController.getRiskLevel().ordinal() > Severity.NONE.ordinal()){
            securityModel.setStatus(bisController.getRiskLevel());
        }

        boolean coachMarkVisible = CoachMarkStore.shouldShow(1);

        final boolean hasMediumStatus = statusForBadge.ordinal() >= Severity.MEDIUM.ordinal();

        // Example: on LaunchPad with no coach mark and a provider level of MEDIUM, securityModel
        // becomes MEDIUM. The default badge is then hidden and securityModel is shown on the
        // shield, with badgeShown true. Off LaunchPad only hasMediumStatus can trigger, and it
        // shows defaultModel on the button badge with badgeShown false.
        boolean activeLaunchPad = !coachMarkVisible && launchPad && securityModel.getStatus().ordinal() > Severity.NONE.ordinal();
        if (activeLaunchPad || hasMediumStatus) {
            if (activeLaunchPad) actionExecutor.enqueue(new HideBadgeAction(defaultModel));
            // Set now and again by the runnable passed to addSkipAction, so the flag ends the same
            // whether the show action runs or is skipped.
            badgeShown = launchPad && !coachMarkVisible;
            actionExecutor.enqueue(new ShowBadgeOnAction(launchPad && !coachMarkVisible ? securityModel : defaultModel,
                    launchPad && !coachMarkVisible ? shieldBadge : buttonBadge).addSkipAction(
                    new Runnable() {
                        @Override
                        public void run() {
                            badgeShown = launchPad && !coachMarkVisible;
                        }
                    }
            ));
        }
    }

    private Collection<? extends Action> createSecurityStatusActions(Severity status) {
        GdLogger.logWarningTagged(TAG, BIS_LOG_TAG, "createUpdateSecurityStatusActions status:" + status);
        List<Action> actions = new LinkedList<>();
        // The badge level is whichever of the new level and the listener's comes later in Severity
        // order. For example, a new level of NONE with the listener at MEDIUM gives MEDIUM.
        Severity statusForBadge = status.ordinal() > statusProvider.getListener().ordinal() ? status : statusProvider.getListener();

        // Every sequence starts by making the button opaque and ends by restoring its default
        // alpha.
        actions.add(actionFactory.create(ChangeButtonAlphaAction.AlphaState.OPAQUE));
        // When the button badge shows INSTANCE off LaunchPad, the sequence returns defaultModel to
        // it. The runnable passed to addSkipAction applies both statuses directly and clears
        // badgeShown.
        if (buttonBadge != null && buttonBadge.getModel() == BadgeViewModel.INSTANCE && !isLaunchPad()) {
            actions.add(new ShowBadgeOnAction(defaultModel, buttonBadge).addSkipAction(new Runnable() {
                @Override
                public void run() {
                    badgeShown = false;
                    defaultModel.setStatus(statusForBadge);
                    securityModel.setStatus(status);
                }
            }));
        } else {
            // Otherwise the statuses change through queued actions: securityModel always, and
            // defaultModel only off LaunchPad. On LaunchPad, any level other than NONE also shows
            // securityModel on the shield.
            actions.add(new ChangeStatusAction(securityModel, status));
            if (!isLaunchPad()) actions.add(new ChangeStatusAction(defaultModel, statusForBadge));
            if (isLaunchPad() && status != Severity.NONE) {
                actions.add(new ShowBadgeOnAction(securityModel, shieldBadge).addSkipAction(new Runnable() {
                    @Override
                    public void run() {
                        badgeShown = isLaunchPad();
                    }
                }));
            }
        }

        // The final PulseBadgeAction uses securityModel on LaunchPad, or when defaultModel is
        // already at statusForBadge; for NONE, none is added. Otherwise it uses defaultModel.
        if (isLaunchPad() || defaultModel.getStatus() == statusForBadge) {
            if (isActive(status)) actions.add(new PulseBadgeAction(securityModel));
        } else {
            actions.add(new PulseBadgeAction(defaultModel));
        }
        actions.add(actionFactory.create(ChangeButtonAlphaAction.AlphaState.DEFAULT));

        return actions;
    }

    private BaseBadgeView findButtonBadge(Activity activity) {
        LauncherButtonView button = LauncherButtonView.findIn(activity);
        return button == null ? null : button.getBisBadge();
    }

    /**
     * Returns null when no ChangeStatusAction is queued.
     */
    private @Nullable ChangeStatusAction findStatusAction() {
        // findLast returns the latest queued action that matches. The cast holds because only
        // ChangeStatusAction instances pass the predicate.
        return (ChangeStatusAction) actionExecutor.findLast(new Predicate<Action>() {
            @Override
            public boolean test(Action input) {
                return input instanceof ChangeStatusAction;
            }
        });
    }

    @Nullable
    private BisSecurityBadgeView findShieldBadge(Activity activity) {
        BisShieldView shieldView = BisShieldView.findIn(activity);
        return shieldView == null ? null : shieldView.getBisBadge();
    }

    public static boolean isActive(Severity status) {
        return status != Severity.NONE;
    }

    private boolean isLaunchPad() {
        // Reflects the activity seen at the last onActivityChanged call made while the provider
        // was enabled.
        return onLaunchPad;
    }

    public SecurityProvider getBisController() {
        return bisController;
    }
}
