package consent;

import util.BundleUtils;

import app.ServiceContainer;
import base.ReceiverJob;
import app.config.UnknownErrorException;
import jobs.Job;
import app.jobs.JobPriority;

import android.content.Intent;
import android.os.Bundle;

/**
 * Job that replaces the consent banner text with the message carried in the starting intent.
 */
public class SetConsentBannerJob extends ReceiverJob
{
    private final Intent intent;

    public SetConsentBannerJob(final Intent intent,
                               final Job.CompletionHandler completionHandler,
                               final JobPriority priority) {
        super(BundleUtils.getResultReceiver(intent.getExtras()), completionHandler, priority);
        this.intent = intent;
    }

    @Override
    protected Bundle runJob() throws UnknownErrorException {
        final Bundle extras = intent.getExtras();
        // An empty extras bundle and a missing key both set an empty message, so the banner text
        // is always replaced.
        final String message = !extras.isEmpty() ? extras.getString("consentBannerMessage", "") : "";

        ServiceContainer.getInstance().getDeviceServices().getConsentBanner().setMessage(message);

        return new Bundle();
    }

    @Override
    protected String getJobName() {
        return "SetConsentBannerJob";
    }
}
