/*
 * Reads a protection type name and an array of Google ids from the intent at construction and,
 * when the job runs, passes both to the shared factory reset protection handler. The returned
 * Bundle is always empty.
 */
package app.factoryreset;

import app.ServiceContainer;


import app.jobs.ResultJob;

import app.jobs.Job;
import app.jobs.JobPriority;

import android.content.Intent;
import android.os.Bundle;

public class SetFactoryResetProtectionJob extends ResultJob
{
    private final String resetProtectionType;
    private final String[] googleIds;

    public SetFactoryResetProtectionJob(Intent jobIntent, Job.CompletionHandler callback, JobPriority jobPriority)
    {
        super(jobIntent, callback, jobPriority);

        // Either extra is null when absent, and that null is handed to setResetProtection
        // unchanged.
        resetProtectionType = jobIntent.getStringExtra("factory.reset.protection.type.name");
        googleIds = jobIntent.getStringArrayExtra("factory.reset.protection.type.google.id");
    }

    @Override
    protected Bundle computeResult()
    {
        ServiceContainer serviceContainer = ServiceContainer.getInstance();
        serviceContainer.getFactoryResetProtectionHandler().setResetProtection(resetProtectionType, googleIds);

        return new Bundle();
    }

    @Override
    protected String getJobName()
    {
        return "SetPersonalFactoryResetProtectionJob";
    }
}
