package app.container;

import app.device2.ServiceException;

import com.garrobex.emalib.util.ErrorCode;

/**
 * The Knox container could not be removed. Without a code it carries ErrorCode.UNKNOWN_ERROR.
 */
public class ContainerException extends ServiceException {

    public ContainerException(String message) {
        super(ErrorCode.UNKNOWN_ERROR, message, null);
    }

    public ContainerException(String message, Throwable cause) {
        super(ErrorCode.UNKNOWN_ERROR, message, null, cause);
    }
}
