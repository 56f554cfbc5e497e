/*
 * Asks the ApplicationManager for payloads in COLLECT_MANAGED_ONLY mode with Boolean.TRUE and a
 * null third argument. It returns them as a parcelable list under personalApplicationsKey. The
 * intent is only handed to the base class.
 */
package app.jobs;




import android.content.Intent;
import android.os.Bundle;

import com.garrobex.ema.service.platform.common.applications.ApplicationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects a list of personal applications
 */
public class RequestPersonalApplicationsJob extends ResultJob
{
    /**
     * Extra key for personal application list collected (output of the job)
     */
    public static String personalApplicationsKey = "application.personal.list";

    private final ApplicationManager applicationManager;


    public RequestPersonalApplicationsJob(ApplicationManager applicationManager,
        Intent intent, Job.CompletionHandler jobCallback, JobPriority jobPriority)
    {
        super(intent, jobCallback, jobPriority);
        this.applicationManager = applicationManager;
    }

    @Override
    protected String getJobName()
    {
        return "RequestPersonalApplicationsJob";
    }

    @Override
    protected Bundle computeResult()
    {
        // The list is raw-typed, so its element type is not checked here. It is copied into an
        // ArrayList because putParcelableArrayList takes that type.
        List personalApplications = applicationManager.collectPayloads(
            ApplicationManager.CollectMode.COLLECT_MANAGED_ONLY,
            Boolean.TRUE, null);

        Bundle result = new Bundle();
        result.putParcelableArrayList(personalApplicationsKey,
            new ArrayList<>(personalApplications));
        return result;
    }

}
