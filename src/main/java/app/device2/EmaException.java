/*
 * Unchecked base exception carrying an ErrorCode, the message (also kept as a public field) and an
 * optional details array. Both constructors are protected, so only subclasses create it.
 */
package app.device2;

import com.garrobex.emalib.util.ErrorCode;

import java.util.Arrays;

public class EmaException extends RuntimeException {
    public final String[] details;
    public final String message;
    public ErrorCode errorCode;

    protected EmaException(ErrorCode errorCode, String message, String[] details) {
        super(message);
        this.errorCode = errorCode;
        this.message = message;
        // Copying with Arrays.copyOf means later changes to the caller's array don't show through;
        // a null details stays null.
        this.details = details != null ? Arrays.copyOf(details, details.length) : null;
    }

    protected EmaException(ErrorCode errorCode, String message, String[] details, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.message = message;
        this.details = details != null ? Arrays.copyOf(details, details.length) : null;
    }
}
