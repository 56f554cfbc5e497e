package com.solmetro.gt.icc;

/**
 * Client side of authentication delegation: told when the request can be sent, of errors, and of
 * the answer with the delegated auth key.
 */
public interface AuthDelegationClientEventsListener {
    void onReadyToSendAuthDelegationRequest(GTInteger enterpriseUserNumber, GTInteger migratedFromEnterpriseUserNumber);

    void onAuthDelegationError(String application, int code);

    void onAuthDelegationResponse(byte[] authKey, String application, boolean success, int code, String message);
}
