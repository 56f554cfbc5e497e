/*
 * Thin Java front for native cryptography. Each public static method checks its byte-array inputs,
 * hands them to the matching private native method and returns that result unchanged. Null or
 * empty arrays are rejected with IllegalArgumentException before any native call; generateNonce,
 * getRandomStringBase64 and randomNumber32Bits take no such check. The class keeps no state and
 * cannot be instantiated.
 */
package com.solmetro.gt.ndkproxy.crypto;

import com.solmetro.gd.storage.StringConcat;

public class GTCrypto {
    private static native byte[] _extractPublicKey(byte[] certificate);
    private static native void _generateKeyPair(byte[][] result, int size);
    private static native byte[] _generateNonce();
    private static native byte[] _generateSelfSignedCertB64(byte[][] keyPair, int daysBefore, int daysAfter, String cn);
    private static native byte[] _getRandomStringBase64(int len);
    private static native int _randomNumber32Bits();
    private static native byte[] _sign(byte[] data, byte[] key);
    private static native boolean _verify(byte[] data, byte[] signature, byte[] publicKey);

    private GTCrypto() {
        // prevent instantiation
    }

    public static byte[] extractPublicKey(byte[] certificateData) {
        validateByteArray(certificateData, "certificate data");
        return _extractPublicKey(certificateData);
    }

    public static byte[][] generateKeyPair(int keySize) {
        // The native call fills this two-slot array in place; generateSelfSignedCertB64 later
        // expects slot 0 to be the public key and slot 1 the private key.
        byte[][] result = new byte[2][];

        _generateKeyPair(result, keySize);

        return result;
    }

    public static byte[] generateNonce() {
        return _generateNonce();
    }

    public static byte[] generateSelfSignedCertB64(byte[][] keyPair, int daysBefore, int daysAfter, String commonName) {
        // Requires exactly two entries, checked before the slots are read, so a short array fails
        // with a clear message instead of an index error.
        if (keyPair == null || keyPair.length != 2) {
            throw new IllegalArgumentException("keyPair must consist of a public and a private key");
        }
        validateByteArray(keyPair[0], "public key");
        validateByteArray(keyPair[1], "private key");

        return _generateSelfSignedCertB64(keyPair, daysBefore, daysAfter, commonName);
    }

    public static byte[] getRandomStringBase64(int len) {
        return _getRandomStringBase64(len);
    }

    public static int randomNumber32Bits() {
        return _randomNumber32Bits();
    }

    public static byte[] sign(byte[] data, byte[] privateKey) {
        validateByteArray(data, "signing data");
        validateByteArray(privateKey, "private key");

        return _sign(data, privateKey);
    }

    /**
     * Shared precondition for every checked input: a null or zero-length array throws, with the
     * name joined to " missing" in the message, e.g. "public key missing".
     */
    private static void validateByteArray(byte[] data, String name) {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException(StringConcat.concat(name, " missing"));
        }
    }

    public static boolean verify(byte[] data, byte[] signature, byte[] publicKey) {
        validateByteArray(data, "verify data");
        validateByteArray(signature, "signature");
        validateByteArray(publicKey, "public key");

        return _verify(data, signature, publicKey);
    }
}
