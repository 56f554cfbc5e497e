package com.solrator.identityGuard.mobilesc.sdk.exception;

public class SecurityChallengeExpiredException extends IdentityGuardSCException {

    public SecurityChallengeExpiredException() {
        super("The security challenge has expired.");
    }
}
