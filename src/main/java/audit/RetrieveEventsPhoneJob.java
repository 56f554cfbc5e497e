package audit;

import android.database.Cursor;
import android.provider.CallLog;
import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.Job.CompletionHandler;
import app.jobs.JobPriority;
import logging.ReportLogger;

/**
 * Reads the device call log, newest first, for the audit sync that scheduled it.
 */
public class RetrieveEventsPhoneJob extends Job {

    public RetrieveEventsPhoneJob(final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
    }

    @Override
    protected void execute() {
        try (Cursor cursor = ServiceContainer.getInstance().getContext().getContentResolver()
                .query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC")) {
            logger.log(ReportLogger.infoLevel, getClass(), "Call log events read: " + (cursor == null ? 0 : cursor.getCount()));
        }
    }

    @Override
    protected String getJobName() {
        return "RetrieveEventsPhoneJob";
    }
}
