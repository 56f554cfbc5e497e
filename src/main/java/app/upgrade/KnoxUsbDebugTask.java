package app.upgrade;

import app.jobs.JobFactory;
import app.jobs.JobScheduler;

import com.garrobex.ema.service.persistence.Db;

/**
 * Upgrade task: on a Knox-managed client from an older version, the Knox licence is moved to KPE,
 * which also restores the Knox device restrictions (USB debugging among them). Each step returns
 * whether it did work.
 */
public class KnoxUsbDebugTask {
    private final Db db;
    private final JobScheduler jobScheduler;

    public KnoxUsbDebugTask(Db db, JobScheduler jobScheduler) {
        this.db = db;
        this.jobScheduler = jobScheduler;
    }

    /** Before the container is rebuilt: nothing to do. */
    public boolean isEnabled(int clientVersion) {
        return false;
    }

    /** After the container is rebuilt: Knox modes get the licence upgrade job. */
    public boolean executeDebugRestore(int clientVersion) {
        final String mode = db.getManagementMode();
        if (clientVersion >= 100 || mode == null || !mode.toUpperCase().startsWith("KNOX")) {
            return false;
        }
        jobScheduler.scheduleJob(JobFactory.createKnoxLicenseUpgradeJob());
        return true;
    }

    /** Final step: nothing to do. */
    public boolean executeFinal(int clientVersion) {
        return false;
    }
}
