package app.config;

import com.garrobex.emalib.util.ErrorCode;

import app.device2.ServiceException;

/**
 * Signals that a UEM service operation fails.
 */
public class UemServiceActionException extends ServiceException {
    /**
     * Constructs a new {@code UemServiceActionException} with the provided
     * {@code message}.
     *
     * @param message message indicating reason for failure.
     */
    public UemServiceActionException(String message) {
        // Passes null parameters rather than an empty array, so readers of the parameters must
        // handle null.
        super(ErrorCode.ERROR_UEM_SERVICE_ACTION, message, null);
    }
}
