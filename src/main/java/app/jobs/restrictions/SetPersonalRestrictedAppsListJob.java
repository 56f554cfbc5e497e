package app.jobs.restrictions;

import appmanager.ApplicationException;
import app.device2.ServiceException;
import util.PlatformCompat;
import app.jobs.ResultReceiverJob;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import app.ServiceContainer;
import app.jobs.JobPriority;
import compliance.AppRestrictionRule;
import org.json.JSONException;

/**
 * Personal side: stores the restricted app list the work side sent and restricts those apps.
 */
public class SetPersonalRestrictedAppsListJob extends ResultReceiverJob {
    private final String restrictedApps;

    public SetPersonalRestrictedAppsListJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(PlatformCompat.getResultReceiver(intent.getExtras()), handler, priority);
        restrictedApps = intent.getStringExtra("restrictedAppsList");
    }

    @Override
    protected Bundle buildResult() throws ServiceException {
        final Bundle result = new Bundle();
        final AppRestrictionRule rule = ServiceContainer.getInstance().getAppRestrictionRule();
        try {
            rule.saveRestrictedAppList(restrictedApps);
        } catch (JSONException e) {
            throw new ApplicationException(e.getMessage(), new String[0], e);
        }
        ServiceContainer.getInstance().getPlatformManager().getApplicationManager()
                .restrictPersonalApplications(rule.getRestrictedApps(), !TextUtils.isEmpty(restrictedApps));
        return result;
    }

    @Override
    protected String getJobName() {
        return "SetPersonalRestrictedAppsListJob";
    }
}
