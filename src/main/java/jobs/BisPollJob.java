package jobs;

import app.ServiceContainer;

import security.SecurityEvent;

import com.garrobex.emalib.util.ManagementModes;

import app.jobs.Job;
import app.jobs.JobPriority;
import app.jobs.JobType;
import app.jobs.PollJob;

/**
 * This is polling job that checks if poll is needed or not and alert message router if needed.
 */
public class BisPollJob extends PollJob
{

    public BisPollJob(Job.CompletionHandler jobCallback, JobPriority jobPriority)
    {
        super(JobType.BIS_EVENT_POLL, jobCallback, jobPriority);
    }

    protected boolean isRequired()
    {
        String managementMode = ServiceContainer.getInstance().getDb().getDirectBootManagementType();
        boolean afwManaged = ManagementModes.isAfwManaged(managementMode);
        boolean fullAfw = "AFW_FULL_CONTROL".equalsIgnoreCase(managementMode);
        boolean isDeviceOnly = ServiceContainer.getInstance().getPlatformManager().isDeviceOwner();
        boolean required = canRun();

        // Polling runs only when the base check passes and one of two cases holds. Either the
        // device is AFW-managed but not in full control, or it is in full control and the client
        // is not the device owner.
        return (required && afwManaged && !fullAfw) || (required && fullAfw && !isDeviceOnly);
    }

    @Override
    protected String getJobName()
    {
        return "BisPollJob";
    }

    @Override
    protected boolean shouldContinue()
    {
        // Polling stops once it is no longer required.
        if (!isRequired())
            return false;
        // When a poll is due, a generic device security event is reported to the message router.
        ServiceContainer.getInstance().getPlatformBridge()
            .reportSecurityEvent(SecurityEvent.ACTION_DEVICE_OTHER_SECURITY_EVENT);

        return true;
    }

    @Override
    protected long getPollIntervalMillis()
    {
        // 1800000 ms is 30 minutes between polls.
        return 1800000L;
    }
}
