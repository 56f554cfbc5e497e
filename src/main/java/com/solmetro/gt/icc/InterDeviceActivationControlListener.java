package com.solmetro.gt.icc;

/**
 * What the container on either side of an inter-device link provides to the activation and
 * authorisation of that link.
 */
public interface InterDeviceActivationControlListener {
    /**
     * The last authorisation sequence number accepted for the device.
     */
    int retrieveAuthorisationSequenceID(String aDeviceID);

    void persistAuthorisationSequenceID(String aDeviceID, int aSequenceID);

    String retrieveGDClientLibraryVersion();

    /**
     * The key agreed with the device when the link was activated.
     */
    String retrieveActivationLinkKey(String aDeviceID);

    /**
     * Shows the validation code the user compares on both devices.
     */
    void displayAuthenticationUI(String aValidationCode);

    void onActivationResult(boolean aSuccess, String aReason, int aErrCode, GTContainerInfo aContainerInfo);

    boolean isContainerLocked();
}
