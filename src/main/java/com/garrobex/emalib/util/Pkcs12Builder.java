package com.garrobex.emalib.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;

/**
 * Packs a certificate with its private key, given as PKCS#8 DER bytes, either into a PKCS#12
 * store or into a PEM bundle.
 */
public class Pkcs12Builder {

    /**
     * Returns the bytes of a PKCS#12 store that holds the key under keyAlias with the chain,
     * protected by storePassword. certAlias names the leaf certificate, which is chain[0].
     */
    public SecureCharValue createPkcs12(String certAlias, X509Certificate certificate, String keyAlias,
                                        SecureCharValue key, Certificate[] chain, SecureCharValue storePassword)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
            InvalidKeySpecException {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        final char[] password = storePassword.getChars() != null ? storePassword.getChars() : new char[0];
        keyStore.setKeyEntry(keyAlias, toPrivateKey(certificate, key), password, chain);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        keyStore.store(out, password);
        return new SecureCharValue(out.toByteArray());
    }

    /**
     * Returns a PEM bundle: the private key, the certificate, then the Base64 CA certificates in
     * the order given.
     */
    public SecureCharValue createPemPkcs12(X509Certificate certificate, SecureCharValue key, List<String> caCertData)
            throws CertificateException {
        final StringBuilder pem = new StringBuilder();
        appendPem(pem, "PRIVATE KEY", Base64.encodeToString(key.getUtf8Bytes(), Base64.NO_WRAP));
        appendPem(pem, "CERTIFICATE", Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
        if (caCertData != null) {
            for (String caCert : caCertData) {
                appendPem(pem, "CERTIFICATE", caCert);
            }
        }
        final char[] chars = new char[pem.length()];
        pem.getChars(0, pem.length(), chars, 0);
        pem.setLength(0);
        return new SecureCharValue(chars);
    }

    private static PrivateKey toPrivateKey(X509Certificate certificate, SecureCharValue key)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(certificate.getPublicKey().getAlgorithm())
                .generatePrivate(new PKCS8EncodedKeySpec(key.getUtf8Bytes()));
    }

    private static void appendPem(StringBuilder pem, String type, String base64) {
        pem.append("-----BEGIN ").append(type).append("-----\n")
                .append(base64.replaceAll("\\s", "").replaceAll("(.{64})", "$1\n"));
        if (pem.charAt(pem.length() - 1) != '\n') {
            pem.append('\n');
        }
        pem.append("-----END ").append(type).append("-----\n");
    }
}
