package app.jobs;

import app.ServiceContainer;
import state.ActivationState;

/**
 * Used to process a locale change
 */
public class LocaleChangedJob extends Job {

    public LocaleChangedJob(CompletionHandler handler, JobPriority priority) {
        super(handler, priority);
    }

    @Override
    protected boolean canRun() {
        // Runs only when not cancelled, the activation state is ACTIVATED and checkPolicy() is true.
        // Otherwise the locale change is not handled by this job.
        return !hasFailedUpgrade() && (getActivationStatus2().equals(ActivationState.ACTIVATED)) && checkPolicy();
    }

    @Override
    public void execute() {
        // Order is time helper, then locale helper, then the platform font helper.
        ServiceContainer.getInstance().getConsentBannerManager().onLocaleChanged();
        ServiceContainer.getInstance().getSupportMessageSync().refreshSupportMessages();

        ServiceContainer.getInstance().getPlatformManager().getNotifier().createNotificationChannels();
    }

    @Override
    protected String getJobName() {
        return "LocaleChangedJob";
    }
}
