/*
 * Builds X.509 trust managers for subclasses and offers client-chain checks and certificate
 * fingerprints on top of them. createTrustManager puts either one given certificate or the
 * platform CA store into a KeyStore, then wraps it in a ChainTrustManager with the caller's update
 * time, key-usage and path options. Subclasses decide which manager is current through
 * getTrustManager, and validateClientCertificates asks for it on every call.
 */
package com.garrobex.emalib.util;

import app.device2.Utils;
import app.proxy.ChainTrustManager;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.X509TrustManager;

public abstract class BaseTrustManagerFactory {
    protected abstract X509TrustManager getTrustManager() throws CertificateException;

    protected BaseTrustManagerFactory() {
    }

    protected final X509TrustManager createTrustManager(Certificate certificate,
                                                        String authType,
                                                        Date nextUpdateTime,
                                                        ExtendedKeyUsage extendedKeyUsage,
                                                        boolean enableTrustWorkAroundForUserCert,
                                                        boolean enablePathValidator)
                                   throws CertificateException {

        KeyStore trustStore = createTrustStore(certificate, authType);
        return new ChainTrustManager(trustStore,
                                     nextUpdateTime,
                                     extendedKeyUsage,
                                     enableTrustWorkAroundForUserCert,
                                     enablePathValidator);
    }

    /**
     * A non-null certificate produces a store that holds it under the authType string as alias. A
     * null certificate falls back to the device CA store, and authType then plays no part.
     */
    private KeyStore createTrustStore(Certificate certificate, String authType) throws CertificateException {
        KeyStore trustStore;

        try {
            if (certificate != null) {
                trustStore = new KeyStoreUtils().readKeyStore(null, null);
                trustStore.setCertificateEntry(authType, certificate);
            } else {
                // The keystore must be loaded before its entries can be read. Passing null for
                // both stream and password loads it without a file.
                trustStore = KeyStore.getInstance("AndroidCAStore");
                trustStore.load(null, null);
            }

            return trustStore;
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            // Each checked failure becomes a CertificateException, matching what
            // createTrustManager declares, with the original exception kept as the cause.
            throw new CertificateException("Failed to create trustStore: " + e.getMessage(), e);
        }
    }

    /**
     * Fetches the manager from the subclass on each call, so a change of manager takes effect on
     * the next check. Failures from either step propagate to the caller.
     */
    public void validateClientCertificates(X509Certificate[] chain,
                                           String authType)
                throws CertificateException {
        getTrustManager().checkClientTrusted(chain, authType);
    }

    /**
     * Digests the DER encoding from getEncoded. It uses CryptoHelper's default digest when
     * usePreviousAlgorithm is true and SHA-256 otherwise, then returns the bytes as text through
     * Utils.toHex.
     */
    protected final String certificateFingerprint(X509Certificate certificate,
                                                  boolean usePreviousAlgorithm)
                           throws NoSuchAlgorithmException, CertificateEncodingException {
        byte[] certificateEncoded = certificate.getEncoded();
        CryptoHelper crypto = new CryptoHelper();
        byte[] fingerPrint = usePreviousAlgorithm
                ? crypto.hashWithDefault(certificateEncoded)
                : crypto.hashBytes(certificateEncoded, CryptoHelper.DigestAlgorithm.SHA256);
        return Utils.toHex(fingerPrint);
    }
}
