package com.garrobex.emalib.util;

/**
 * A request to the management server failed in transport; carries the error code and the kind of
 * failure.
 */
public class TransportException extends MdmException {

    public enum ErrorType {
        GENERIC_ERROR,
        SERVER_ERROR
    }

    public final ErrorType errorType;
    public final String[] args;

    public TransportException(ErrorCode errorCode, ErrorType errorType, String message) {
        super(errorCode, Reason.SERVER_ERROR, message);
        this.errorType = errorType;
        this.args = null;
    }

    public TransportException(ErrorCode errorCode, Reason reason, ErrorType errorType, String message) {
        super(errorCode, reason, message);
        this.errorType = errorType;
        this.args = null;
    }
}
