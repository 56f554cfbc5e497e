/*
 * ServiceException for service-level failures. The full constructors pass the ErrorCode and
 * details through unchanged. The message-only ones default to ErrorCode.UNKNOWN_ERROR with an
 * empty details array, optionally keeping a cause.
 */
package app.device2;

import com.garrobex.emalib.util.ErrorCode;

public class ServiceFailureException extends ServiceException {
    public ServiceFailureException(ErrorCode errorCode, String message, String[] details) {
        super(errorCode, message, details);
    }

    public ServiceFailureException(ErrorCode errorCode, String message, String[] details, Throwable cause) {
        super(errorCode, message, details, cause);
    }

    public ServiceFailureException(String message) {
        super(ErrorCode.UNKNOWN_ERROR, message, new String[0]);
    }

    public ServiceFailureException(String message, Throwable cause) {
        super(ErrorCode.UNKNOWN_ERROR, message, new String[0], cause);
    }
}
