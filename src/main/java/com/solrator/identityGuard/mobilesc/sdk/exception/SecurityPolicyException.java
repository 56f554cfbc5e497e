package com.solrator.identityGuard.mobilesc.sdk.exception;

public class SecurityPolicyException extends IdentityGuardSCException {

    public SecurityPolicyException() {
        super("The device does not meet the security policy.");
    }
}
