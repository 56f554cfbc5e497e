/*
 * Hides or unhides personal applications, either one named package or by new and old lists,
 * depending on the "package_name" extra. The direction comes from "application.hidden", and
 * "hide.system.apps" is forwarded to every call. The returned Bundle is always empty.
 */
package app.jobs;




import android.content.Intent;
import android.os.Bundle;

import com.garrobex.ema.service.platform.common.applications.ApplicationManager;

import java.util.List;

public class SetPersonalApplicationsHiddenJob extends ResultJob
{

    private final String packageName;
    private final List<String> newDisabledApps, oldDisabledApps;
    private final boolean hidden, hideSystemApps;
    private final ApplicationManager applicationManager;

    public SetPersonalApplicationsHiddenJob(ApplicationManager applicationManager, Intent intent,
        Job.CompletionHandler jobCallback, JobPriority jobPriority)
    {
        super(intent, jobCallback, jobPriority);
        // Intent.getExtras returns null when there are no extras. Both booleans default to false,
        // so a missing "application.hidden" means unhide.
        Bundle extras = intent.getExtras();
        packageName = extras.getString("package_name", null);
        newDisabledApps = extras.getStringArrayList("new.disabled.app.list");
        oldDisabledApps = extras.getStringArrayList("old.disabled.app.list");
        hidden = extras.getBoolean("application.hidden", false);
        hideSystemApps = extras.getBoolean("hide.system.apps", false);
        this.applicationManager = applicationManager;
    }

    @Override
    protected String getJobName()
    {
        return "SetPersonalApplicationsHiddenJob";
    }

    @Override
    protected Bundle computeResult()
    {
       if (packageName == null)
       {
           if (hidden)
           {
               applicationManager.hideApps(newDisabledApps, oldDisabledApps, hideSystemApps);
           }
           else
           {
               // Unhiding passes only the new list; the old list is used only when hiding.
               applicationManager.unhideApps(newDisabledApps, hideSystemApps);
           }
       }
       else
       {
           applicationManager.setAppHidden(packageName, hidden, hideSystemApps);
       }

        // No outgoing data from the job
        return new Bundle();
    }
}
