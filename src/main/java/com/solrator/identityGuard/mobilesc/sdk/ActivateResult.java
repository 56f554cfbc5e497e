package com.solrator.identityGuard.mobilesc.sdk;

/**
 * ActivateResult contains the result of an activate credential action.
 */
public class ActivateResult
{
    private String pin;
    private boolean pinChangeRequired;
    private int pinSessionTimeout;
    private PinPromptPolicy pinPromptPolicy;
    private boolean allowUnsecuredDevice = false;
    private boolean allowFingerPrint = false;

    public boolean getAllowFingerPrint() {
        return allowFingerPrint;
    }

    public boolean getAllowUnsecuredDevice() {
        return allowUnsecuredDevice;
    }

    /**
     * @return the PIN of the activated smart credential
     */
    public String getPin() {
        return pin;
    }

    public PinPromptPolicy getPinPromptPolicy() {
        return pinPromptPolicy;
    }

    public int getPinSessionTimeout() {
        return pinSessionTimeout;
    }

    public void setAllowFingerPrint(boolean allowFingerPrint) {
        this.allowFingerPrint = allowFingerPrint;
    }

    public void setAllowUnsecuredDevice(boolean allowUnsecuredDevice) {
        this.allowUnsecuredDevice = allowUnsecuredDevice;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setPinChangeRequired(boolean pinChangeRequired) {
        this.pinChangeRequired = pinChangeRequired;
    }

    public void setPinPromptPolicy(PinPromptPolicy pinPromptPolicy) {
        this.pinPromptPolicy = pinPromptPolicy;
    }

    public void setPinSessionTimeout(int pinSessionTimeout) {
        this.pinSessionTimeout = pinSessionTimeout;
    }
}
