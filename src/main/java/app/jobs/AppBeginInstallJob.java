/*
 * Asks the app manager to install a hosted app named by the intent's AppPackageName extra and
 * returns no result bundle. Equality and hashing both use the package name, so two jobs for the
 * same package are interchangeable.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import app.ServiceContainer;

import appmanager.ApplicationException;

public class AppBeginInstallJob extends ResultJob {
    private final String appPackageName;

    public AppBeginInstallJob(Intent intent, CompletionHandler completionHandler, JobPriority priority) {
        super(intent, completionHandler, priority);

        this.appPackageName = intent.getStringExtra("AppPackageName");
    }

    @Override
    protected Bundle computeResult() throws ApplicationException {
        // An ApplicationException from the request propagates out of computeResult.
        ServiceContainer.getInstance().getAppManager().requestHostedAppInstall(appPackageName);

        return null;
    }

    @Override
    public boolean equals(Object o) {
        boolean value = false;
        // An exact class match is required, so a subclass instance never compares equal.
        if (AppBeginInstallJob.class == o.getClass()) {
            AppBeginInstallJob job = (AppBeginInstallJob) o;
            // compareTo returning 0 means identical strings, which keeps equals consistent with
            // hashCode.
            value = (this.appPackageName.compareTo(job.appPackageName) == 0);
        }

        return value;
    }

    @Override
    public int hashCode() {
        return appPackageName.hashCode();
    }

    @Override
    protected String getJobName() {
        return "AppBeginInstallJob";
    }
}
