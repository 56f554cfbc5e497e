package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The server response is larger than the allowed maximum.
 */
public class MaxSizeReachedException extends IdentityGuardSCException {
    public MaxSizeReachedException(String message) {
        super(message);
    }
}
