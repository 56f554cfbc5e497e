package audit;

import android.database.Cursor;
import android.provider.Telephony;
import app.ServiceContainer;
import app.jobs.Job;
import app.jobs.Job.CompletionHandler;
import app.jobs.JobPriority;
import logging.ReportLogger;

/**
 * Reads the device SMS store, newest first, for the audit sync that scheduled it.
 */
public class RetrieveEventsSmsJob extends Job {

    public RetrieveEventsSmsJob(final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
    }

    @Override
    protected void execute() {
        try (Cursor cursor = ServiceContainer.getInstance().getContext().getContentResolver()
                .query(Telephony.Sms.CONTENT_URI, null, null, null, Telephony.Sms.DATE + " DESC")) {
            logger.log(ReportLogger.infoLevel, getClass(), "SMS events read: " + (cursor == null ? 0 : cursor.getCount()));
        }
    }

    @Override
    protected String getJobName() {
        return "RetrieveEventsSmsJob";
    }
}
