package z;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Exception carrying an EMA error code.
 */
public class EmaException extends ServiceException {
    /**
     * Creates an instance of {@link EmaException}.
     *
     * @param errorCode Error code associated with the exception.
     * @param message   Error message.
     */
    public EmaException(ErrorCode errorCode, String message) {
        // An empty array, not null, is passed for the superclass string arguments; the variant
        // with a cause does the same.
        super(errorCode, message, new String[0]);
    }

    /**
     * Creates an instance of {@link EmaException}.
     *
     * @param code    Error code associated with the exception.
     * @param message Error message.
     * @param cause   The cause (another exception, typically).
     */
    public EmaException(ErrorCode code, String message, Throwable cause) {
        super(code, message, new String[0], cause);
    }
}
