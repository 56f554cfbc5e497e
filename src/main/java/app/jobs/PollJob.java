package app.jobs;

import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;

import app.ServiceContainer;

import command.CommandException;

import org.apache.commons.lang.builder.HashCodeBuilder;

import polling.PollException;

import z.EmaException;

import logging.ReportLogger;

/**
 * Base for self-rescheduling jobs. Each run cancels the pending timer for its type, then schedules
 * the next run unless polling has ended.
 */
public abstract class PollJob extends Job {

    private final JobType jobType;

    public PollJob(JobType jobType, Job.CompletionHandler handler, JobPriority jobPriority) {
        super(handler, jobPriority);
        this.jobType = jobType;
    }

    /**
     * Retrieves the device token from storage.
     *
     * @return device token
     */
    protected String getDeviceToken() {
        DirectBootProfile directBootProfile = ServiceContainer.getInstance().getDb().getProfile(DbEnum.DIRECT_BOOT_DATA);
        String token = directBootProfile == null ? null : directBootProfile.getToken();

        if (token == null) {
            logger.log(ReportLogger.warningLevel, getClass(),"There is no device token in storage");
        }

        return token;
    }

    /**
     * This method is invoked all times the timer calls execute. It is used to identify conditions that once no longer
     * valid should terminate a polling loop. If, for example there is a polling job that polls for something and once
     * it finds it would ask the user to do something and then stop polling because there is no need to ask more
     * frequently.
     *
     * @return <code>true</code> to continue execution or <code>false</code> to stop. Once <code>false</code> is returned
     * the polling terminates.
     */
    protected abstract boolean shouldContinue() throws CommandException, PollException, EmaException;

    protected void logVerbose(final String string) {
        logger.log(ReportLogger.verboseLevel, getClass(), formatLogMessage(string));
    }

    protected void logWarning(final String string) {
        logger.log(ReportLogger.warningLevel, getClass(), formatLogMessage(string));
    }

    /**
     * Check if the poll jobs are the same type by checking their names
     *
     * @param obj object to check equality with
     * @return if the poll jobs are the same type
     */
    @Override
    public boolean equals(Object obj) {
        // Equality uses getJobName only, so any two instances reporting the same name count as
        // duplicates in JobExecutor. hashCode hashes the same name to stay consistent.
        if (obj instanceof PollJob) {
            PollJob o = (PollJob) obj;
            return this.getJobName().equals(o.getJobName());
        }

        return false;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(getJobName())
                .toHashCode();
    }

    @Override
    protected void execute() {
        logVerbose("timer fired - invoking delegate execute");
        // Cancelling first means every early return below leaves no timer for this type. Only the
        // final schedule call starts the next run.
        jobScheduler.cancelPoll(this.jobType);

        // Stop polling if there is no longer an active device that we're servicing.
        if (getDeviceToken() == null) {
            logVerbose("active device has been removed - polling terminated");
            return;
        }

        try {
            // Ask the delegate if we should stop polling
            if (!shouldContinue()) {
                logVerbose("recognized delegate polling stop condition - polling terminated");
                return;
            }
        } catch (Exception e) {
            // An exception from shouldContinue is only logged. Polling then continues and is
            // rescheduled.
            logger.logException(e);
        }

        // Reschedule after the job's poll interval
        final long pollIntervalMillis = getPollIntervalMillis();
        // The interval is in milliseconds.
        jobScheduler.schedulePollIn(jobType, pollIntervalMillis);
    }

    protected abstract long getPollIntervalMillis();

    public String getJobId() {
        return this.jobType.toString();
    }

    protected String formatLogMessage(String message) {
        final String logPrefix = "[" + getJobId() + "]: ";
        return logPrefix + message;
    }

    protected long resolvePollInterval(DirectBootProfile directBootProfile) {
        // Integer.MAX_VALUE serves as the "not set" value for both lookups. The result is in
        // seconds, per the getter names: 900 gives 15 minutes.
        long pollInterval = directBootProfile.getCommandPollIntervalFastSeconds(Integer.MAX_VALUE);

        // if no value was defined for the default poll interval then try using the
        // value defined for info polling.
        if (pollInterval == Integer.MAX_VALUE) {
            pollInterval = directBootProfile.getDeviceInfoPollRate(Integer.MAX_VALUE);

            // one final check - it appears info poll can be missing as well.
            if (pollInterval == Integer.MAX_VALUE) {
                pollInterval = 900L;
            }
        }

        return pollInterval;
    }
}
