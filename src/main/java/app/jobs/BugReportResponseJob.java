package app.jobs;

import appmanager.ApplicationException;
import android.content.Intent;
import android.net.Uri;
import app.ServiceContainer;
import com.garrobex.emalib.util.ShareResult;
import java.io.IOException;
import logging.ReportLogger;

/**
 * Takes a shared bug report into the log snapshot store; a declined or failed report is only logged.
 */
public class BugReportResponseJob extends Job {
    private final String shareResult;
    private final Uri reportUri;

    public BugReportResponseJob(final Intent intent, final CompletionHandler handler, final JobPriority priority) {
        super(handler, priority);
        shareResult = String.valueOf(intent.getSerializableExtra("BugReportResult"));
        reportUri = intent.getParcelableExtra("BugReportUri");
    }

    @Override
    protected void execute() throws ApplicationException {
        if (ShareResult.SHARED.name().equals(shareResult) && reportUri != null) {
            try {
                ServiceContainer.getInstance().getLogSnapshotManager().saveLogFromUri(reportUri, reportUri.getLastPathSegment());
            } catch (IOException e) {
                throw new ApplicationException(e.getMessage(), new String[0], e);
            }
        } else {
            logger.log(ReportLogger.infoLevel, getClass(), "Bug report not shared: " + shareResult);
        }
    }

    @Override
    protected String getJobName() {
        return "BugReportResponseJob";
    }
}
