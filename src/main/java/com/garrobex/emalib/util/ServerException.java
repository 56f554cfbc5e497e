package com.garrobex.emalib.util;

/**
 * The management server refused or failed a request. The reason says how the client should react (retry later
 * when busy, unmanage when the perimeter is gone); the error code is the server's, when it sent one.
 */
public class ServerException extends BdmiException {

    // Reason is the inherited BdmiException.Reason, so ServerException.Reason names the same enum.
    public final Reason reason;
    public final Reason errorType;

    public ServerException(Reason reason, String message) {
        this(ErrorCode.ERROR_MDM_ERROR, reason, message);
    }

    public ServerException(ErrorCode errorCode, Reason reason, String message) {
        super(errorCode, reason, message);
        this.reason = reason;
        this.errorType = reason;
    }
}
