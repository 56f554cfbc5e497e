package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The server returned an unexpected or malformed response.
 */
public class BadServerResponseException extends IdentityGuardSCException {
    public BadServerResponseException(String message) {
        super(message);
    }
}
