package com.solmetro.gt.icc;

import com.solmetro.gt.interdevice_icc.InterDeviceActivationControlInterface;

/**
 * Control of a sub container linked to a main container on another device.
 */
public interface InterDeviceSubContainerControl {
    void setDeviceConnectedListener(InterDeviceConnectedListener listener) throws ListenerAlreadySetException;

    void setSubContainerControlListener(InterDeviceSubContainerControlListener listener) throws ListenerAlreadySetException;

    void startSubContainerActivation(String appName);

    void userActivationCodeResponse(String appName,
            InterDeviceActivationControlInterface.ValidationCodeResponse validationCodeResponse);
}
