package app.exceptions;

import com.garrobex.emalib.util.ErrorCode;

/**
 * A failure on the device side, carrying its error code, message and message arguments.
 */
public class DeviceException extends Exception {

    public final ErrorCode errorCode;
    public final String message;
    public final String[] args;

    public DeviceException(ErrorCode errorCode, String message, String[] args) {
        super(message);
        this.errorCode = errorCode;
        this.message = message;
        this.args = args;
    }
}
