package app.upgrade;

import app.jobs.JobFactory;
import app.jobs.JobScheduler;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;

/**
 * Upgrade task: a client upgraded from an older version applies its stored IT policy again, so
 * that policy rules added since are enforced. Each step returns whether it did work.
 */
public class MisaBexReapplyTask {
    private final Db db;
    private final JobScheduler jobScheduler;

    public MisaBexReapplyTask(Db db, JobScheduler jobScheduler) {
        this.db = db;
        this.jobScheduler = jobScheduler;
    }

    /** Before the container is rebuilt: nothing to do. */
    public boolean execute(int clientVersion) {
        return false;
    }

    /** After the container is rebuilt: schedules the reapply when an IT policy is stored. */
    public boolean isEnabled(int clientVersion) {
        if (clientVersion >= 100 || db.getProfile(DbEnum.IT_POLICY) == null) {
            return false;
        }
        jobScheduler.scheduleJob(JobFactory.createReapplyMisaBexJob());
        return true;
    }

    /** Final step: nothing to do. */
    public boolean executeFinal(int clientVersion) {
        return false;
    }
}
