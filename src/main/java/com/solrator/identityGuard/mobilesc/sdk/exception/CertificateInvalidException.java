package com.solrator.identityGuard.mobilesc.sdk.exception;

public class CertificateInvalidException extends IdentityGuardSCException {

    public CertificateInvalidException() {
        super("The server rejected the certificate as invalid.");
    }
}
