package com.garrobex.emalib.util;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

import exceptions.EncryptionException;

/**
 * Encryption of strings and serialized stores through CryptoHelper.
 */
public final class CryptoUtils {
    public static final Charset charset = StandardCharsets.UTF_8;

    /**
     * Encrypts the text under a key and IV derived from it and gives the result as lower-case hex, so
     * it can serve as a file name: the same text always gives the same name.
     */
    public static String encryptToHex(String text) throws EncryptionException {
        try {
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, text).doFinal(text.getBytes(charset));
            StringBuilder hex = new StringBuilder(encrypted.length * 2);
            for (byte b : encrypted) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Failed to encrypt string: " + e.getMessage(), e);
        }
    }

    /**
     * Encrypts the bytes' Base64 text with AES-GCM under a key and IV derived from the password, as
     * Base64 text: the form of StringCrypto.encryptString over KeyStoreUtils.storeToBase64, which
     * ProvisioningHelper puts in the same extras. toKeyBytes with the same password gives the bytes back.
     */
    public static String encryptString(String password, byte[] clearBytes) throws EncryptionException {
        try {
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, password).doFinal(Base64.encode(clearBytes, Base64.DEFAULT)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException("Failed to encrypt data: " + e.getMessage(), e);
        }
    }

    /**
     * Decrypts what encryptString made with the same password. A wrong password or damaged data
     * fails as an IOException, like any store that can't be read.
     */
    public static byte[] toKeyBytes(String password, String encrypted) throws IOException {
        try {
            return Base64.decode(cipher(Cipher.DECRYPT_MODE, password).doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), Base64.DEFAULT);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("Failed to decrypt data: " + e.getMessage(), e);
        }
    }

    private static Cipher cipher(int mode, String password) throws GeneralSecurityException {
        CryptoHelper cryptoHelper = new CryptoHelper();
        return cryptoHelper.getCipher(CryptoHelper.CipherAlgorithm.ALGORITHM_AES_GCM_NOPADDING, mode,
                cryptoHelper.createAesKey(password), cryptoHelper.createGcmParameterSpec(password));
    }
}
