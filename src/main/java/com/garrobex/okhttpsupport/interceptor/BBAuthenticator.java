package com.garrobex.okhttpsupport.interceptor;

import okhttp3.Authenticator;
import okhttp3.Response;

/**
 * Adds scheme-aware credential lookup to OkHttp's Authenticator, for Kerberos Negotiate and NTLM
 * challenges.
 */
public interface BBAuthenticator extends Authenticator {

    /**
     * Both credential methods take one of these two schemes; no other scheme is distinguished.
     */
    enum AuthScheme {
        /** Kerberos Negotiate scheme. */
        BB_TRY_NEGOTIATE,

        /** NTLM scheme. */
        BB_TRY_NTLM;
    }

    /**
     * @param response the response to authenticate against
     *
     * @return whether this authenticator can handle that authentication scheme.
     */
    boolean canHandle(Response response);

    /**
     * @param authScheme authentication scheme
     * @param response the response to authenticate against
     *
     * @return fallback credential for the given authentication scheme.
     */
    String fallbackCredential(AuthScheme authScheme, Response response);

    /**
     * @param authScheme authentication scheme
     * @param response the response to authenticate against
     *
     * @return credential for the given authentication scheme.
     */
    String credentialFor(AuthScheme authScheme, Response response);
}
