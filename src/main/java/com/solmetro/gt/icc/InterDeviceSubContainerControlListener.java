package com.solmetro.gt.icc;

/**
 * The sub container's side of an inter-device link.
 */
public interface InterDeviceSubContainerControlListener extends InterDeviceActivationControlListener {
    String retrieveMainContainerDeviceID();

    void storeSubContainerPolicy(String aSubContainerPolicy);

    /**
     * Appends the GD application ID and version to the buffers.
     */
    void retrieveGDApplicationIdentifiers(StringBuffer aGDAppID, StringBuffer aGDAppVersion);
}
