/*
 * Sets the reboot banner text of the platform's consent banner handler from the intent's
 * "consentBannerMessage" extra. It then returns an empty bundle to the result receiver that the
 * constructor took from the intent's extras.
 */
package consent;

import util.PlatformCompat;

import app.ServiceContainer;
import app.jobs.ResultReceiverJob;
import app.config.UnknownErrorException;
import app.jobs.Job;
import app.jobs.JobPriority;

import android.content.Intent;
import android.os.Bundle;

public class SetConsentBannerJob extends ResultReceiverJob
{
    private final Intent intent;

    public SetConsentBannerJob(final Intent intent,
                               final Job.CompletionHandler completionHandler,
                               final JobPriority priority) {
        super(PlatformCompat.getResultReceiver(intent.getExtras()), completionHandler, priority);
        this.intent = intent;
    }

    @Override
    protected Bundle buildResult() throws UnknownErrorException {
        final Bundle extras = intent.getExtras();
        // Missing extras, empty extras or a missing key all give an empty string, so
        // setRebootBanner never gets null from this path.
        final String message = extras != null && !extras.isEmpty() ? extras.getString("consentBannerMessage", "") : "";

        ServiceContainer.getInstance().getPlatformManager().getConsentBannerHandler().setRebootBanner(message);

        return new Bundle();
    }

    @Override
    protected String getJobName() {
        return "SetConsentBannerJob";
    }
}
