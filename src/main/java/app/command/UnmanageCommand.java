/*
 * Checks whether the device can be unmanaged and, if so, queues an unmanage job instead of doing
 * the work inline. performUnmanage first requires an activated device and then an unlocked
 * certificate store. It then cancels polls, schedules the job with its extras and marks success. A
 * finally block writes an audit entry on every return. unmanage is the variant that passes no
 * message.
 */
package app.command;

import app.ServiceContainer;
import app.errors.CertStoreException;
import app.jobs.JobRequest;
import app.jobs.JobType;
import logging.AuditLogger;
import logging.ReportLogger;
import state.ActivationState;

import com.garrobex.ema.service.core.utils.UnmanageMessage;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import com.brarovia.mdm.v1.dto.Command;

abstract class UnmanageCommand extends CommandBase {

    final Command command;
    final Db database;

    UnmanageCommand(Command command, Db database) {
        super(command.getUri());
        this.command = command;
        this.database = database;
    }

    CommandResult unmanage() {
        // The job's message extra is therefore null.
        return performUnmanage(null);
    }

    @Override
    public boolean isPostResponseRequired() {
        return true;
    }

    /**
     * Returns ERROR if the device is not activated and RETRY if the store is locked or its state
     * check throws CertStoreException. It returns SUCCESS once the job is queued; success means
     * only that the job was scheduled, not that unmanaging finished.
     */
    CommandResult performUnmanage(UnmanageMessage unmanageMessage) {


        final CommandResult result = new CommandResult(command.getUri(), getCommandName());

        boolean flagSuccess = true;
        String fagSummary = "Un-enroll operation complete.";
        try {

            final DirectBootProfile directBootProfile = database.getProfile(DbEnum.DIRECT_BOOT_DATA);
            if (!directBootProfile.getActivationStatus().equals(ActivationState.ACTIVATED)) {
                fagSummary = "Un-enroll operation failed because the device is not activated.";
                flagSuccess = false;
                // Marked as an error rather than retry, since an unactivated device cannot become
                // unmanageable by waiting.
                result.markError(fagSummary);
                return result;

            } else if (ServiceContainer.getInstance()
                    .getPlatformManager()
                    .getCredentialStore()
                    .getState(false) == CredentialStore.State.LOCKED) {

                fagSummary = "Un-enroll operation failed because certificate store is not ready. ";
                flagSuccess = false;
                logger.log(ReportLogger.warningLevel,
                        getClass(), "Certificate store is not ready and cannot be cleared at the moment. Unmanaging canceled.");

                // RETRY, not ERROR: a locked store is treated as temporary, and no message is set
                // on the result.
                result.setState(CommandResult.Status.RETRY);
                return result;
            }

            // Reached only after both checks pass, so a rejected command leaves polling running.
            ServiceContainer.getInstance().getJobScheduler().cancelAllPolls();
            logger.log(ReportLogger.infoLevel, getClass(), "Device unmanage reason: received an UnmanageCommand");
            final JobRequest jobPayload = new JobRequest(JobType.UNMANAGE_JOB);
            // Flag extras are passed as the string "true", not as booleans.
            jobPayload.putExtra("redirect_extra", String.valueOf(true));
            jobPayload.putExtra("command_received_extra", String.valueOf(true));
            jobPayload.putExtra("unmamage_message", unmanageMessage);
            ServiceContainer.getInstance().getJobScheduler().scheduleJob(jobPayload);
            result.markSuccess();
            return result;
        } catch (CertStoreException ex) {
            // The audit summary includes the exception message, while the result itself only moves
            // to RETRY.
            fagSummary = "Un-enroll operation failed because of error: " + ex.getMessage();
            flagSuccess = false;
            logger.log(ReportLogger.warningLevel,
                    getClass(), "An exception occurred when attempting to get certificate storage state. Unmanaging canceled.");
            result.setState(CommandResult.Status.RETRY);
            return result;
        } finally {
            // Reported on every return path, including the not-activated early exit, which reports
            // a failure summary.
            AuditLogger.getInstance().onFlagCleared(5, flagSuccess, fagSummary);
        }
    }
}
