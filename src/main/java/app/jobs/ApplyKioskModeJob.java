/*
 * Job that reapplies the stored kiosk profile only when the database records the direct-boot
 * management type AFW_WORK_SPACE_ONLY; for any other type it does nothing.
 */
package app.jobs;

import com.garrobex.ema.service.persistence.Db;

import app.ServiceContainer;

public class ApplyKioskModeJob extends Job {
    public ApplyKioskModeJob(CompletionHandler completionHandler,
                             JobPriority priority) {
        super(completionHandler, priority);
    }

    @Override
    protected void execute() {
        Db db = ServiceContainer.getInstance().getDb();
        String workspaceMode = db.getDirectBootManagementType();
        // Calling equals on the literal means a null management type skips the reapply instead of
        // throwing.
        if ("AFW_WORK_SPACE_ONLY".equals(workspaceMode)) {
            ServiceContainer.getInstance().getKioskModeManager().reapplyStoredProfile();
        }
    }

    @Override
    protected String getJobName() {
        return "ApplyKioskModeJob";
    }
}
