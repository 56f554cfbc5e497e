/*
 * Shows the password compliance notice through the notification helper, using the "message" string
 * extra read at construction. It returns an empty bundle to the result receiver taken from the
 * intent's extras.
 */
package jobs;

import util.PlatformCompat;

import app.ServiceContainer;
import app.jobs.ResultReceiverJob;
import app.jobs.Job;
import app.jobs.JobPriority;

import android.content.Intent;
import android.os.Bundle;

public class ShowDevicePasswordComplianceNotificationJob extends ResultReceiverJob {
    private final String message;

    public ShowDevicePasswordComplianceNotificationJob(final Intent intent,
                           final Job.CompletionHandler completionHandler,
                           final JobPriority priority) {
        super(PlatformCompat.getResultReceiver(intent.getExtras()),
                completionHandler,
                priority);
        // getStringExtra gives null when the key is absent, and that null reaches
        // showPasswordComplianceNotice unchanged.
        message = intent.getStringExtra("message");
    }

    @Override
    protected Bundle buildResult() {
        ServiceContainer.getInstance().getNotificationHelper().showPasswordComplianceNotice(message);
        return new Bundle();
    }

    @Override
    protected String getJobName() {
        return "ShowDevicePasswordComplianceNotificationJob";
    }
}
