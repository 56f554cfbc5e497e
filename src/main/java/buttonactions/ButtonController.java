/*
 * Drives the launcher button. It owns the button model, the action executor and two badge
 * controllers, one fed by the BIS security provider and one by the certificate provider. attach
 * runs per activity: it binds the button view, which opens the executor's Gate. It also switches
 * the opaque filter for LaunchPadActivity, queues an alpha change when needed and passes the
 * activity to both badge controllers. Listeners on both sources keep the model's status at the
 * higher-ranked severity.
 */
package buttonactions;

import android.app.Activity;
import android.view.View;

import com.solmetro.launcher.LaunchPadActivity;
import com.solmetro.launcher.badge.model.BadgeViewModel;
import com.solmetro.launcher.button.LauncherButtonView;
import com.solmetro.launcher.button.LauncherButtonViewModel;
import com.solmetro.launcher.d.SecurityProvider;
import com.solmetro.launcher.d.SecurityProviderFactory;
import com.solmetro.launcher.m.Action;
import com.solmetro.launcher.m.ChangeButtonAlphaAction;

import launcherutil.StatusListener;

import filters.Filter;
import filters.MatchingFilter;

import rating.Severity;
import securitystatus.SecurityStatusType;

import certificates.CertificatesStatusManager;

import certificates.CertificateProvider;
import certificates.CertificateProviderFactory;

import java.util.function.Predicate;

public class ButtonController implements ButtonActionExecutor.Gate, ActionFactory {

    private static final Filter opaqueFilter =
            new MatchingFilter(ChangeButtonAlphaAction.AlphaState.OPAQUE);

    private final ButtonActionExecutor executor = new ButtonActionExecutor(this);
    private final LauncherButtonViewModel buttonModel = new LauncherButtonViewModel();
    private final SecurityProvider bisSource = SecurityProviderFactory.create();
    private LauncherButtonView buttonView;
    private final CertificateProvider certificateStatusSource;
    private final BisBadgeController bisBadgeController;
    private final CertificatesStatusManager certificateBadgeController;

    public ButtonController() {
        // Reports NONE while BIS is disabled. It is handed to the certificate badge controller,
        // not the BIS one.
        StatusListener bisStatusSupplier = new StatusListener() {
            @Override
            public Severity getListener() {
                return bisSource.isEnabled()
                        ? bisSource.getRiskLevel()
                        : Severity.NONE;
            }
        };

        certificateStatusSource = CertificateProviderFactory.getInstance();
        // Same pattern for certificates, handed to the BIS badge controller, so each badge
        // controller receives the other source's supplier.
        StatusListener certificateStatusSupplier = new StatusListener() {
            @Override
            public Severity getListener() {
                return certificateStatusSource.isEnabled()
                        ? certificateStatusSource.getStatus()
                        : Severity.NONE;
            }
        };

        BadgeViewModel badgeViewModel = new BadgeViewModel();

        bisBadgeController = new BisBadgeController(bisSource, executor, this, certificateStatusSupplier, badgeViewModel);
        certificateBadgeController = new CertificatesStatusManager(certificateStatusSource, executor, this, bisStatusSupplier, badgeViewModel);

        // Runs last because it reads both sources through the badge controllers, which must exist
        // by then.
        bindStatusSources();
    }

    private void updateFilter(boolean isLaunchPadVisible) {
        if (isLaunchPadVisible) {
            // While LaunchPadActivity is shown, queued actions must also pass this filter, and
            // those that fail are discarded when the queue runs.
            executor.addFilter(opaqueFilter);
        } else {
            executor.removeFilter(opaqueFilter);
        }
    }

    
    /**
     * The button shows whichever status has the higher enum ordinal, so the declaration order of
     * Severity sets the priority. On a tie, the certificate status wins.
     */
    private void bindStatusSources() {
        SecurityProvider bisController = bisBadgeController.getBisController();
        CertificateProvider certificateStatusSource2 = certificateBadgeController.getHost();

        // These raw readings ignore isEnabled, unlike the two suppliers built in the constructor.
        Severity bisStatus = bisController.getRiskLevel();
        Severity certificateStatus = certificateStatusSource2.getStatus();

        if (bisStatus.ordinal() > certificateStatus.ordinal()) {
            buttonModel.setStatus(bisStatus, SecurityStatusType.BIS_STATUS);
        } else {
            buttonModel.setStatus(certificateStatus, SecurityStatusType.CERTIFICATE_STATUS);
        }

        bisController.addListener(new SecurityProvider.RiskListener() {
            @Override
            public void onRiskLevelChanged(Severity newStatus) {
                // Uses strict greater-than, so a tie here also shows the certificate status:
                // ordinals 2 and 2 give CERTIFICATE_STATUS.
                if (newStatus.ordinal() > certificateStatusSource2.getStatus().ordinal()) {
                    buttonModel.setStatus(newStatus, SecurityStatusType.BIS_STATUS);
                } else {

                    buttonModel.setStatus(certificateStatusSource2.getStatus(), SecurityStatusType.CERTIFICATE_STATUS);
                }
            }
        });
        certificateStatusSource2.addListener(new CertificateProvider.StatusListener() {
            @Override
            public void onStatusChanged(Severity newStatus) {
                // In this listener, a tie shows the certificate status.
                if (newStatus.ordinal() >= bisController.getRiskLevel().ordinal()) {
                    buttonModel.setStatus(newStatus, SecurityStatusType.CERTIFICATE_STATUS);
                } else {
                    buttonModel.setStatus(bisController.getRiskLevel(), SecurityStatusType.BIS_STATUS);
                }

            }
        });
    }

    private void updateAlphaAction(boolean isLaunchPadActivity) {
        ChangeButtonAlphaAction.AlphaState mode = isLaunchPadActivity
                ? ChangeButtonAlphaAction.AlphaState.OPAQUE
                : ChangeButtonAlphaAction.AlphaState.DEFAULT;

        // Only waiting actions are searched, not the running one, so an alpha change that has
        // already started does not stop a new one being queued.
        ChangeButtonAlphaAction last = (ChangeButtonAlphaAction) executor.findLast(
                new Predicate<Action>() {
                    @Override
                    public boolean test(Action other) {
                        return other instanceof ChangeButtonAlphaAction;
                    }
                });

        // Example: with OPAQUE last in the queue, leaving LaunchPadActivity asks for DEFAULT and
        // queues it. Asking for OPAQUE again queues nothing.
        if (last == null || !last.getAlpha().equals(mode)) {
            executor.enqueue(new ChangeButtonAlphaAction(buttonModel, mode));
        }
    }

    private void setButtonView(LauncherButtonView buttonView) {
        // Re-attaching the same view does nothing; a null view closes the gate without starting
        // anything.
        if (this.buttonView == buttonView) {
            return;
        }
        this.buttonView = buttonView;
        if (buttonView != null) {
            buttonView.setModel(buttonModel);
            // Attaching a view opens the gate, so queued work that was waiting starts here.
            executor.executePending();
        }
    }

    @Override
    public boolean isReady() {
        return buttonView != null;
    }

    public void attach(Activity activity) {
        LauncherButtonView view = LauncherButtonView.findIn(activity);

        // A view that is found but hidden leaves the view, filter, alpha and badges unchanged. A
        // missing view still proceeds and closes the gate.
        if (view != null && view.getVisibility() != View.VISIBLE) {
            return;
        }
        // This may start queued work under the previous filter, since updateFilter runs only
        // afterwards. Any enqueue in updateAlphaAction then runs the queue again with the new
        // filter.
        setButtonView(view);

        boolean isLaunchPadVisible = activity instanceof LaunchPadActivity;

        updateFilter(isLaunchPadVisible);
        updateAlphaAction(isLaunchPadVisible);

        bisBadgeController.onActivityChanged(activity);
        certificateBadgeController.onActivityChanged(activity);
    }

    @Override
    public Action create(ChangeButtonAlphaAction.AlphaState mode) {
        return new ChangeButtonAlphaAction(buttonModel, mode);
    }
}
