/*
 * Failure exception for an invalid activation type. Both constructors use
 * ERROR_INVALID_ACTIVATION_TYPE and an empty argument array, and one also keeps a cause.
 */
package app.config;

import com.garrobex.emalib.util.ErrorCode;

public class InvalidActivationException extends ManagedFailureException {

    public InvalidActivationException(final String message) {
        super(ErrorCode.ERROR_INVALID_ACTIVATION_TYPE, message, new String[0]);
    }

    public InvalidActivationException(final String message, final Throwable cause) {
        super(ErrorCode.ERROR_INVALID_ACTIVATION_TYPE, message, new String[0], cause);
    }
}
