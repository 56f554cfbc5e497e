package com.solrator.identityGuard.mobilesc.sdk.exception;

public class RegPasswordInvalidException extends IdentityGuardSCException {

    public RegPasswordInvalidException() {
        super("The registration password is invalid.");
    }
}
