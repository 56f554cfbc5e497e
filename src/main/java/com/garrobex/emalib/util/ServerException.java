package com.garrobex.emalib.util;

/**
 * The management server refused or failed a request. The reason says how the client should react (retry later
 * when busy, unmanage when the perimeter is gone); the error code is the server's, when it sent one.
 */
public class ServerException extends BdmiException {

    public enum Reason {
        SERVER_ERROR,
        SERVER_BUSY,
        REQUEST_UNAUTHORIZED,
        REQUEST_FORBIDDEN,
        PERIMETER_GONE
    }

    public final Reason reason;
    public final Reason errorType;

    public ServerException(Reason reason, String message) {
        this(ErrorCode.ERROR_MDM_ERROR, reason, message);
    }

    public ServerException(ErrorCode errorCode, Reason reason, String message) {
        super(errorCode, BdmiException.Reason.valueOf(reason.name()), message);
        this.reason = reason;
        this.errorType = reason;
    }
}
