/*
 * Wraps each device-management command in a common run routine. execute starts from a result
 * already marked as an error, hands the work to the subclass's performCommand, and logs a line
 * that depends on the state returned. An audit entry is written on every exit. Subclasses supply
 * performCommand and getCommandName. isPostResponseRequired returns false and the two
 * post-response hooks do nothing unless a subclass overrides them.
 */
package app.command;

import android.os.Bundle;
import android.os.RemoteException;

import app.device2.NetworkException;
import z.EmaException;
import logging.AuditLogger;
import logging.ReportLogger;

import com.brarovia.mdm.v1.dto.CommandGeneric;

public abstract class CommandBase {

    protected static final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Set only on the default result built in execute; a result returned by performCommand
     * replaces that object, so it carries whatever uri the subclass gave it.
     */
    final String uri;

    abstract CommandResult performCommand() throws RemoteException, NetworkException, EmaException;

    abstract String getCommandName();

    CommandBase(String uri) {
        this.uri = uri;
    }

    /**
     * Bundle.putString replaces any existing value under these three keys.
     */
    void putIdentifiers(Bundle details, CommandGeneric command) {
        details.putString("DestinationId", command.getDestinationId());
        details.putString("SourceId", command.getSourceId());
        details.putString("NameId", command.getName());
    }

    CommandResult execute() {

        CommandResult result = new CommandResult();

        result.setUri(this.uri);
        result.setCommandName(this.getCommandName());
        // Pre-marked as an error so that, if performCommand throws, both the returned result and
        // the audit text carry "Unknown error".
        result.markError("Unknown error");

        boolean flagSuccess = true;
        // Stays null when performCommand throws, so the audit text then reads "status null".
        String fagSummary = null;
        try {
            logger.log(ReportLogger.infoLevel, getClass(), getCommandName() + " is started");
            // Replaces the default result wholesale, so the uri and name set above survive only if
            // performCommand sets them on its own result.
            result = performCommand();
            if (result.getState() == CommandResult.Status.SUCCESS) {
                fagSummary = getCommandName() + " is done" + "\r\nCommand message: " + result.getMessage();
                logger.log(ReportLogger.infoLevel, getClass(), getCommandName() + " is done" + "\r\nCommand message: " + result.getMessage());

            } else if (result.getState() == CommandResult.Status.RUNNING) {
                fagSummary = getCommandName() + " is running";
                logger.log(ReportLogger.infoLevel, getClass(), getCommandName() + " is running");
            } else if (result.getState() == CommandResult.Status.RETRY) {
                fagSummary = getCommandName() + " is retrying";
                logger.log(ReportLogger.infoLevel, getClass(), getCommandName() + " is retrying");
            } else {
                // Reached for any state other than SUCCESS, RUNNING or RETRY, including ERROR.
                fagSummary = getCommandName() + " is failed" + "\r\nCommand message: " + result.getMessage();
                logger.log(ReportLogger.infoLevel, getClass(), getCommandName() + " is failed" + "\r\nCommand message: " + result.getMessage());
            }
        } catch (Exception ex) {
            logger.logException(ex);
            logger.log(ReportLogger.errorLevel, getClass(), "Command: " + getCommandName() + " is failed");
            // Only a thrown exception clears the flag; a returned result in ERROR state still
            // reports true to the audit log.
            flagSuccess = false;
        } finally {
            AuditLogger.getInstance().onFlagCleared(5, flagSuccess, "Command " + getCommandName() + " has executed with status " + fagSummary + " and message: " + result.getMessage());
        }
        return result;
    }

    /**
     * Indicates if the command may need to process the post response
     */
    boolean isPostResponseRequired() {
        return false;
    }

    /**
     * Processes the command result after the response
     * @param commandResult Result of the command
     */
    void onPostResponse(final CommandResult commandResult) {
        /* No Default impl */
    }

    void onFailedStatus(final CommandResult.Status status) {
        /* No Default impl */
    }
}
