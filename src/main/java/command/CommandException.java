package command;

import com.garrobex.emalib.util.ErrorCode;

import z.EmaException;

/**
 * Thrown when a command a job runs fails.
 */
public class CommandException extends EmaException {

    public CommandException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
