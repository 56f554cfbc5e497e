package com.garrobex.security.jwt;

/**
 * Callback interface when generating EID JWT token.
 *
 * @see BBDJWTokenManager#getEIDToken
 */
public interface BBDJWTokenCallback {

    /**
     * Called upon completion of {@link BBDJWTokenManager#getEIDToken} method.
     *
     * @param jwt generated token
     * @param status BBDJWTStatusOK if the token is created or some error code
     *
     * @see BBDJWTokenManager#getEIDToken
     */
    void BBDJWTCallback(String jwt, BBDJWTokenManager.Status status, Integer appSpecificValue);

}
