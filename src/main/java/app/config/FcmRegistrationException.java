package app.config;

import com.garrobex.emalib.util.ErrorCode;

import app.device2.ServiceFailureException;

/**
 * Signals an error fetching the FCM push token.
 */
public class FcmRegistrationException extends ServiceFailureException {

    /**
     * Constructs a new {@code FcmRegistrationException} with the provided message.
     *
     * @param message message indicating reason for failure.
     */
    public FcmRegistrationException(String message) {
        // The error code is fixed and the parameter array is always empty, never null.
        super(ErrorCode.ERROR_FCM_REGISTRATION_FAILURE, message, new String[0]);
    }

}
