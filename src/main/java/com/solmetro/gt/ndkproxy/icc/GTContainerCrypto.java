/*
 * Holds one side of a key agreement and the key material that comes from it. A constructor runs
 * one of two native init routines (P-521 or the other variant). setRemotePublicKey then gives the
 * peer's public key and the local private key to native code, zeroes the private key and drops it,
 * so each instance can agree only once. _publicKey and _derivedKey are never assigned in Java;
 * they are read after the native calls. The derived key feeds the encrypt, decrypt and
 * key-derivation calls, and signData backs both signature creation and the byte comparisons in
 * verifyRemoteSignature.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.util.Base64;

import com.solmetro.gd.logging.ConcatLogger;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.Arrays;

public final class GTContainerCrypto {
    private static String TAG = "GTContainerCrypto";
    private byte _privateKey[];
    private byte _publicKey[];
    private byte _remotePublicKey[];
    private byte _sharedKey[];
    private byte _derivedKey[];
    /**
     * Expected public key sizes in bytes checked by the tests: 97 in the non-P521 mode and 133
     * with P521; derived keys are expected to be 32 bytes.
     */
    private static final int kPublicKeyLenExp = 97;
    private static final int kPublicKeyLenP521Exp = 133;
    private static final int kDerivedKeyLenExp = 32;

    public GTContainerCrypto() {
        this(true);
    }

    /**
     * true selects initWithP521 and false selects initWithInts; the no-argument constructor passes
     * true.
     */
    public GTContainerCrypto(boolean useP521) {
        if (useP521) {
            initWithP521();
        } else {
            initWithInts();
        }
    }

    /**
     * Runs the P-521 exchange test and then the encryption test, stopping at the first failure.
     * Each test returns null on success or an error text, which is rethrown so the catch turns it
     * into the returned result; "PASSED" only when both pass.
     */
    private static String performInternalTests(String testName, String testParams, String testData) {
        ConcatLogger.log("performInternalTests(", testName, ") IN\n", 16, TAG);
        String result;
        try {
            String dhResult = testGTContainerDHwithP521();
            if (dhResult != null) {
                throw new Exception(dhResult);
            }

            String encryptionResult = testGTContainerEncryption();
            if (encryptionResult != null) {
                throw new Exception(encryptionResult);
            }

            result = "PASSED";
        } catch (Exception e) {
            result = e.getMessage();
        }

        ConcatLogger.log("performInternalTests() OUT:", result, "\n", 16, TAG);
        return result;
    }

    private static native void prepareForTests();

    private static String testGTContainerDH() {
        GTLog.DBGPRINTF(16, TAG, "testGTContainerDH() IN\n");

        // Non-P521 mode, so both public keys must be 97 bytes long.
        String result = GTContainerCrypto.verifyGTContainerDH(new GTContainerCrypto(false), new GTContainerCrypto(false),
                kPublicKeyLenExp, false);

        GTLog.DBGPRINTF(16, TAG, "testGTContainerDH() OUT\n");

        return result;
    }

    private static String testGTContainerDHwithP521() {
        GTLog.DBGPRINTF(16, TAG, "testGTContainerDHwithP521() IN\n");

        String result = GTContainerCrypto.verifyGTContainerDH(new GTContainerCrypto(true), new GTContainerCrypto(true),
                kPublicKeyLenP521Exp, true);

        GTLog.DBGPRINTF(16, TAG, "testGTContainerDHwithP521() OUT\n");

        return result;
    }

    private static String testGTContainerEncryption() {
        GTLog.DBGPRINTF(16, TAG, "testGTContainerEncryption() IN\n");
        // Both instances use the default P-521 mode.
        GTContainerCrypto crypto1 = new GTContainerCrypto();
        GTContainerCrypto crypto2 = new GTContainerCrypto();

        try {
            // Each side gets the other's public key; this uses up each private key, so neither
            // instance can run the exchange again.
            crypto1.setRemotePublicKey(crypto2.getPublicKey());
            crypto2.setRemotePublicKey(crypto1.getPublicKey());
        } catch (Exception e) {
            e.printStackTrace();
            return e.getMessage();
        }

        byte[] derivedKey1 = crypto1.getDerivedKey();
        byte[] derivedKey2 = crypto2.getDerivedKey();
        if (!Arrays.equals(derivedKey1, derivedKey2)) {
            return "derived keys don't match";
        }

        byte[] sampleData = "Sample data we going to first encrypt and then decrypt to check all is good".getBytes();
        // Encrypts with side 1's derived key and decrypts with side 2's, so the round trip
        // succeeds only if the two sides agreed on the same key.
        byte[] encrypted = crypto1.encryptDataUsingDerivedKey(sampleData, derivedKey1);
        if (encrypted == null) {
            return "encrypted data should not be nil";
        }

        byte[] decrypted = crypto1.decryptDataUsingDerivedKey(encrypted, derivedKey2);
        if (decrypted == null) {
            return "decrypted data should not be nil";
        }

        if (!Arrays.equals("Sample data we going to first encrypt and then decrypt to check all is good".getBytes(),
                decrypted)) {
            return "decrypted data doesn't match";
        }

        GTLog.DBGPRINTF(16, TAG, "testGTContainerEncryption() OUT\n");

        return null;
    }

    /**
     * Checks in this order: both public keys are non-null and publicKeyLen bytes long, the
     * exchange succeeds, both derived keys are non-null and 32 bytes long, and the two derived
     * keys are equal. Returns the first failure message, or null when all checks pass.
     */
    private static String verifyGTContainerDH(GTContainerCrypto cp1, GTContainerCrypto cp2,
                                              int publicKeyLen, boolean useP521) {
        GTLog.DBGPRINTF(16, TAG, "verifyGTContainerDH() IN\n");
        byte[] publicKey1 = cp1.getPublicKey();
        if (publicKey1 == null) {
            return "public key should not be nil";
        }

        GTLog.DBGPRINTF(16, TAG, "verifyGTContainerDH() publicKey1.length=" + publicKey1.length + "\n");
        if (publicKey1.length != publicKeyLen) {
            return "size of the public key does not match expected size";
        }

        byte[] publicKey2 = cp2.getPublicKey();
        if (publicKey2 == null) {
            return "public key should not be nil";
        }

        GTLog.DBGPRINTF(16, TAG, "verifyGTContainerDH() publicKey2.length=" + publicKey2.length + "\n");
        if (publicKey2.length != publicKeyLen) {
            return "size of the public key does not match expected size";
        }

        // An exception here comes from setRemotePublicKey, for instance when an instance has
        // already done its exchange; its message becomes the failure result.
        try {
            cp1.setRemotePublicKey(publicKey2);
            cp2.setRemotePublicKey(publicKey1);
        } catch (Exception e) {
            return e.getMessage();
        }

        byte[] derivedKey1 = cp1.getDerivedKey();
        if (derivedKey1 == null) {
            return "derived key 1 should not be nil";
        }

        GTLog.DBGPRINTF(16, TAG, "verifyGTContainerDH() derivedKey1.length=" + derivedKey1.length + "\n");
        if (derivedKey1.length != kDerivedKeyLenExp) {
            return "derived key 1 length doesn't match";
        }

        byte[] derivedKey2 = cp2.getDerivedKey();
        if (derivedKey2 == null) {
            return "derived key 2 should not be nil";
        }

        GTLog.DBGPRINTF(16, TAG, "verifyGTContainerDH() derivedKey2.length=" + derivedKey2.length + "\n");
        if (derivedKey2.length != kDerivedKeyLenExp) {
            return "derived key 2 length doesn't match";
        }

        GTLog.DBGPRINTF(16, TAG, "GDClient.verifyGTContainerDH(): derivedKey1:" + new String(derivedKey1) + "\n");
        GTLog.DBGPRINTF(16, TAG, "GDClient.verifyGTContainerDH(): derivedKey2:" + new String(derivedKey2) + "\n");
        if (!Arrays.equals(derivedKey1, derivedKey2)) {
            return "derived keys don't match";
        }

        GTLog.DBGPRINTF(16, TAG, "verifyGTContainerDH() OUT\n");

        return null;
    }

    /**
     * Passes this instance's public key as the signData key argument and the Base64-decoded
     * signdata as the data, then Base64-encodes the result with default flags (0). Returns null if
     * no public key is held.
     */
    public String createPublicKeySignature(String signdata) {
        GTLog.DBGPRINTF(16, TAG, "createPublicKeySignature\n");
        if (_publicKey == null) {
            return null;
        }

        return Base64.encodeToString(signData(_publicKey, Base64.decode(signdata, 0)), 0);
    }

    public String createSignature(String signdata, byte[] key) {
        GTLog.DBGPRINTF(16, TAG, "createSignature\n");
        if (key == null) {
            return null;
        }

        return Base64.encodeToString(signData(key, Base64.decode(signdata, 0)), 0);
    }

    /**
     * Same as the String overload, but the data is taken as raw bytes with no Base64 decode of the
     * input.
     */
    public String createSignature(byte[] data, byte[] key) {
        GTLog.DBGPRINTF(16, TAG, "createSignature byteArray\n");
        if (key == null) {
            return null;
        }

        return Base64.encodeToString(signData(key, data), 0);
    }

    public native byte[] decryptDataUsingCCM(byte[] cipherText, byte[] key);

    public native byte[] decryptDataUsingDerivedKey(byte[] cipherText, byte[] key);

    /**
     * Needs a completed exchange: returns null while _derivedKey is unset, otherwise native code
     * derives a key from it and the salt.
     */
    public byte[] deriveKeyFromDHSharedKey(String salt) {
        GTLog.DBGPRINTF(16, TAG, "deriveKeyFromDHSharedKey\n");
        if (_derivedKey == null) {
            return null;
        }

        return nativeDeriveKeyFromDHSharedKey(salt, _derivedKey);
    }

    public native byte[] encryptDataUsingCCM(byte[] plainText, byte[] key, String associatedData);

    public native byte[] encryptDataUsingDerivedKey(byte[] plainText, byte[] key);

    /**
     * Hands out a copy so callers cannot change the held key; null before the native code has set
     * it. The other key getters follow the same rule.
     */
    public byte[] getDerivedKey() {
        if (_derivedKey == null) {
            return null;
        }

        return _derivedKey.clone();
    }

    public byte[] getPublicKey() {
        if (_publicKey == null) {
            return null;
        }

        return _publicKey.clone();
    }

    public byte[] getRemotePublicKey() {
        if (_remotePublicKey == null) {
            return null;
        }

        return _remotePublicKey.clone();
    }

    native void initWithInts();

    native void initWithP521();

    public native byte[] nativeDeriveKeyFromDHSharedKey(String salt, byte[] key);

    native void setRemotePublic521(byte[] remotePublicKey, byte[] privateKey);

    /**
     * One-shot: the private key is used up here, so a second call finds _privateKey null and
     * throws. The caller's array itself is stored, not a copy.
     */
    public void setRemotePublicKey(byte[] key) throws Exception {
        GTLog.DBGPRINTF(16, TAG, "setRemotePublicKey IN\n");

        if (_privateKey == null) {
            throw new Exception("Remote public key can be set only once");
        }

        _remotePublicKey = key;
        setRemotePublic521(key, _privateKey);
        // Zeroes the private key bytes before dropping the reference, so the secret does not stay
        // in the array after the native agreement has used it.
        Arrays.fill(_privateKey, ((byte) 0));
        GTLog.DBGPRINTF(16, TAG, "setRemotePublicKey() -- nullifying...\n");
        _privateKey = null;

        GTLog.DBGPRINTF(16, TAG, "setRemotePublicKey OUT\n");
    }

    public native byte[] signData(byte[] key, byte[] data);

    /**
     * Recomputes a value with signData, using toSign as the key argument and the Base64-decoded
     * key as the data. It then compares that value byte for byte with the decoded signed string
     * and returns true only on an exact match.
     */
    public boolean verifyRemoteSignature(String signed, byte[] toSign, String key) {
        GTLog.DBGPRINTF(16, TAG, " verifyRemoteSignature\n");
        boolean matches = Arrays.equals(signData(toSign, Base64.decode(key, 0)), Base64.decode(signed, 0));

        GTLog.DBGPRINTF(16, TAG, " verifyRemoteSignature comparison =" + matches + "\n");

        return matches;
    }

    /**
     * Same check without decoding the key: publicKeyChallenge is the signData key argument and key
     * is the data.
     */
    public boolean verifyRemoteSignature(String signature, byte[] publicKeyChallenge, byte[] key) {
        GTLog.DBGPRINTF(16, TAG, " verifySignature byte\n");
        boolean matches = Arrays.equals(signData(publicKeyChallenge, key), Base64.decode(signature, 0));

        GTLog.DBGPRINTF(16, TAG, " verifySignature byte comparison =" + matches + "\n");

        return matches;
    }
}
