package com.solmetro.gt.icc;

/**
 * Asks another app to authenticate the user on this app's behalf.
 */
public interface AuthDelegationClient {
    void sendAuthRequest(String userId) throws GTServicesException;

    void setClientAuthDelegationListener(AuthDelegationClientEventsListener listener)
            throws ListenerAlreadySetException;
}
