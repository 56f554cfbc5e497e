package app.config;

import com.garrobex.emalib.util.ErrorCode;

/**
 * Signals activation failure when no workspace password is available.
 */
public class ActivationNoWorkspacePasswordException extends ManagedFailureException {

    /**
     * Constructs a new {@code ActivationNoWorkspacePasswordException}.
     *
     * @param message message indicating reason for failure
     */
    public ActivationNoWorkspacePasswordException(String message) {
        // The error code is fixed; no parameters are carried, and an empty array is passed rather
        // than null.
        super(ErrorCode.ERROR_ACTIVATION_NO_WORKSPACE_PASSWORD, message, new String[]{});
    }
}
