package com.solrator.identityGuard.mobilesc.sdk;

/**
 * The parameters of a smart credential activation: those of a registration plus the credential's
 * id, the registration password and an optional listener for the encoding progress.
 */
public class ActivateParms extends RegisterParms {
    private String registrationPassword;
    private String smartCredentialId;
    private EncodingListener encodingListener;

    public String getRegistrationPassword() {
        return registrationPassword;
    }

    public String getSmartCredentialId() {
        return smartCredentialId;
    }

    public EncodingListener getEncodingListener() {
        return encodingListener;
    }

    public void setRegistrationPassword(String registrationPassword) {
        this.registrationPassword = registrationPassword;
    }

    public void setSmartCredentialId(String smartCredentialId) {
        this.smartCredentialId = smartCredentialId;
    }

    public void setEncodingListener(EncodingListener encodingListener) {
        this.encodingListener = encodingListener;
    }
}
