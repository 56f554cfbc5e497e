package app.config;

import com.garrobex.emalib.util.ErrorCode;

import app.device2.ServiceFailureException;

/**
 * Signals that Google Play Services are out dated.
 */
public class GooglePlayOutdatedException extends ServiceFailureException {

    /**
     * Constructs a new {@code GooglePlayOutdatedException} with the provided
     * {@code message}.
     *
     * @param message message indicating reason for failure.
     */
    public GooglePlayOutdatedException(String message) {
        // The error code is fixed and the parameter array is empty; only the message varies.
        super(ErrorCode.ERROR_GOOGLE_PLAY_SERVICES_OUTDATED, message, new String[0]);
    }
}
