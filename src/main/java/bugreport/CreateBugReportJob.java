package bugreport;

import android.content.Intent;

import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.JobPriority;

import logging.ReportLogger;

/**
 * Asks the platform for a bug report, for the log id the server named in its bug report command.
 * The platform shares the report later, which starts the bug report response job.
 */
public class CreateBugReportJob extends Job {

    private final String logId;

    public CreateBugReportJob(Intent intent, CompletionHandler completionHandler, JobPriority priority) {
        super(completionHandler, priority);
        logId = intent.getStringExtra("LogIdBundle");
    }

    @Override
    protected void execute() {
        logger.log(ReportLogger.infoLevel, CreateBugReportJob.class, "Requesting bug report for log " + logId);
        new BugReporter(ServiceContainer.getInstance().getContext()).requestBugReport();
    }

    @Override
    protected String getJobName() {
        return "CreateBugReportJob";
    }
}
