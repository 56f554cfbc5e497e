package com.solrator.identityGuard.mobilesc.sdk.crypto.common;

import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * PBKDF2 (PKCS #5 v2, HMAC-SHA1) key derivation over the raw password bytes.
 */
public class Pbkdf2KeyDerivation {

    public byte[] deriveKey(byte[] password, byte[] salt, int iterations, int keyLength) {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator();
        generator.init(password, salt, iterations);
        return ((KeyParameter) generator.generateDerivedParameters(keyLength * 8)).getKey();
    }
}
