/*
 * Turns password quality enforcement on or off through the platform policy manager, using the flag
 * read from the intent at construction, and always returns an empty bundle. A PolicyException is
 * logged rather than passed on, so the receiver gets the same empty result on failure as on
 * success.
 */
package jobs;

import util.PlatformCompat;

import app.ServiceContainer;
import app.jobs.ResultReceiverJob;
import app.jobs.Job;
import app.jobs.JobPriority;
import logging.ReportLogger;
import policy.PolicyException;

import android.content.Intent;
import android.os.Bundle;

public class EnforceDevicePasswordQualityJob extends ResultReceiverJob {

    /**
     * Read once at construction and false when the "compliance.enforcement.intent" key is absent.
     */
    boolean enforceQuality;

    public EnforceDevicePasswordQualityJob(final Intent intent,
                                               final Job.CompletionHandler completionHandler,
                                               final JobPriority priority) {
        super(PlatformCompat.getResultReceiver(intent.getExtras()),
                completionHandler,
                priority);
        // The intent must carry extras, since getExtras is dereferenced here without a null check.
        enforceQuality = intent.getExtras().getBoolean("compliance.enforcement.intent",false);
    }

    @Override
    protected Bundle buildResult() {
        try {
            ServiceContainer.getInstance().getPlatformManager().getPolicyManager()
                    .enforcePasswordQuality(enforceQuality);
        } catch (PolicyException e) {
            logger.log(ReportLogger.errorLevel, EnforceDevicePasswordQualityJob.class,
                    "Unable to enforce device password quality on personal side");
        }
        return new Bundle();
    }

    @Override
    protected String getJobName() {
        return "EnforceDevicePasswordQualityJob";
    }
}
