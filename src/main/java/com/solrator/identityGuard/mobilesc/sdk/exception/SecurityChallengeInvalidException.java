package com.solrator.identityGuard.mobilesc.sdk.exception;

public class SecurityChallengeInvalidException extends IdentityGuardSCException {

    public SecurityChallengeInvalidException() {
        super("The security challenge is invalid.");
    }
}
