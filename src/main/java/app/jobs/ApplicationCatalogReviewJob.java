/*
 * Returns the app manager's policy bundle as the job result. ResultJob sends that bundle to the
 * caller's receiver with code 0, or reports any failure as an error result.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;

public class ApplicationCatalogReviewJob extends ResultJob {

    public ApplicationCatalogReviewJob(Intent intent, CompletionHandler onCompletionHandler, JobPriority priority) {
        super(intent, onCompletionHandler, priority);
    }

    @Override
    protected Bundle computeResult() {
        return ServiceContainer.getInstance().getAppManager().getPolicyBundle();
    }

    @Override
    protected String getJobName() {
        return "ApplicationCatalogReviewJob";
    }
}
