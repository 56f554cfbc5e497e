package com.solmetro.gd.ndkproxy.ui.data;

import android.net.Uri;

/**
 * Authenticates the user with an external identity provider (authorization code flow with PKCE).
 */
public interface WebAuth {

    /**
     * Starts the authentication; the listener follows its progress.
     */
    void start(Listener listener);

    /**
     * Progress of one authentication.
     */
    interface Listener {
        /**
         * The authentication has started.
         */
        void onStart();

        /**
         * The user has been sent to the provider's authorization page. The code that comes back to
         * the redirect URI is exchanged with the verifier; the nonce is checked in the ID token.
         */
        void onAuthorizationRequested(Uri authorizationUri, String state, String nonce, String codeVerifier);

        /**
         * The authentication could not be started.
         */
        void onError(String message);
    }
}
