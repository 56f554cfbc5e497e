package com.solmetro.gt.icc;

/**
 * Answers activation delegation requests from other apps.
 */
public interface ActivationDelegationServer {
    void sendActivationResponse(String userName, int returnCode, String s0, String s1, String s2)
            throws GTServicesException;

    void setListener(ActivationDelegationServerListener listener) throws ListenerAlreadySetException;
}
