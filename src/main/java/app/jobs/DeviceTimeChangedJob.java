package app.jobs;

import app.ServiceContainer;

import z1.ReportLogger;

/**
 * Resets the session when the device time has changed.
 */
public class DeviceTimeChangedJob extends Job {

    public DeviceTimeChangedJob(CompletionHandler completionHandler, JobPriority priority) {
        super(completionHandler, priority);
        ReportLogger.getInstance();
    }

    @Override
    protected void execute() {
        // Any device time change resets the session, whatever its direction or size.
        ServiceContainer.getInstance().getSessionStore().resetSession();
    }

    @Override
    protected String getJobName() {
        return "DeviceTimeChangedJob";
    }
}
