/*
 * Produces the device's application catalog as a job result by handing the work entirely to the
 * app manager's buildDeviceBundle.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;

public class ApplicationCatalogJob extends ResultJob {

    public ApplicationCatalogJob(Intent intent, CompletionHandler completionHandler, JobPriority eventBased) {
        super(intent, completionHandler, eventBased);
    }

    @Override
    protected Bundle computeResult() {
        return ServiceContainer.getInstance().getAppManager().buildDeviceBundle();
    }

    @Override
    protected String getJobName() {
        return "ApplicationCatalogJob";
    }
}
