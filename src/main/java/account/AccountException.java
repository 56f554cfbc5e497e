package account;

import com.garrobex.emalib.util.ErrorCodeException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Base class for account errors reported with an {@link ErrorCode}.
 */

public abstract class AccountException extends ErrorCodeException {
    /**
     * Constructor
     *
     * @param errorCode  error code to report to callers
     * @param logMessage message of the exception
     * @param details    additional details
     */
    protected AccountException(ErrorCode errorCode, String logMessage, String[] details) {
        // The class is abstract, so only subclasses are thrown, each passing its own error code.
        super(errorCode, logMessage, details);
    }
}
