package app.container;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * The Knox container could not be created; the error code tells an existing container from other failures.
 */
public class ContainerCreationException extends ServiceException {

    public ContainerCreationException(ErrorCode code, String message) {
        super(code, message, null);
    }

    public ContainerCreationException(ErrorCode code, String message, Throwable cause) {
        super(code, message, null, cause);
    }
}
