/*
 * Keeps launcher badges in step with a certificate expiration severity reported by a
 * CertificateProvider. Status changes arrive through onStatusChanged and become an ordered list of
 * badge actions that replaces whatever the ButtonActionExecutor still has pending.
 * onActivityChanged must be called for each new activity. It looks up that activity's button badge
 * and certificate badge, stores them in fields that later status updates read, and may queue a
 * show-badge action. Two models are shared with the views: currentStatusModel carries the
 * certificate severity, and defaultModel is set to the higher of that severity and the listener's
 * severity.
 */
package certificates;

import android.app.Activity;

import buttonactions.ActionFactory;
import buttonactions.ButtonActionExecutor;

import com.solmetro.launcher.LaunchPadActivity;
import com.solmetro.launcher.badge.model.BadgeViewModel;
import com.solmetro.launcher.badge.view.BaseBadgeView;
import com.solmetro.launcher.button.LauncherButtonView;
import com.solmetro.launcher.certificates.view.CertificatesExpirationBadgeView;
import com.solmetro.launcher.certificates.view.CertificatesMarkView;
import com.solmetro.launcher.m.ChangeStatusAction;
import com.solmetro.launcher.m.ChangeButtonAlphaAction;
import com.solmetro.launcher.m.PulseBadgeAction;
import com.solmetro.launcher.m.Action;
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

public class CertificatesStatusManager implements CertificateProvider.StatusListener {
    private final ActionFactory actionFactory;
    private final CertificateProvider host;
    private final BadgeViewModel defaultModel;
    private final ButtonActionExecutor executor;
    /**
     * Created here rather than passed in; updateExpirationStatus compares each incoming status
     * with it to decide whether any work is needed.
     */
    private final BadgeViewModel currentStatusModel = new BadgeViewModel();
    private BaseBadgeView buttonBadge;
    private BaseBadgeView certBadgeView;
    /**
     * True while the badge is shown on the launch pad's certificate view. updateViews then gives
     * the button badge BadgeViewModel.INSTANCE instead of defaultModel, and
     * createUpdateExpirationStatusActions checks for that INSTANCE to move the badge back.
     */
    private boolean badgeOnLaunchPad;
    private boolean isLaunchPad;
    private StatusListener listener;

    public CertificatesStatusManager(
            CertificateProvider host,
            ButtonActionExecutor executor,
            ActionFactory actionFactory,
            StatusListener listener,
            BadgeViewModel defaultModel
    ) {
        this.host = host;
        this.executor = executor;
        this.actionFactory = actionFactory;
        this.listener = listener;
        this.defaultModel = defaultModel;

        // Registration comes before the initial check, and a status the host already holds is
        // applied at once, so the badges do not wait for the next change.
        this.host.addListener(this);
        if (host.hasStatus()) {
            updateExpirationStatus(host.getStatus());
        }
    }


    private boolean isLaunchPad() {
        return isLaunchPad;
    }

    private void updateExpirationStatus(Severity status) {
        GdLogger.logWarningTagged("CertificatesStatusManager", "LAUNCHER_LIB LCERT", "enqueueUpdateExpirationStatusAction new status:" + status);
        Severity currentStatus = currentStatusModel.getStatus();
        GdLogger.logWarningTagged("CertificatesStatusManager", "LAUNCHER_LIB LCERT", "enqueueUpdateExpirationStatusAction current status:" + currentStatus);

        // Work is skipped only when the executor has no active action, no ChangeStatusAction is
        // queued and the status equals the current one. Otherwise pending actions are cancelled,
        // so the fresh sequence replaces a stale one rather than running after it.
        if (executor.getActiveAction() != null || findStatusAction() != null || !currentStatus.equals(status)) {
            executor.cancelAllPending();
            executor.enqueueAll(createUpdateExpirationStatusActions(status));
        }
    }

    private void updateViews(BaseBadgeView btnBadge, BaseBadgeView certBadge) {
        GdLogger.logWarningTagged("CertificatesStatusManager", "LAUNCHER_LIB LCERT", "updateViews");

        if (btnBadge != null) {
            BadgeViewModel mdl = badgeOnLaunchPad ? BadgeViewModel.INSTANCE : defaultModel;
            btnBadge.setModel(mdl);
        }

        // The certificate badge receives currentStatusModel only while the badge lives on the
        // launch pad; otherwise its model is left as it was.
        if (badgeOnLaunchPad && certBadge != null) {
            certBadge.setModel(currentStatusModel);
        }
    }

    private void enqueueShowBadgeOnIfNeeded(Activity activity, BaseBadgeView buttonView, BaseBadgeView certBadgeView) {
        GdLogger.logWarningTagged("CertificatesStatusManager", "LAUNCHER_LIB LCERT", "enqueueShowBadgeOnIfNeeded");
        final boolean launchPad = activity instanceof LaunchPadActivity;
        isLaunchPad = launchPad;

        // Taken before currentStatusModel is updated below, so it uses the previous certificate
        // status. For example, a previous status of LOW and a listener status of MEDIUM give
        // MEDIUM, which makes show true.
        Severity frameworkStatus = currentStatusModel.getStatus().ordinal() > listener.getListener().ordinal() ? currentStatusModel.getStatus() : listener.getListener();
        if (isLaunchPad() && host.getStatus().ordinal() > Severity.NONE.ordinal()) {
            currentStatusModel.setStatus(host.getStatus());
        }

        boolean isCoachMarkShown = CoachMarkStore.shouldShow(1);
        boolean show = frameworkStatus.ordinal() >= Severity.MEDIUM.ordinal();
        // Unlike frameworkStatus, this reads the model after the update above. On the launch pad,
        // any status above NONE, including one just copied from the host, therefore queues a
        // HideBadgeAction when CoachMarkStore.shouldShow(1) is false.
        boolean needToClear = isLaunchPad() && !isCoachMarkShown && currentStatusModel.getStatus().ordinal() > Severity.NONE.ordinal();
        if (needToClear || show) {
            if (needToClear) {
                executor.enqueue(new HideBadgeAction(defaultModel));
            }

            badgeOnLaunchPad = isLaunchPad();
            // On the launch pad with shouldShow(1) false, the certificate model goes to the
            // certificate badge; in every other case the default model goes to the button badge.
            ShowBadgeOnAction showAction = new ShowBadgeOnAction((isLaunchPad() && !isCoachMarkShown) ? currentStatusModel : defaultModel,
                    (isLaunchPad() && !isCoachMarkShown) ? certBadgeView : buttonView);
            executor.enqueue(showAction.addSkipAction(new Runnable()
            {
                @Override
                public void run()
                {
                    // uses the value seen when the action was enqueued
                    badgeOnLaunchPad = launchPad;
                }
            }));
        }
    }

    private Collection<? extends Action> createUpdateExpirationStatusActions(Severity status) {
        GdLogger.logWarningTagged("CertificatesStatusManager", "LAUNCHER_LIB LCERT", "createUpdateExpirationStatusActions status:" + status);
        List<Action> updateExpirationStatusActions = new LinkedList<>();
        // The higher of the two severities by ordinal; for example, status LOW and listener MEDIUM
        // give MEDIUM.
        Severity visibilityStatus = (status.ordinal() > listener.getListener().ordinal()) ? status : listener.getListener();
        // The sequence is bracketed by this OPAQUE alpha change and the DEFAULT one added at the
        // end.
        updateExpirationStatusActions.add(actionFactory.create(ChangeButtonAlphaAction.AlphaState.OPAQUE));

        // A button badge still carrying INSTANCE was handed to the launch pad. Outside the launch
        // pad, it is shown on the button again with defaultModel, and the runnable passed to
        // addSkipAction writes both statuses directly.
        if (buttonBadge != null && buttonBadge.getModel() == BadgeViewModel.INSTANCE && !isLaunchPad()) {
            updateExpirationStatusActions.add(new ShowBadgeOnAction(defaultModel, buttonBadge).addSkipAction(new Runnable() {
                @Override
                public void run() {
                    badgeOnLaunchPad = false;
                    final Severity fvisibilityStatus = visibilityStatus;
                    defaultModel.setStatus(fvisibilityStatus);
                    currentStatusModel.setStatus(status);
                }
            }));
        } else {
            updateExpirationStatusActions.add(new ChangeStatusAction(currentStatusModel, status));
            // defaultModel is left untouched on the launch pad.
            if (!isLaunchPad()) {
                updateExpirationStatusActions.add(new ChangeStatusAction(defaultModel, visibilityStatus));
            }

            if (isLaunchPad() && status != Severity.NONE) {
                updateExpirationStatusActions.add(new ShowBadgeOnAction(currentStatusModel, certBadgeView).addSkipAction(new Runnable() {
                    @Override
                    public void run() {
                        badgeOnLaunchPad = isLaunchPad();
                    }
                }));
            }
        }

        // Compared when the list is built, before the queued ChangeStatusAction runs, so the
        // default badge pulses only when its severity is about to change. Otherwise the
        // certificate badge pulses for statuses above LOW.
        if (!isLaunchPad() && defaultModel.getStatus() != visibilityStatus) {
            updateExpirationStatusActions.add(new PulseBadgeAction(defaultModel));
        } else if (isAboveLow(status)) {
            updateExpirationStatusActions.add(new PulseBadgeAction(currentStatusModel));
        }

        updateExpirationStatusActions.add(actionFactory.create(ChangeButtonAlphaAction.AlphaState.DEFAULT));
        return updateExpirationStatusActions;
    }

    private BaseBadgeView findButtonBadge(Activity activity) {
        LauncherButtonView btnView = LauncherButtonView.findIn(activity);
        if (btnView == null)
            return null;

        return btnView.getBisBadge();
    }

    /**
     * Returns the last ChangeStatusAction matched by the executor's findLast, or null. A non-null
     * result forces a rebuild even when the status looks unchanged.
     */
    private ChangeStatusAction findStatusAction() {
        return (ChangeStatusAction) executor.findLast(new Predicate<Action>() {
            @Override
            public boolean test(Action item) {
                return item instanceof ChangeStatusAction;
            }
        });
    }

    private CertificatesExpirationBadgeView findCertBadgeView(Activity activity) {
        CertificatesMarkView markView = CertificatesMarkView.getCertMarkView(activity);
        if (markView != null)
            return markView.getCertBadge();

        return null;
    }

    /**
     * The comparison is strict, so LOW itself returns false.
     */
    public static boolean isAboveLow(Severity status) {
        return status.ordinal() > Severity.LOW.ordinal();
    }

    /**
     * The lookups must run first, because updateViews and enqueueShowBadgeOnIfNeeded use the found
     * views and later status updates read the same fields. Either view may be null when the
     * activity lacks it.
     */
    public void onActivityChanged(Activity activity) {
        GdLogger.logWarningTagged("CertificatesStatusManager", "LAUNCHER_LIB LCERT", "onActivityChanged activity:" + activity);
        buttonBadge = findButtonBadge(activity);
        certBadgeView = findCertBadgeView(activity);
        updateViews(buttonBadge, certBadgeView);
        enqueueShowBadgeOnIfNeeded(activity, buttonBadge, certBadgeView);
    }

    public CertificateProvider getHost() {
        return host;
    }

    @Override
    public void onStatusChanged(Severity status) {
        GdLogger.logWarningTagged("CertificatesStatusManager", "LAUNCHER_LIB LCERT", "onExpirationStatusUpdated status:" + status);
        updateExpirationStatus(status);
    }
}
