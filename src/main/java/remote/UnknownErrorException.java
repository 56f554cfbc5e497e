package remote;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Thrown in case of all unexpected errors
 */
public class UnknownErrorException extends ServiceException {
    /**
     * Constructor to create the exception with the message
     *
     * @param msg the error message
     */
    public UnknownErrorException(final String msg) {
        // Always uses UNKNOWN_ERROR with an empty argument array, so only the message differs
        // between instances.
        super(ErrorCode.UNKNOWN_ERROR, msg, new String[]{});
    }
}
