package app.jobs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.ServiceContainer;

import app.device2.SendBugReportException;

import com.garrobex.ema.uiservicecontract.BugReportStateData;

import java.io.File;

import bugreport.BugReporter;

/** Job that gathers logs for a bug report */
public class SendBugReportJob extends ResultJob {

    public SendBugReportJob(Intent intent, CompletionHandler handler, JobPriority jobPriority) {
        super(intent, handler, jobPriority);
    }

    /**
     * A SendBugReportException from the reporter propagates without a partial bundle.
     */
    @Override
    protected Bundle computeResult() throws SendBugReportException {

        // An activated GD SDK with a non-empty recipient address sends the logs through the GD
        // service and gives BugReportStateData(false). TextUtils.isEmpty counts null as empty, so
        // no GD or a null or empty address gives the log archive Uri with true.
        ServiceContainer sc = ServiceContainer.getInstance();
        Bundle bundle = new Bundle();

        // Get the log collector instance
        BugReporter logCollector = new BugReporter(sc.getContext());
        // Check for the GD secure container
        boolean isEncrypted = sc.getGoodDynamicsActivation().isGoodSdkActivated();
        // Get location of logs directory
        File logDir = logCollector.getLogDirectory();

        // Check for a GD send-email service recipient
        String key = isEncrypted ? logCollector.getRecipientAddress() : "";

        // If we have the key
        if ( !TextUtils.isEmpty(key)) {
            // Send logs to the recipient through the GD service
            logCollector.sendBugReport(logDir, key);

            // Add the report data to the result bundle
            BugReportStateData data = new BugReportStateData(false);
            // Both branches store the state under "ReportBundle", the key readers of the result
            // look up.
            bundle.putParcelable("ReportBundle", data);
        } else {
            // We need the logDir as a Uri.
            Uri encryptionKey = logCollector.getLogUri(logDir);

            // Add the report data to the result bundle
            BugReportStateData data = new BugReportStateData(true, encryptionKey);
            bundle.putParcelable("ReportBundle", data);
        }

        // The bundle always holds exactly one entry.
        return bundle;
    }

    @Override
    protected String getJobName() {
        return "SendBugReportJob";
    }

}
