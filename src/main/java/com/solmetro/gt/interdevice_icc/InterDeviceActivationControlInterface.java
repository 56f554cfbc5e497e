package com.solmetro.gt.interdevice_icc;

import java.util.Map;

/**
 * The activation that links a sub container to a main container on another device.
 */
public interface InterDeviceActivationControlInterface {

    /**
     * The user's answer to the validation code shown on both devices.
     */
    enum ValidationCodeResponse {
    }

    void startSubContainerActivation(String aSuggestedAppName);

    boolean processSubContainerActivation(String aAppName, String aUIMessageName, String aDescription, Map<String, Object> aAnnotations);

    void userValidationCodeResponse(String aValidationCode, ValidationCodeResponse aResponse);

    void resetActivationControl();
}
