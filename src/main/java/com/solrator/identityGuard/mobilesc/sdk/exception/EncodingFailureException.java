package com.solrator.identityGuard.mobilesc.sdk.exception;

public class EncodingFailureException extends IdentityGuardSCException {

    public EncodingFailureException() {
        super("The server failed to encode the smart credential.");
    }
}
