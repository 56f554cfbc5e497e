/*
 * Job that reacts to a Knox container removal. When the container id in the nested intent bundle
 * equals the id stored in the direct-boot profile, it schedules an immediate UNMANAGE_JOB carrying
 * the removal reason and the nested extras. Any other id is ignored.
 */
package app.jobs;

import android.content.Intent;
import android.os.Bundle;

import com.garrobex.ema.service.core.utils.UnmanageReason;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import app.ServiceContainer;
import logging.ReportLogger;

public class KnoxContainerRemovalJob extends Job {
    private final Bundle extras;

    public KnoxContainerRemovalJob(Intent intent, CompletionHandler completionHandler,
                                   JobPriority priority) {
        super(completionHandler, priority);
        // The extras are captured at construction, and the nested bundle is read only when execute
        // runs.
        extras = intent.getExtras();
    }

    @Override
    protected void execute() {
        // Execute expects both the outer extras and the nested bundle to exist; if either is null
        // it throws before any lookup.
        final Bundle intentExtras = extras.getBundle("intent");
        Db db = ServiceContainer.getInstance().getDb();
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        int knoxContainerId = directBootProfile.getKnoxContainerId();
        // A missing containerid reads as 0 and is then compared with the stored id.
        int containerId = intentExtras.getInt("containerid");
        if (containerId == knoxContainerId) {
            JobRequest jobPayload = new JobRequest(JobType.UNMANAGE_JOB);
            jobPayload.putExtra("unmamage_reason", UnmanageReason.KNOX_CONTAINER_REMOVAL);
            // Each nested value is copied with getString, so a value stored under another type is
            // copied as null.
            for (String key : intentExtras.keySet()) {
                jobPayload.putExtra(key, intentExtras.getString(key));
            }
            logger.log(ReportLogger.infoLevel, KnoxContainerRemovalJob.class,
                    "Device unmanage reason: Knox Container Removed");
            // The unmanage runs as a separate job through the scheduler, not inside this one.
            ServiceContainer.getInstance().getJobScheduler().scheduleJob(jobPayload);
        }
    }

    @Override
    protected String getJobName() {
        return "KnoxContainerRemovalJob";
    }
}
