/*
 * Mutable holder for a credential ID, a PIN prompt policy, a PIN session timeout and an
 * unsecured-device flag, with no validation. Until set, the policy and ID read null and the
 * timeout reads 0.
 */
package com.solrator.identityGuard.mobilesc.sdk;

public class RegisterResult {
    private boolean allowUnsecuredDevice;
    private PinPromptPolicy pinPromptPolicy;
    private int pinSessionTimeout;
    private String smartCredentialId;

    /**
     * Assigns false explicitly, which is also a boolean field's default, so a result built without
     * setAllowUnsecuredDevice disallows unsecured devices.
     */
    public RegisterResult() {
        //default value
        allowUnsecuredDevice = false;
    }

    public boolean getAllowUnsecuredDevice() {
        return allowUnsecuredDevice;
    }

    public PinPromptPolicy getPinPromptPolicy() {
        return pinPromptPolicy;
    }

    public int getPinSessionTimeout() {
        return pinSessionTimeout;
    }

    public String getSmartCredentialId() {
        return smartCredentialId;
    }

    public void setAllowUnsecuredDevice(boolean allowUnsecuredDevice) {
        this.allowUnsecuredDevice = allowUnsecuredDevice;
    }

    public void setPinPromptPolicy(PinPromptPolicy pinPromptPolicy) {
        this.pinPromptPolicy = pinPromptPolicy;
    }

    public void setPinSessionTimeout ( int pinSessionTimeout) {
        this.pinSessionTimeout = pinSessionTimeout;
    }

    public void setSmartCredentialId(String smartCredentialId) {
        this.smartCredentialId = smartCredentialId;
    }
}
