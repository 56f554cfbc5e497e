package com.solrator.identityGuard.mobilesc.sdk.exception;

public class ServerUnavailableException extends IdentityGuardSCException {

    public ServerUnavailableException() {
        super("The server is unavailable. Try again later.");
    }
}
