package com.solmetro.gd.ndkproxy.auth.handler;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.solmetro.gd.ndkproxy.auth.GDFingerprintAuthenticationCallback;
import com.solmetro.gd.ndkproxy.auth.android.AuthenticationCallback;
import com.solmetro.gd.ndkproxy.auth.android.BBDAndroidMAuthenticator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Common part of the fingerprint authentication handlers: a key in the Android key store that only
 * a fingerprint unlocks, and the crypto logic run once the fingerprint has unlocked the cipher.
 */
public abstract class AbstractCommonAuthenticationHandler {
    private static final String KEY_NAME = "GDFingerprintKey";
    private static final String TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;

    private final KeyStore keyStore;
    protected BBDAndroidMAuthenticator bbdAndroidAuthenticator;
    protected CryptoLogic decryptCryptoLogic;
    protected CryptoLogic encryptCryptoLogic;
    protected boolean isListening;

    protected AbstractCommonAuthenticationHandler() throws IOException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
    }

    protected abstract CryptoLogic obtainDecryptCryptologic(GDFingerprintAuthenticationCallback callback,
                                                            byte[] salt, byte[] ciphertext);

    protected abstract CryptoLogic obtainEncryptCryptologic(GDFingerprintAuthenticationCallback callback,
                                                            byte[] plaintext);

    /**
     * Encrypts the plaintext once a fingerprint unlocks the key; the payload goes to the callback.
     */
    public void encrypt(GDFingerprintAuthenticationCallback callback, byte[] plaintext)
            throws GeneralSecurityException {
        startListening(obtainEncryptCryptologic(callback, plaintext));
    }

    /**
     * Decrypts the ciphertext, the salt being its IV, once a fingerprint unlocks the key.
     */
    public void decrypt(GDFingerprintAuthenticationCallback callback, byte[] salt, byte[] ciphertext)
            throws GeneralSecurityException {
        startListening(obtainDecryptCryptologic(callback, salt, ciphertext));
    }

    public void stopListening() {
        bbdAndroidAuthenticator.cancel();
        isListening = false;
    }

    private void startListening(CryptoLogic cryptoLogic) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cryptoLogic.initCipher(cipher, obtainKey());
        isListening = true;
        bbdAndroidAuthenticator.authenticate(cipher, (AuthenticationCallback) cryptoLogic);
    }

    private SecretKey obtainKey() throws GeneralSecurityException {
        SecretKey key = (SecretKey) keyStore.getKey(KEY_NAME, null);
        if (key == null) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true)
                    .build());
            key = keyGenerator.generateKey();
        }
        return key;
    }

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
