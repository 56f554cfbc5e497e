package com.solmetro.gd.ndkproxy.auth.android;

import javax.crypto.Cipher;

/**
 * Receives the events of one fingerprint authentication started by BBDAndroidMAuthenticator.
 */
public interface AuthenticationCallback {
    void onAuthenticationError(int errMsgId, CharSequence errString);

    void onAuthenticationFailed();

    void onAuthenticationHelp(int helpMsgId, CharSequence helpString);

    /**
     * @param cipher The cipher unlocked by the authentication.
     */
    void onAuthenticationSucceeded(Cipher cipher);
}
