package wifi;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Thrown if an exception is raised while configuring a wifi profile.
 */
public class ProfileException extends ServiceException {

    /**
     * Constructs a new {@link ProfileException} with the given message.
     *
     * @param message explanatory message
     */
    public ProfileException(final String message) {
        // Every profile failure maps to UNKNOWN_ERROR with no message arguments. Callers can tell
        // failures apart only by the message text.
        super(ErrorCode.UNKNOWN_ERROR, message, new String[]{});
    }

    /**
     * Constructs a new {@link ProfileException} with the given message and cause.
     *
     * @param message explanatory message
     * @param throwable the original exception
     */
    public ProfileException(final String message, final Throwable throwable) {
        // This uses the same code and keeps the cause, so the underlying library exception stays
        // in the stack trace.
        super(ErrorCode.UNKNOWN_ERROR, message, new String[]{}, throwable);
    }
}
