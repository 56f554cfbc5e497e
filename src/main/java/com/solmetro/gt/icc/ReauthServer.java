package com.solmetro.gt.icc;

/**
 * Answers re-authentication requests from apps that delegate to this one.
 */
public interface ReauthServer {
    void sendReauthResult(String appId, int operationId, int result, boolean bIbcaker) throws GTServicesException;

    void setListener(ReauthServerListener listener) throws ListenerAlreadySetException;
}
