/*
 * Background job that reads an application id from its starting intent and returns the bundle
 * produced by the app manager's mark-seen call as the job's result.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;

public class ApplicationSeenStatusUpdateJob extends ResultJob {
    private final String appId;

    public ApplicationSeenStatusUpdateJob(Intent intent, CompletionHandler completionHandler,
                                          JobPriority priority) {
        super(intent, completionHandler, priority);
        // A missing extra leaves appId null, and it is passed to markApplicationSeen unchecked.
        appId = intent.getStringExtra("application");
    }

    @Override
    protected Bundle computeResult() {
        return ServiceContainer.getInstance().getAppManager().markApplicationSeen(appId);
    }

    @Override
    protected String getJobName() {
        return "ApplicationSeenStatusUpdateJob";
    }
}
