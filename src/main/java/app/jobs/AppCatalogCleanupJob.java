/*
 * Clears one application's stored state through the app manager, identified by the intent's
 * APPLICATION_ID extra.
 */
package app.jobs;

import android.content.Intent;

import app.ServiceContainer;

public class AppCatalogCleanupJob extends Job {
    private final String applicationId;

    public AppCatalogCleanupJob(Intent intent, CompletionHandler completionHandler, JobPriority priority) {
        super(completionHandler, priority);

        // Read once at construction and passed unchanged to clearAppState.
        this.applicationId = intent.getStringExtra("APPLICATION_ID");
    }

    @Override
    protected void execute() {
        // No validation happens here. Whatever the extra held is passed on, including null when
        // the extra is absent.
        ServiceContainer.getInstance().getAppManager().clearAppState(applicationId);
    }

    @Override
    protected String getJobName() {
        return "AppCatalogCleanupJob";
    }
}
