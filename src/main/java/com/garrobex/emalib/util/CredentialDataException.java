package com.garrobex.emalib.util;

/**
 * The data of a certificate credential could not be fetched from the server; errorType tells a
 * busy server (try again later) from other failures.
 */
@SuppressWarnings("serial")
public class CredentialDataException extends RuntimeException {
    public enum ErrorType {
        SERVER_BUSY,
        SERVER_ERROR
    }

    public final ErrorType errorType;

    public CredentialDataException(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }
}
