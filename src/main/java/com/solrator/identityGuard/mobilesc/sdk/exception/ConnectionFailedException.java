package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * No connection to the remote server could be obtained.
 */
public class ConnectionFailedException extends IdentityGuardSCException {
    public ConnectionFailedException(String message) {
        super(message);
    }
}
