/*
 * Polls the platform security log every 30 minutes and passes the events to the security log
 * forwarder for storage. Collection happens only on AFW_FULL_CONTROL activations on Android 11
 * (API R) or later. Polling continues while security logging stays enabled.
 */
package app.jobs;

import android.app.admin.SecurityLog;
import android.os.Build;

import app.ServiceContainer;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This class collects security logs from the android framework
 */

public class RetrieveSecurityLogsPollJob extends PollJob {

    /**
     * Thirty minutes is 1,800,000 ms, returned by getPollIntervalMillis.
     */
    private static final long SECURITY_LOGS_INTERVAL = TimeUnit.MINUTES.toMillis(30);

    public RetrieveSecurityLogsPollJob(CompletionHandler handler, JobPriority type) {
        super(JobType.RETRIEVE_SECURITY_LOGS_POLL, handler, type);
    }

    @Override
    protected boolean shouldContinue() {
        // Security logs are only collected for full control AFW activations
        if ("AFW_FULL_CONTROL".equalsIgnoreCase(ServiceContainer.getInstance().getDb().getActivationType())
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

            // The events read here are handed to the forwarder in the same order, with no
            // filtering in this job.
            final List<SecurityLog.SecurityEvent> events =
                    ServiceContainer.getInstance().getPlatformManager().getSecurityLogReader().readEvents(false);

            ServiceContainer.getInstance().getSecurityLogForwarder().storeSecurityEvents(events);

            // Polling goes on while security logging stays enabled.
            return ServiceContainer.getInstance().getPlatformManager().getSecurityLogReader().isLoggingEnabled();
        }
        // Any other activation type, or an older Android release, ends polling without reading the
        // log.
        return false;
    }

    @Override
    protected String getJobName() {
        return "RetrieveSecurityLogsPollJob";
    }

    @Override
    protected long getPollIntervalMillis() {
        return SECURITY_LOGS_INTERVAL;
    }
}
