package com.garrobex.emalib.util;

/**
 * A BDMI request the server rejected: the reason and the server's error code. ServerException (and so
 * MdmException, which MDMInterface throws) is of this kind.
 */
public class BdmiException extends RequestException {

    public enum Reason {
        SERVER_ERROR,
        SERVER_BUSY,
        REQUEST_UNAUTHORIZED,
        REQUEST_FORBIDDEN,
        PERIMETER_GONE
    }

    public final Reason type;
    public final ErrorCode errorCode;

    public BdmiException(ErrorCode errorCode, Reason type, String message) {
        super(message);
        this.type = type;
        this.errorCode = errorCode;
    }
}
