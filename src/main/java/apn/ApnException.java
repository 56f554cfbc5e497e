/*
 * Signals APN management failures, always with the unknown error code and a message, optionally
 * wrapping the underlying cause.
 */
package apn;

import app.device2.EmaException;

import com.garrobex.emalib.util.ErrorCode;

public class ApnException extends EmaException {
    ApnException(String message) {
        super(ErrorCode.UNKNOWN_ERROR, message, null, null);
    }

    ApnException(String message, Exception cause) {
        super(ErrorCode.UNKNOWN_ERROR, message, null, cause);
    }
}
