/*
 * A poll job that runs pending management commands while policy allows and the device is
 * activated, and works out its own next poll interval from the direct boot profile. shouldContinue
 * runs commands only when connected and reports false only when command processing fails.
 * getPollIntervalMillis picks between the fast, slow and resolved default intervals, all stored in
 * seconds.
 */
package app.jobs;

import app.command.CommandExecutor;

import android.text.TextUtils;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;

import app.device.DeviceInfo;
import state.ActivationState;

public class CommandPollJob extends PollJob {

    private final Db db;
    private final DeviceInfo connection;
    private final CommandExecutor commandExecutor;

    public CommandPollJob(Db db, DeviceInfo connection, CommandExecutor commandExecutor,
        CompletionHandler completionHandler, JobPriority eventBased) {
        super(JobType.COMMAND_POLL, completionHandler, eventBased);
        this.db = db;
        this.connection = connection;
        this.commandExecutor = commandExecutor;
    }

    @Override
    protected boolean canRun() {
        return checkPolicy() && getActivationStatus2().equals(ActivationState.ACTIVATED);
    }

    @Override
    protected boolean shouldContinue() {
        boolean commandPollSucceeded = true;
        // While disconnected, no commands run and the poll still counts as succeeded.
        if (connection.isConnected()) {
            if (!commandExecutor.runCommands()) {
                logWarning("Failed to process command " + getJobName());
                commandPollSucceeded = false;
            }
        }
        return commandPollSucceeded;
    }

    @Override
    protected String getJobName() {
        return "CommandPollJob";
    }

    @Override
    protected long getPollIntervalMillis() {
        // The direct boot profile, and in fast mode the enrol profile, are dereferenced without
        // null checks, so both must exist when the interval is computed.
        final DirectBootProfile directBootData = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);

        int pollInterval;

        if (useFastPolling()) {
            EnrolProfile enrolData = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);
            // Without an FCM registration id, the shorter of the fast interval and the cycle
            // period is used. For example, fast 30 s and cycle 600 s give 30 s. With an id, the
            // slow interval is used instead.
            if (TextUtils.isEmpty(enrolData.getFCMRegistrationId())) {
                pollInterval =
                    (int) Math.min((long) directBootData
                            .getCommandPollIntervalFastSeconds(Integer.MAX_VALUE),
                        (long) directBootData.getCommandPollCyclePeriodSeconds());
            } else {
                pollInterval = directBootData.getCommandPollIntervalSlowSeconds();
            }
        } else {
            pollInterval = (int) resolvePollInterval(directBootData);
        }
        // The multiplication uses a long, so large second values cannot overflow. For example, 30
        // s becomes 30000 ms.
        return pollInterval * 1000L;
    }

    /**
     * Fast polling applies once the server has set a fast interval; Integer.MAX_VALUE means unset.
     */
    private boolean useFastPolling() {
        final DirectBootProfile directBootData = db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        return directBootData.getCommandPollIntervalFastSeconds(Integer.MAX_VALUE) != Integer.MAX_VALUE;
    }
}
