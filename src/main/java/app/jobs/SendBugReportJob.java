package app.jobs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.ServiceContainer;

import app.exceptions.DeviceException;

import com.garrobex.ema.uiservicecontract.BugReportStateData;

import java.io.File;

import diagnostics.LogCollector;

/** Job that gathers logs for a bug report */
public class SendBugReportJob extends ResultJob {

    public SendBugReportJob(Intent intent, CompletionHandler handler, JobPriority jobPriority) {
        super(intent, handler, jobPriority);
    }

    /**
     * A DeviceException from the collector or helpers propagates without a partial bundle.
     */
    @Override
    protected Bundle computeResult() throws DeviceException {

        // Encryption enabled with a non-empty key gives compressed logs and
        // BugReportStateData(false). TextUtils.isEmpty counts null as empty, so no encryption or a
        // null or empty key gives the log directory Uri with true.
        ServiceContainer sc = ServiceContainer.getInstance();
        Bundle bundle = new Bundle();

        // Get the log collector instance
        LogCollector logCollector = sc.getPlatformManager().getLogCollector();
        // Check for encryption
        boolean isEncrypted = sc.getSecurityHelper().isEncryptionEnabled();
        // Get location of logs directory
        File logDir = logCollector.getLogDirectory();

        // Check for pre-configured encryption key
        String key = isEncrypted ? logCollector.getEncryptionKey() : "";

        // If we have the key
        if ( !TextUtils.isEmpty(key)) {
            // Export logs with the key
            logCollector.compressLogs(logDir, key);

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
