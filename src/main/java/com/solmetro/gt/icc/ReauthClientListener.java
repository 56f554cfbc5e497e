package com.solmetro.gt.icc;

/**
 * Receives the answer to a re-authentication request: the token, the result code and the
 * operation it belongs to.
 */
public interface ReauthClientListener {
    void onReauthResponse(String token, int result, int operationId);
}
