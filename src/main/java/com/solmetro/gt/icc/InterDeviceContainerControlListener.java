package com.solmetro.gt.icc;

/**
 * The main container's side of an inter-device link.
 */
public interface InterDeviceContainerControlListener extends InterDeviceActivationControlListener {
    /**
     * Whether policy lets a sub container be linked.
     */
    boolean isSubContainerAllowed();

    void onInterDeviceError(int aErrorCode);

    /**
     * The policy to send to the sub container on the device.
     */
    String getSubContainerPolicy(String aRemoteDeviceID);

    void onSubContainerPolicyAcknowledgement(String aSubContainerPolicy, String aReasonSource);
}
