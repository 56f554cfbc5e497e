/*
 * Updates locale-dependent content after the device locale changes. It refreshes the consent
 * banner and support messages, then renames the three notification channels with strings from the
 * resource provider. It runs only on an activated device after checkPolicy passes.
 */
package app.jobs;

import android.app.NotificationManager;
import android.content.Context;

import com.brarovia.mobilefusion.client.R;
import com.garrobex.ema.service.platform.PlatformManager;

import app.ServiceContainer;
import app.device2.NotificationHelper;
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
        // The consent banner and support messages are refreshed before the channel names are
        // updated.
        ServiceContainer.getInstance().getConsentBannerManager().onLocaleChanged();
        ServiceContainer.getInstance().getSupportMessageSync().refreshSupportMessages();

        PlatformManager platformManager = ServiceContainer.getInstance().getPlatformManager();
        // The channel names are read through the resource provider when the job runs, after the
        // locale change. The three strings are passed in high, general and max priority order, and
        // that order must match the parameters of updateChannelNames.
        NotificationHelper.updateChannelNames(
                (NotificationManager) platformManager.getContext().getSystemService(Context.NOTIFICATION_SERVICE),
                platformManager.getResourceProvider().getString(R.string.notification_channel_name_high_priority),
                platformManager.getResourceProvider().getString(R.string.notification_channel_name_general),
                platformManager.getResourceProvider().getString(R.string.notification_channel_name_max_priority));
    }

    @Override
    protected String getJobName() {
        return "LocaleChangedJob";
    }
}
