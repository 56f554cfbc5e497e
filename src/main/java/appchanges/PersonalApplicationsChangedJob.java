package appchanges;

import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.Job.CompletionHandler;
import app.jobs.JobPriority;
import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import compliance.AppRestrictionRule;
import appmanager.ApplicationException;

/**
 * The personal side's apps changed: the restricted ones are restricted again.
 */
public class PersonalApplicationsChangedJob extends Job {
    private final ApplicationManager applicationManager;

    public PersonalApplicationsChangedJob(final ApplicationManager applicationManager, final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
        this.applicationManager = applicationManager;
    }

    @Override
    protected void execute() throws ApplicationException {
        final AppRestrictionRule rule = ServiceContainer.getInstance().getAppRestrictionRule();
        applicationManager.restrictPersonalApplications(rule.getRestrictedApps(), rule.isRestrictedOnPersonalSide());
    }

    @Override
    protected String getJobName() {
        return "PersonalApplicationsChangedJob";
    }
}
