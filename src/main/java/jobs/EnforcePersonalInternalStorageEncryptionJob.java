/*
 * Asks the platform policy manager to enforce internal storage encryption and returns an empty
 * bundle to the result receiver taken from the intent's extras. A PolicyException is caught and
 * logged, so the result is the same empty bundle whether enforcement worked or not. Other runtime
 * exceptions are not caught here.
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

public class EnforcePersonalInternalStorageEncryptionJob extends ResultReceiverJob {

    public EnforcePersonalInternalStorageEncryptionJob(final Intent intent,
                                                       final Job.CompletionHandler completionHandler,
                                                       final JobPriority priority) {
        super(PlatformCompat.getResultReceiver(intent.getExtras()), completionHandler, priority);
    }

    @Override
    protected Bundle buildResult() {
        try {
            ServiceContainer.getInstance().getPlatformManager().getPolicyManager().enforceInternalStorageEncryption();
        } catch (PolicyException e) {
            logger.log(ReportLogger.errorLevel, EnforcePersonalInternalStorageEncryptionJob.class,
                    "Unable to enforce internal storage encryption on personal side");
        }

        return new Bundle();
    }

    @Override
    protected String getJobName() {
        return "EnforcePersonalInternalStorageEncryptionJob";
    }
}
