package policy;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Without a code it carries ErrorCode.UNKNOWN_ERROR, so only the message tells failures apart.
 */
public class PolicyException extends ServiceException {
    public PolicyException(String message) {
        super(ErrorCode.UNKNOWN_ERROR, message, null);
    }

    public PolicyException(ErrorCode code, String message) {
        super(code, message, null);
    }

    protected PolicyException(ErrorCode code, String message, String[] args, Throwable cause) {
        super(code, message, args, cause);
    }
}
