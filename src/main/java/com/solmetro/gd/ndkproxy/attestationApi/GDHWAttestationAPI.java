package com.solmetro.gd.ndkproxy.attestationApi;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.utility.ResultSender;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;

/**
 * Hardware attestation: a key made in the Android key store with the server's challenge, whose
 * certificate chain proves it, is handed to the result sender of the subclass.
 */
public abstract class GDHWAttestationAPI {
    private static final String KEY_ALIAS = "GDHWAttestationKey";

    protected abstract ResultSender createResultSender();

    /**
     * Called by the native library with the challenge to attest.
     */
    public void attest(byte[] challenge) {
        ResultSender sender = createResultSender();
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAttestationChallenge(challenge)
                    .build());
            generator.generateKeyPair();
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Certificate[] chain = keyStore.getCertificateChain(KEY_ALIAS);
            byte[][] encoded = new byte[chain.length][];
            for (int i = 0; i < chain.length; i++) {
                encoded[i] = chain[i].getEncoded();
            }
            sender.sendResult(true, encoded);
        } catch (GeneralSecurityException | IOException e) {
            GDLog.DBGPRINTF(12, "GDHWAttestationAPI: attestation failed: " + e + "\n");
            sender.sendResult(false, null);
        }
    }
}
