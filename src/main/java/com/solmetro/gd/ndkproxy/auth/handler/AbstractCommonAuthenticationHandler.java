package com.solmetro.gd.ndkproxy.auth.handler;

import com.solmetro.gd.ndkproxy.auth.GDFingerprintAuthenticationCallback;
import com.solmetro.gd.ndkproxy.auth.android.BBDAndroidMAuthenticator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;

/**
 * Common part of the fingerprint authentication handlers: the crypto logic run once a fingerprint
 * has unlocked the cipher.
 */
public abstract class AbstractCommonAuthenticationHandler {
    protected BBDAndroidMAuthenticator bbdAndroidAuthenticator;
    protected CryptoLogic decryptCryptoLogic;
    protected CryptoLogic encryptCryptoLogic;
    protected boolean isListening;

    protected AbstractCommonAuthenticationHandler() throws IOException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {
    }

    protected abstract CryptoLogic obtainDecryptCryptologic(GDFingerprintAuthenticationCallback callback,
                                                            byte[] salt, byte[] ciphertext);

    protected abstract CryptoLogic obtainEncryptCryptologic(GDFingerprintAuthenticationCallback callback,
                                                            byte[] plaintext);

    /**
     * The IV and ciphertext as one payload: the IV length, the IV, then the ciphertext.
     */
    protected byte[] toBlob(byte[] iv, byte[] ciphertext) {
        if (iv == null || ciphertext == null) {
            return null;
        }
        return ByteBuffer.allocate(4 + iv.length + ciphertext.length)
                .putInt(iv.length).put(iv).put(ciphertext).array();
    }

    /**
     * What to do with the cipher a fingerprint has unlocked.
     */
    protected abstract class CryptoLogic {
        private final GDFingerprintAuthenticationCallback callback;

        protected CryptoLogic(GDFingerprintAuthenticationCallback callback) {
            this.callback = callback;
        }

        protected GDFingerprintAuthenticationCallback getAuthenticationCallback() {
            return callback;
        }

        protected abstract void initCipher(Cipher cipher, SecretKey secretKey)
                throws InvalidAlgorithmParameterException, InvalidKeyException;

        protected abstract void transform(Cipher cipher)
                throws BadPaddingException, IllegalBlockSizeException;

        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            isListening = false;
        }

        public void onAuthenticationFailed() {
        }

        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        }

        public void onAuthenticationSucceeded(Cipher cipher) {
            isListening = false;
            try {
                transform(cipher);
            } catch (BadPaddingException | IllegalBlockSizeException e) {
                callback.onAuthenticationError(-1, e.getLocalizedMessage());
            }
        }

        protected void onFingerprintCancelled() {
            isListening = false;
        }
    }
}
