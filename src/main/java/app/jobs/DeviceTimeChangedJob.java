package app.jobs;

import app.ServiceContainer;

import logging.ReportLogger;

/**
 * Handles a change of the device time for the audit log retrieval.
 */
public class DeviceTimeChangedJob extends Job {

    public DeviceTimeChangedJob(CompletionHandler completionHandler, JobPriority priority) {
        super(completionHandler, priority);
        ReportLogger.getInstance();
    }

    @Override
    protected void execute() {
        // Any device time change is handed to the audit log manager, whatever its direction or
        // size; it pulls the retrieve start time back when the clock moved behind it.
        ServiceContainer.getInstance().getAuditLogManager().onUserTimeChanged();
    }

    @Override
    protected String getJobName() {
        return "DeviceTimeChangedJob";
    }
}
