package app.device2;

import com.garrobex.emalib.util.ErrorCode;

/**
 * An error answer from the server, carrying its error code, message and message arguments.
 */
public class ServerErrorException extends Exception {

    public final ErrorCode errorCode;
    public final String internalMessage;
    public final String[] args;

    public ServerErrorException(ErrorCode errorCode, String message, String[] args) {
        super(message);
        this.errorCode = errorCode;
        this.internalMessage = message;
        this.args = args;
    }
}
