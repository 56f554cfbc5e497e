/*
 * Static string helpers for hashing, AES-GCM encryption, Base64 and hex decoding, JSON list
 * flattening and TLS cipher-suite filtering. The hash methods run CryptoHelper digests over UTF-8
 * bytes and return single-line Base64. encryptString and decryptString mirror each other, each
 * building its cipher from the same key string. The only shared mutable state is the cipher-suite
 * list cached by the synchronized getEnabledCipherSuites.
 */
package com.garrobex.emalib.util;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Base64;

import app.device2.ServiceException;
import app.device2.ServiceFailureException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public final class StringCrypto {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    public static String hashSha256(String input) throws ServiceException {
        try {
            // A null input fails in getBytes with NullPointerException. NO_WRAP below keeps the
            // Base64 text on a single line.
            byte[] digest = new CryptoHelper().hashBytes(input.getBytes(CHARSET), CryptoHelper.DigestAlgorithm.SHA256, 11);
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new ServiceFailureException("Failed to calculate string hash: " + e.getMessage(), e);
        }
    }

    private static final String[] weakCipherSuites = {
            "SSL_RSA_EXPORT_WITH_RC4_40_MD5", "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
            "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA",
            "SSL_DH_anon_EXPORT_WITH_RC4_40_MD5", "SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA",
            "TLS_RSA_EXPORT_WITH_RC4_40_MD5", "TLS_RSA_EXPORT_WITH_DES40_CBC_SHA",
            "TLS_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5",
            "TLS_RSA_EXPORT_WITH_RC2_CBC_40_MD5"
    };

    private static List<String> enabledCipherSuites;

    /**
     * The first call fixes the result: later calls return the same cached ArrayList whatever array
     * they pass, and a null array on the first call caches an empty list. Every caller shares that
     * one list object.
     */
    public static synchronized List<String> getEnabledCipherSuites(String[] supportedCipherSuites) {
        if (enabledCipherSuites == null) {
            enabledCipherSuites = filterCipherSuites(supportedCipherSuites, Arrays.asList(weakCipherSuites));
        }
        return enabledCipherSuites;
    }

    /**
     * A null supported array gives a new empty list, and a null filter gives an unfiltered copy.
     * Otherwise removeAll drops every entry equal to a filter entry and keeps the rest in their
     * original order.
     */
    public static List<String> filterCipherSuites(String[] supportedCipherSuites,
                                                  List<String> filter) {
        if (supportedCipherSuites == null) {
            return new ArrayList<>();
        }

        List<String> cipherSuites = new ArrayList<>(Arrays.asList(supportedCipherSuites));

        if (filter == null) {
            return cipherSuites;
        }

        cipherSuites.removeAll(filter);

        return cipherSuites;
    }

    public static String hashSha512(String input) throws ServiceException {
        try {
            byte[] digest = new CryptoHelper().hashBytes(input.getBytes(CHARSET),
                                                      CryptoHelper.DigestAlgorithm.SHA512,
                                                      2);
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new ServiceFailureException("Failed to calculate string hash: " + e.getMessage(), e);
        }
    }

    // Interleaves the bytes, taking them alternately from the front and the back of the input.
    private static byte[] reorderBytes(byte[] input) {
        // For the bytes a b c d e the loop writes a e b d c, and for a b c d it writes a d b c.
        // The front != back test skips the second write for the middle byte of an odd count, whose
        // slot out + 1 would lie past the end of output.
        byte[] output = new byte[input.length];
        int back = input.length - 1;
        int front = 0;
        int out = 0;
        while (front <= back) {
            output[out] = input[front];
            if (front != back) output[out + 1] = input[back];
            front++;
            back--;
            out += 2;
        }
        return output;
    }

    public static String unquoteJsonList(String jsonList) {
        if (TextUtils.isEmpty(jsonList)) {
            return jsonList;
        }
        // Strips the brackets and turns each "," boundary into CRLF. The closing quote of every
        // element except the last stays just before that break, and the loop below removes it.
        jsonList = jsonList.replace("[\"", "");
        jsonList = jsonList.replace("\"]", "");
        jsonList = jsonList.replace(",\"", "\r\n");

        // Drops unescaped quotes and unescapes escaped ones.
        int start = 0;
        int index = 0;
        // Example: ["a","b\"c"] arrives here as a" CRLF b\"c. The quote after a is removed; then
        // the backslash before the second quote is removed, and start already points past that
        // shifted quote, so the result is a CRLF b"c. A quote at index 0 is kept and stepped over.
        while ((index = jsonList.indexOf('"', start)) != -1) {
            if (index > 0 && jsonList.charAt(index-1) != '\\') {
                jsonList = jsonList.substring(0, index) + jsonList.substring(index+1);
                start = index;
            }
            else if ((index > 0)) {
                jsonList = jsonList.substring(0, index-1) + jsonList.substring(index);
                start = index;
            }
            else {
                start= index + 1;
            }
        }

        return jsonList;
    }

    @SuppressLint("GetInstance")
    public static String encryptString(String cryptoKey, String source) throws ServiceException {
        String result;

        // A null or empty source is returned unchanged without any key check; only non-empty text
        // needs a non-empty cryptoKey.
        if (!TextUtils.isEmpty(source)) {
            if (TextUtils.isEmpty(cryptoKey))
                throw new ServiceFailureException("String crypto key is empty");

            try {
                CryptoHelper cryptoHelper = new CryptoHelper();
                Cipher cipher = cryptoHelper.getCipher(CryptoHelper.CipherAlgorithm.ALGORITHM_AES_GCM_NOPADDING,
                                                    Cipher.ENCRYPT_MODE, cryptoHelper.createAesKey(cryptoKey),
                                                    cryptoHelper.createGcmParameterSpec(cryptoKey));
                // Encrypts the platform-default-charset bytes of source. Base64.DEFAULT adds line
                // breaks to long output, unlike the NO_WRAP hashes.
                byte[] cipherEncrypt = cipher.doFinal(source.getBytes());

                result = new String(Base64.encode(cipherEncrypt, Base64.DEFAULT));
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException |
                     BadPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
                throw new ServiceFailureException("Failed to encrypt string: " + e.getMessage(), e);
            }
        } else {
            result = source;
        }

        return result;
    }

    public static boolean isAllZeros(String str) {
        Pattern allZerosPattern = Pattern.compile("^0+$");
        return allZerosPattern.matcher(str).matches();
    }

    /**
     * String.replace removes every occurrence of prefix, not only a leading one, before the hex is
     * parsed.
     */
    public static byte[] hexToBytesRemoving(String dGuid, String prefix) {
        String stringWithoutPrefix = dGuid.replace(prefix, "");
        return hexToBytes(stringWithoutPrefix);
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first: "0aFF" gives 0x0A and (byte)
     * 0xFF, which is -1. An odd length makes charAt(i + 1) throw StringIndexOutOfBoundsException
     * on the last digit.
     */
    public static byte[] hexToBytes(String dGuid) {
        int length = dGuid.length();
        byte[] data = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            data[i / 2] = (byte) ((Character.digit(dGuid.charAt(i), 16) << 4)
                                 + Character.digit(dGuid.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Malformed Base64 surfaces as IllegalArgumentException and is rethrown as
     * common.DecodeException. The decoded bytes are read as UTF-8.
     */
    public static String decode(String value) throws common.DecodeException {
        try {
            return new String(Base64.decode(value, Base64.DEFAULT), CHARSET);
        } catch (IllegalArgumentException e) {
            throw new common.DecodeException("Value is not Base64: " + e.getMessage(), e);
        }
    }

    /**
     * Applies reorderBytes to the text bytes before Base64-decoding them. Unlike decode, malformed
     * input throws an unwrapped IllegalArgumentException.
     */
    public static String decodeReordered(String input) {
        byte[] decoded = Base64.decode(reorderBytes(input.getBytes()), Base64.DEFAULT);
        return new String(decoded);
    }

    @SuppressLint("GetInstance")
    public static String decryptString(String cryptoKey, String source) throws ServiceException {
        String result;

        // A null or empty source passes straight through, as in encryptString. Otherwise the
        // Base64 text is decoded first and then decrypted with a cipher rebuilt from the same
        // cryptoKey.
        if (!TextUtils.isEmpty(source)) {
            if (TextUtils.isEmpty(cryptoKey))
                throw new ServiceFailureException("String crypto key is empty");

            try {
                CryptoHelper cryptoHelper = new CryptoHelper();
                Cipher cipher = cryptoHelper.getCipher(CryptoHelper.CipherAlgorithm.ALGORITHM_AES_GCM_NOPADDING,
                                                    Cipher.DECRYPT_MODE, cryptoHelper.createAesKey(cryptoKey),
                                                    cryptoHelper.createGcmParameterSpec(cryptoKey));
                byte[] dec = cipher.doFinal(Base64.decode(source.getBytes(), Base64.DEFAULT));
                result = new String(dec);
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException |
                     BadPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
                // A GCM tag mismatch from a wrong key or altered text arrives as
                // AEADBadTagException, a BadPaddingException, and is wrapped here like the other
                // cipher failures.
                throw new ServiceFailureException("Failed to decrypt string: " + e.getMessage(), e);
            }
        } else {
            result = source;
        }

        return result;
    }
}
