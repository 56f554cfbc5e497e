package app.config;

import com.garrobex.emalib.util.ErrorCode;

import app.device2.ServiceException;

/**
 * Signals a failure of an action on the personal side.
 */
public class PersonalSideActionException extends ServiceException {

    /**
     * Constructs a new {@code PersonalSideActionException} with the provided
     * {@code message}.
     *
     * @param message message indicating reason for failure.
     */
    public PersonalSideActionException(String message) {
        // Passes null parameters, unlike the empty arrays used elsewhere, so readers of the
        // parameters must handle null.
        super(ErrorCode.ERROR_PERSONAL_SIDE_ACTION, message, null);
    }
}
