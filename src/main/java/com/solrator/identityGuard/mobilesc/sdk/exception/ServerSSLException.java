package com.solrator.identityGuard.mobilesc.sdk.exception;

/**
 * The remote server's TLS certificate could not be trusted.
 */
public class ServerSSLException extends IdentityGuardSCException {

    public ServerSSLException(String message) {
        super(message);
    }
}
