package apn;

import com.garrobex.emalib.util.ErrorCodeException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Every instance carries ErrorCode.UNKNOWN_ERROR.
 */
public class ApnException extends ErrorCodeException {
    ApnException(String message) {
        super(ErrorCode.UNKNOWN_ERROR, message, null, null);
    }

    ApnException(String message, Exception cause) {
        super(ErrorCode.UNKNOWN_ERROR, message, null, cause);
    }
}
