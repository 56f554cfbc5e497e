package melderex;

import app.ServiceContainer;

import security.SecurityEventType;

import com.garrobex.emalib.util.ManagementUtils;

import jobs.Job;
import app.jobs.JobPriority;
import jobs.JobType;
import app.jobs.PollJob;

/**
 * This is polling job that checks if poll is needed or not and alert message router if needed.
 */
public class BisPollJob extends PollJob
{

    public BisPollJob(Job.JobCallback jobCallback, JobPriority jobPriority)
    {
        super(JobType.BIS_EVENT_POLL, jobCallback, jobPriority);
    }

    @Override
    protected boolean isRequired()
    {
        String managementMode = ServiceContainer.getInstance().getDb().getManagementMode();
        boolean afwManaged = ManagementUtils.isAfwManaged(managementMode);
        boolean fullAfw = "AFW_FULL_CONTROL".equalsIgnoreCase(managementMode);
        boolean isDeviceOnly = ServiceContainer.getInstance().getPlatformManager().isRestricted();
        boolean required = super.isRequired();

        // Polling runs only when the base check passes and one of two cases holds. Either the
        // device is AFW-managed but not in full control, or it is in full control and not
        // restricted.
        return (required && afwManaged && !fullAfw) || (required && fullAfw && !isDeviceOnly);
    }

    @Override
    protected String getJobName()
    {
        return "BisPollJob";
    }

    @Override
    protected boolean handleRequired()
    {
        // When a poll is due, a generic device security event is reported to the message router.
        ServiceContainer.getInstance().getMessageRouter()
            .reportSecurityEvent(SecurityEventType.ACTION_DEVICE_OTHER_SECURITY_EVENT);

        return true;
    }

    @Override
    protected long getPollIntervalMillis()
    {
        // 1800000 ms is 30 minutes between polls.
        return 1800000L;
    }
}
