/*
 * ServiceException fixed to ErrorCode.ERROR_INVALID_PASSWORD, with null details, optionally
 * keeping the underlying cause.
 */
package app.device2;

import com.garrobex.emalib.util.ErrorCode;

public final class InvalidPasswordException extends ServiceException {
    public InvalidPasswordException(String message) {
        super(ErrorCode.ERROR_INVALID_PASSWORD, message, null);
    }

    public InvalidPasswordException(String message, Throwable cause) {
        super(ErrorCode.ERROR_INVALID_PASSWORD, message, null, cause);
    }
}
