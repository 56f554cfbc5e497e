package app.config;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Signals that activation type is rejected.
 */
public class ActivationTypeRejectedException extends ManagedFailureException {
    /**
     * Constructs a new {@code ActivationTypeRejectedException} with the provided
     * {@code message}.
     *
     * @param message message indicating reason for failure.
     */
    public ActivationTypeRejectedException(String message) {
        super(ErrorCode.ERROR_ACTIVATION_TYPE_REJECTED, message, new String[]{});
    }
}
