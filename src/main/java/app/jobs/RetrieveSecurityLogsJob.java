/*
 * Reads platform security events and passes them to the security log forwarder for storage. The
 * job is allowed only in the two AFW management modes, compared case-insensitively.
 */
package app.jobs;

import android.app.admin.SecurityLog;
import android.content.Intent;

import app.ServiceContainer;

import java.util.List;

public class RetrieveSecurityLogsJob extends Job {
    private final Intent intent;

    public RetrieveSecurityLogsJob(Intent intent, CompletionHandler completionHandler, JobPriority priority) {
        super(completionHandler, priority);
        this.intent = intent;
    }

    @Override
    protected boolean isModeAllowed() {
        final String mgmtMode = ServiceContainer.getInstance().getDb().getManagementMode();
        return "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(mgmtMode) ||
                "AFW_FULL_CONTROL".equalsIgnoreCase(mgmtMode);
    }

    @Override
    protected void execute() {
        // The extra defaults to false when absent and is passed straight to readEvents.
        boolean isPreBootRetrieval = intent.getBooleanExtra("security.logs.fetch.preboot", false);
        final List<SecurityLog.SecurityEvent> securityEventList = ServiceContainer.getInstance().getPlatformManager().getSecurityLogReader().readEvents(isPreBootRetrieval);
        // The list is forwarded exactly as returned, with no filtering here.
        ServiceContainer.getInstance().getSecurityLogForwarder().storeSecurityEvents(securityEventList);
    }

    @Override
    protected String getJobName() {
        return "RetrieveSecurityLogsJob";
    }
}
