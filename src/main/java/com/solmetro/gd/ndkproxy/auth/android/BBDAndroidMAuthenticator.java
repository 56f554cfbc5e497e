package com.solmetro.gd.ndkproxy.auth.android;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.solmetro.gt.context.GTBaseContext;

import javax.crypto.Cipher;

/**
 * Runs a fingerprint authentication through the platform fingerprint manager, unlocking a cipher.
 */
public class BBDAndroidMAuthenticator {
    private CancellationSignal cancellationSignal;

    /**
     * Starts listening for a fingerprint; the callback receives the events and, on success, the
     * unlocked cipher.
     */
    public void authenticate(Cipher cipher, final AuthenticationCallback callback) {
        FingerprintManager fingerprintManager = (FingerprintManager) GTBaseContext.getInstance()
                .getApplicationContext().getSystemService(FingerprintManager.class);
        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(new FingerprintManager.CryptoObject(cipher), cancellationSignal, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errMsgId, CharSequence errString) {
                        callback.onAuthenticationError(errMsgId, errString);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onAuthenticationFailed();
                    }

                    @Override
                    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                        callback.onAuthenticationHelp(helpMsgId, helpString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        callback.onAuthenticationSucceeded(result.getCryptoObject().getCipher());
                    }
                }, null);
    }

    /**
     * Stops listening for a fingerprint.
     */
    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
