package app.config;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Signals a failure during activation.
 */
public class ActivationException extends ManagedFailureException {

    /**
     * Constructs a new {@code ActivationException}.
     *  @param message message indicating reason for failure
     * @param parameters parameters related to the failure cause.
     * @param cause throwable cause.
     */
    public ActivationException(String message, String[] parameters, Throwable cause) {
        // The error code is always ERROR_ACTIVATION; parameters and cause are passed through
        // unchanged.
        super(ErrorCode.ERROR_ACTIVATION, message, parameters, cause);
    }

    /**
     * Constructs a new {@code ActivationException}.
     *  @param message message indicating reason for failure
     * @param parameters parameters related to the failure cause.
     */
    public ActivationException(String message, String[] parameters) {
        // Same fixed error code, without a cause.
        super(ErrorCode.ERROR_ACTIVATION, message, parameters);
    }
}
