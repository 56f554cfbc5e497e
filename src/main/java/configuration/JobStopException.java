package configuration;

import com.garrobex.emalib.util.ErrorCode;

import z.EmaException;

/**
 * Thrown when a job has to stop before its work is done.
 */
public class JobStopException extends EmaException {

    public JobStopException(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
