package com.solmetro.gt.icc;

/**
 * Grants authentication delegation to other apps.
 */
public interface AuthDelegationServer {
    void setAuthDelegationServerEventsListener(AuthDelegationServerEventsListener listener)
            throws ListenerAlreadySetException;
}
