/*
 * Disables personal applications, either one package or a pair of new and old disabled lists,
 * depending on whether the "package_name" extra is present. All extras are read in the
 * constructor. computeResult catches ApplicationException and logs it instead of failing the job,
 * and returns an empty Bundle either way.
 */
package app.jobs;




import android.content.Intent;
import android.os.Bundle;

import com.garrobex.ema.service.platform.common.applications.ApplicationManager;

import java.util.List;

import appmanager.ApplicationException;

import logging.ReportLogger;

/**
 * Disables a list of personal applications
 */
public class DisablePersonalApplicationsJob extends ResultJob
{
    /**
     * Extra key for list of old disabled apps (argument of the job)
     */
    public static String oldDisabledAppsKey = "old.disabled.app.list";
    /**
     * Extra key for list of new disabled apps (argument of the job)
     */
    public static String newDisabledAppsKey = "new.disabled.app.list";

    private final String packageName;
    private final List<String> newDisabledApps;
    private final List<String> oldDisabledApps;
    private final ApplicationManager applicationManager;

    private final ReportLogger logger;

    public DisablePersonalApplicationsJob(ApplicationManager applicationManager, Intent intent,
        Job.CompletionHandler jobCallback, JobPriority jobPriority)
    {
        super(intent, jobCallback, jobPriority);

        this.logger = ReportLogger.getInstance();
        // Intent.getExtras returns null when the intent carries no extras, so this constructor
        // needs an intent with at least one extra.
        Bundle extras = intent.getExtras();
        this.packageName = extras.getString("package_name", null);
        this.newDisabledApps = extras.getStringArrayList(newDisabledAppsKey);
        this.oldDisabledApps = extras.getStringArrayList(oldDisabledAppsKey);

        this.applicationManager = applicationManager;
    }

    @Override
    protected String getJobName()
    {
        return "DisablePersonalApplicationsJob";
    }

    @Override
    protected Bundle computeResult()
    {
        try
        {
            // In list mode both lists are passed as read, so either is null if its extra was
            // missing, and the third argument is always null.
            if (packageName == null)
            {
                applicationManager.applyAppLists(newDisabledApps, oldDisabledApps, null);
            }
            else
            {
                applicationManager.disableApp(packageName);
            }
        }
        catch (ApplicationException e)
        {
            logger.logException(e);
        }

        return new Bundle();
    }

}
