package com.garrobex.emalib.util;

/**
 * A server request that failed with an HTTP-level refusal: busy, forbidden or unauthorized.
 */
public class ServerRequestException extends RuntimeException {

    public enum ErrorCode {
        SERVER_ERROR,
        SERVER_BUSY,
        REQUEST_FORBIDDEN,
        REQUEST_UNAUTHORIZED
    }

    public final ErrorCode errorCode;
    public final ErrorCode code;

    public ServerRequestException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.code = errorCode;
    }
}
