package com.solmetro.gt.icc;

/**
 * Asks another app to activate this one on its behalf.
 */
public interface ActivationDelegationClient {
    void sendActivationRequest(String userId, String appVersion, String deviceId, String activationCode,
            String serverUrl, String token)
            throws GTServicesException;

    void setListener(ActivationDelegationClientListener listener) throws ListenerAlreadySetException;
}
