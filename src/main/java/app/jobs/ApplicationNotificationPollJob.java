package app.jobs;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.MaConfigDataProfile;

import app.ServiceContainer;

/**
 * Polling job for application notifications
 */
public class ApplicationNotificationPollJob extends PollJob {

    private final Db db;

    public ApplicationNotificationPollJob(Db db, CompletionHandler onCompletionHandler, JobPriority priority) {
        super(JobType.APPLICATION_CHANGE_POLL, onCompletionHandler, priority);
        this.db = db;
    }

    /**
     * Polling continues only while the app manager reports pending install actions, separate from the interval.
     */
    @Override
    protected boolean shouldContinue() {
        return ServiceContainer.getInstance().getAppManager().handlePendingInstallActions();
    }

    @Override
    protected String getJobName() {
        return "ApplicationNotificationPollJob";
    }

    @Override
    protected long getPollIntervalMillis() {
        MaConfigDataProfile mcp = (MaConfigDataProfile) db.getProfile(DbEnum.MACONFIG_DATA);
        // A missing MACONFIG_DATA profile counts as SSAM disabled, giving the 8 hour interval.
        boolean ssamsPollEnabled = mcp != null && mcp.isSsamEnabled();
        // 15 minutes with SSAM enabled, 8 hours otherwise
        return ssamsPollEnabled ? 900000L : 28800000L;
    }
}
