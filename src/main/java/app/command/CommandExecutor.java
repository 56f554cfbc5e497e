/*
 * Polls the device-management server for pending commands, runs each through a handler from the
 * dispatcher, and reports each outcome back to the server. Command state is kept as per-command
 * profiles in the database, keyed by command name: the RETRY, RUNNING and NOT_SENT states decide
 * whether a listed command is re-run, has its saved status resent, or is dropped as expired.
 * runCommands is the entry point. Server-busy and network errors schedule a later poll, while a
 * 'gone' server error forces either a device wipe or an unmanage job.
 */
package app.command;

import app.device2.NetworkException;
import app.jobs.JobRequest;
import app.jobs.JobScheduler;
import app.jobs.JobType;
import state.ActivationState;

import android.text.TextUtils;

import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.CommandProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.emalib.util.BDMIUtils;
import com.brarovia.mdm.v1.dto.Command;
import com.brarovia.mdm.v1.dto.CommandList;
import com.brarovia.mdm.v1.dto.CommandStatus;

import activation.FactoryResetProtectionHandler;

import misabex.MisaBexApplier;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import logging.ReportLogger;

public class CommandExecutor {
    /**
     * 900000 ms is 15 minutes, the delay before the next command poll after a busy server or a
     * network error.
     */
    private static final long POLLING_INTERVAL_MS = 900000L;
    /**
     * Limit for commands still in RUNNING state, compared in whole hours in isExpired.
     */
    private static final long COMMAND_ASYNC_TIMEOUT_HOURS = 24L;
    /**
     * Limit for commands in any other saved state, compared in whole minutes in isExpired.
     */
    private static final long COMMAND_SYNC_TIMEOUT_MINUTES = 15L;
    private static final String EXTRA_REDIRECT = "redirect_extra";
    private static final String GONE_RECEIVED_STORE = "gone_received_store";
    private static final String EXTRA_REMOVE_RESET_PROTECTION = "remove.reset.protection";
    private static final String EXTRA_WIPE_SD_CARD = "wipe.sd.card";

    private final Db db;
    private final JobScheduler jobScheduler;
    private final MDMInterfaceFactory mdmFactory;
    private final CommandDispatcher commandFactory;
    private final CommandStatusMapper statusMapper;
    private final ReportLogger logger = ReportLogger.getInstance();
    private final MisaBexApplier deviceWipePolicy;
    private final FactoryResetProtectionHandler resetProtectionHandler;

    public CommandExecutor(Db db, JobScheduler jobScheduler,
                           MDMInterfaceFactory mdmFactory,
                           CommandDispatcher commandFactory, CommandStatusMapper statusMapper, MisaBexApplier deviceWipePolicy, FactoryResetProtectionHandler resetProtectionHandler) {
        this.db = db;
        this.jobScheduler = jobScheduler;
        this.mdmFactory = mdmFactory;
        this.commandFactory = commandFactory;
        this.statusMapper = statusMapper;
        this.deviceWipePolicy = deviceWipePolicy;
        this.resetProtectionHandler = resetProtectionHandler;
    }

    /**
     * True only when a saved profile exists, is in NOT_SENT state (set by sendCommandStatus after
     * a failed report), and belongs to the same command URI now listed by the server.
     */
    private boolean shouldResendStatus(CommandProfile profile, String commandName, String uri){
        boolean shouldResendStatus = profile != null
                && profile.getState() == CommandResult.Status.NOT_SENT
                && profile.getUri().equals(uri);
        logger.log(ReportLogger.debugLevel, CommandExecutor.class, "Should resend command status for " + commandName + " command: " + shouldResendStatus);
        return shouldResendStatus;
    }

    /**
     * With no saved profile the command always runs; with one, it runs again only if that profile
     * is RETRY for the same URI.
     */
    private boolean shouldExecute(CommandProfile profile, String commandName, String uri) {
        boolean shouldExecute = true;

        if (profile != null) {
            // If reading the profile throws, the default of true stays, so the command is run
            // rather than skipped.
            try {
                shouldExecute = profile.getState() == CommandResult.Status.RETRY && profile.getUri().equals(uri);
            } catch (Exception e) {
                logger.log(ReportLogger.warningLevel, CommandExecutor.class, "Problems determining if we should execute command - default to run it: " + e.getMessage());
            }
        }

        logger.log(ReportLogger.debugLevel, CommandExecutor.class, "Should execute " + commandName + " command: " + shouldExecute);
        return shouldExecute;
    }

    /**
     * Calls itself again whenever processCommandList returns false, so the list is re-fetched
     * until a pass reports nothing further to do or an exception ends it.
     */
    private boolean requestCommands() {
        boolean success = true;
        try {
            logger.log(ReportLogger.debugLevel, CommandExecutor.class, "CommandExecutor requesting commands...");
            CommandList commands = mdmFactory.getInterface().getPendingCommands();
            if (!processCommandList(commands)) {
                success = requestCommands();
            } else {
                success = true;
            }
        } catch (com.garrobex.emalib.util.ServerException e) {
            if(!TextUtils.isEmpty(e.getMessage())) {
                logger.log(ReportLogger.errorLevel, CommandExecutor.class, "Error occurred: ", e);
            }
            // Only the server-busy and 'gone' error types mark the run as failed; any other server
            // error type leaves success true.
            switch (e.errorType) {
                case SERVER_BUSY:
                    jobScheduler.schedulePollIn(JobType.COMMAND_POLL, POLLING_INTERVAL_MS);
                    success = false;
                    break;
                case PERIMETER_GONE:
                    forceUnmanageOrWipe();
                    success = false;
                    break;
                default:
                    break;
            }
        } catch (NetworkException e) {
            logger.log(ReportLogger.errorLevel, CommandExecutor.class, "Error occurred: ", e);
            success = false;
            jobScheduler.schedulePollIn(JobType.COMMAND_POLL, POLLING_INTERVAL_MS);
        }
        return success;
    }

    /**
     * Reads the activation state before branching, though only the unmanage branch uses it.
     */
    private void forceUnmanageOrWipe() {
        logger.log(ReportLogger.infoLevel, CommandExecutor.class, "Device unmanage reason: Received nonrecoverable error 'Gone' when retrieving the commands from BES");
        DirectBootProfile profile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        boolean isActivated = profile.getActivationStatus().equals(ActivationState.ACTIVATED);

        // An ongoing wipe takes priority, so no second wipe or unmanage job is scheduled.
        if (BDMIUtils.isWiping()) {
            logger.log(ReportLogger.infoLevel, CommandExecutor.class, "Device is already being wiped");
        } else if ("AFW_FULL_CONTROL".equalsIgnoreCase(db.getDirectBootManagementType()) || "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(db.getDirectBootManagementType())) {
            logger.log(ReportLogger.infoLevel, CommandExecutor.class, "Starting forced device wipe");
            boolean shouldWipeExternalStorage = deviceWipePolicy.shouldWipeExternalStorage();
            boolean removeResetProtectionRequired = resetProtectionHandler.shouldRemoveResetProtection();
            JobRequest payload = new JobRequest(JobType.WIPE_DEVICE);
            // Both wipe extras are booleans taken from the reset-protection handler and the wipe
            // policy at scheduling time.
            payload.putExtra(EXTRA_REMOVE_RESET_PROTECTION, removeResetProtectionRequired);
            payload.putExtra(EXTRA_WIPE_SD_CARD, shouldWipeExternalStorage);
            jobScheduler.scheduleJob(payload);
        } else {
            logger.log(ReportLogger.infoLevel, CommandExecutor.class, "Starting forced unmanage");
            JobRequest payload = new JobRequest(JobType.UNMANAGE_JOB);
            // The unmanage extras are passed as strings, the redirect flag carrying whether the
            // device was activated.
            payload.putExtra(EXTRA_REDIRECT, String.valueOf(isActivated));
            payload.putExtra(GONE_RECEIVED_STORE, String.valueOf(true));
            jobScheduler.scheduleJob(payload);
        }
    }

    /**
     * Elapsed time is truncated to whole units before comparing. For example, 20 minutes in a
     * non-RUNNING state gives 20 >= 15 and expires, while a RUNNING command at 23 hours 59 minutes
     * gives 23 < 24 and does not.
     */
    private boolean isExpired(CommandProfile profile) {
        boolean isExpired = false;
        if (profile != null) {
            long commandExecutionTime = new Date().getTime() - profile.getExecutionTime();
            long expiredTime = profile.getState() == CommandResult.Status.RUNNING ?
                    TimeUnit.MILLISECONDS.toHours(commandExecutionTime) : TimeUnit.MILLISECONDS.toMinutes(commandExecutionTime);
            isExpired = profile.getState() == CommandResult.Status.RUNNING ? expiredTime >= COMMAND_ASYNC_TIMEOUT_HOURS :
                    expiredTime >= COMMAND_SYNC_TIMEOUT_MINUTES;
            logger.log(ReportLogger.debugLevel, CommandExecutor.class, "Is " + profile.getCommandName() + " command expired: " + isExpired);
        }
        return isExpired;
    }

    // Returns false when the command list should be requested again.
    private boolean processCommandList(CommandList commands) throws NetworkException, com.garrobex.emalib.util.ServerException {
        boolean needRetry = false;
        // Commands without a handler from the dispatcher are skipped without touching the
        // database.
        for (Command commandDto : commands.getCommand()) {
            CommandBase abstractCommand = commandFactory.createHandler(commandDto);
            if (abstractCommand != null) {
                CommandProfile profile = (CommandProfile) db.getProfileByName(abstractCommand.getCommandName(), DbEnum.COMMANDS);
                if (shouldExecute(profile, abstractCommand.getCommandName(), commandDto.getUri())) {
                    CommandResult status = abstractCommand.execute();
                    // Any executed result other than RETRY sets needRetry, so the method returns
                    // false and requestCommands fetches the list again.
                    if (status.getState() != CommandResult.Status.RETRY) {
                        needRetry = true;
                    }
                    CommandProfile statusProfile = statusMapper.createProfile(status);
                    // The status is sent only for finished results; onPostResponse runs after a
                    // successful send, since a failed send throws out of this method.
                    if (shouldSendStatus(status)) {
                        sendCommandStatus(statusProfile, abstractCommand);
                        abstractCommand.onPostResponse(status);
                    }
                    // A successful command that needs a post-response ends this pass at once,
                    // leaving later commands in the list for the next poll.
                    if (abstractCommand.isPostResponseRequired() && status.getState() == CommandResult.Status.SUCCESS) {
                        return true;
                    }

                } else if (shouldResendStatus(profile, abstractCommand.getCommandName(), commandDto.getUri())) {
                    resendStatus(profile);
                } else if (isExpired(profile)) {
                    db.deleteProfile(profile);
                    needRetry = true;
                }
            }
        }
        return !needRetry;
    }

    /**
     * RETRY and RUNNING results are held back; every other state is reported.
     */
    private boolean shouldSendStatus(CommandResult status) {
        boolean shouldSendCommandStatus = false;
        if (status.getState() == CommandResult.Status.RETRY) {
            logger.log(ReportLogger.debugLevel, CommandExecutor.class, "Do not send command status for " + status.getCommandName() + " command. It is retryable and failed. Try to execute it later.");
        } else if (status.getState() != CommandResult.Status.RUNNING) {
            logger.log(ReportLogger.debugLevel, CommandExecutor.class, "Send command status for " + status.getCommandName() + " command");
            shouldSendCommandStatus = true;
        } else {
            logger.log(ReportLogger.debugLevel, CommandExecutor.class, "Do not send command status for " + status.getCommandName() + " command. It is async command. It will be completed later.");
        }
        return shouldSendCommandStatus;
    }

    /**
     * Delegates to the status mapper to update or build a profile for the given result and URI.
     */
    public CommandProfile createProfile(CommandResult status, String uri) {
        return statusMapper.updateProfile(status, uri);
    }

    /**
     * Returns false after a busy server, a network error or a 'gone' error; the first two also
     * schedule another poll.
     */
    public boolean runCommands() {
        boolean result = requestCommands();
        logger.log(ReportLogger.debugLevel, CommandExecutor.class, "Commands complete. Result : " + result);
        return result;
    }

    public void sendCommandStatus(CommandProfile profile, CommandBase command) throws NetworkException, com.garrobex.emalib.util.ServerException {
        String commandStatusInString = profile.getCommandName();
        // The status DTO is built from the profile's command name alone, via the mapper.
        CommandStatus status = statusMapper.buildStatus(commandStatusInString);
        try {
            mdmFactory.getInterface().reportCommandStatus(profile.getUri(), status);
            logger.log(ReportLogger.infoLevel, CommandExecutor.class, "Command status is successfully sent: " + commandStatusInString);
        } catch (Exception e) {
            logger.log(ReportLogger.warningLevel, CommandExecutor.class, commandStatusInString + " failed: " + e.getMessage());

            // Attestation results are dropped instead of kept, so a stale result is never reported
            // on a later resend.
            if ("ExecAttestCommand".equals(profile.getCommandName())) {
                logger.log(ReportLogger.infoLevel, CommandExecutor.class, "Removing attestation result from database to prevent sending outdated response later");
                db.deleteProfile(profile);
            } else {
                if ("ReEnrolCommand".equals(profile.getCommandName()) || "ReEnrolCommandGeneric".equals(profile.getCommandName())) {
                    // The command is null on resends, so onFailedStatus runs only on the first
                    // report of a re-enrolment result.
                    if (command != null) {
                        command.onFailedStatus(profile.getState());
                    }
                    profile.setCode(1);
                    profile.setMessage("ReEnrollment failed due to issue sending result to server");
                }
                // NOT_SENT is the state shouldResendStatus checks, so the saved status is reported
                // again when the same command and URI are listed.
                profile.setState(CommandResult.Status.NOT_SENT);
                db.saveProfile(profile);
            }
            throw e;
        }

        // The profile is deleted only after the server accepted the status, so a command is not
        // re-run or resent afterwards.
        db.deleteProfile(profile);
    }

    /**
     * Passes no command object, so only the stored profile is reported and the re-enrolment
     * failure callback is skipped.
     */
    public void resendStatus(CommandProfile profile) throws NetworkException, com.garrobex.emalib.util.ServerException {
        sendCommandStatus(profile, null);
    }
}
