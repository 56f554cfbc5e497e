package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * No network is available to reach the server.
 */
public class NoNetworkAvailableException extends IdentityGuardSCException {
    public NoNetworkAvailableException(String message) {
        super(message);
    }
}
