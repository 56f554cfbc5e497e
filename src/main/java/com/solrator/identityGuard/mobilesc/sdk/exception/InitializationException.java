package com.solrator.identityGuard.mobilesc.sdk.exception;

public class InitializationException extends IdentityGuardSCException {

    public InitializationException() {
        super("The SDK data store has not been initialized.");
    }
}
