package com.garrobex.emalib.util;

/**
 * A server request that failed with an HTTP-level refusal: busy, forbidden or unauthorized.
 */
public class ServerRequestException extends RuntimeException {

    public enum ErrorCode {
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

    /**
     * Throws a server exception whose reason is busy, forbidden or unauthorized as this exception with
     * the matching code; any other is returned, for the caller to rethrow.
     */
    public static <E extends ServerException> E translate(E e) {
        switch (e.reason) {
            case SERVER_BUSY:
            case REQUEST_FORBIDDEN:
            case REQUEST_UNAUTHORIZED:
                throw new ServerRequestException(ErrorCode.valueOf(e.reason.name()), e.getMessage());
            default:
                return e;
        }
    }
}
