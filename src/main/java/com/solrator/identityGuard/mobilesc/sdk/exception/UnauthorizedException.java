package com.solrator.identityGuard.mobilesc.sdk.exception;

public class UnauthorizedException extends IdentityGuardSCException {

    public UnauthorizedException() {
        super("The request is not authorized.");
    }
}
