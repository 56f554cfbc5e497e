package com.solrator.identityGuard.mobilesc.sdk.exception;

public class RegPasswordExpiredException extends IdentityGuardSCException {

    public RegPasswordExpiredException() {
        super("The registration password has expired.");
    }
}
