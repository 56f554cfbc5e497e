package app.proxy;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import javax.net.ssl.X509TrustManager;

import com.garrobex.emalib.util.ExtendedKeyUsage;

public class ChainTrustManager implements X509TrustManager {

    /**
     * Validator used to build and validate certificate paths.
     */
    final private CertPathValidator validator;

    public ChainTrustManager(KeyStore trustStore, Date dateOverride,
                             ExtendedKeyUsage ekuRequirement,
                             boolean requireExtendedKeyUsage,
                             boolean revocationChecking) {
        this.validator = new CertPathValidator(trustStore, dateOverride,
                                               ekuRequirement, requireExtendedKeyUsage,
                                               revocationChecking);
    }

    /**
     * Re-order and trim the leading part of a certificate chain if out of order.
     *
     * @param chain The original certificate chain.
     * @return The ordered and trimmed certificate chain.
     */
    private X509Certificate[] orderAndTrimChain(X509Certificate[] chain) {
        int validLength = chain.length;
        X509Certificate[] orderedChain = chain;
        for (int i = 0; i < orderedChain.length; i++) {

            int nextIndex = i + 1;
            // Look for the issuer of this certificate further down and move it right after it
            boolean found = false;
            for (int j = i + 1; j < orderedChain.length; j++) {
                if (orderedChain[i].getIssuerX500Principal()
                        .equals(orderedChain[j].getSubjectX500Principal())) {
                    if (j != nextIndex) {
                        if (orderedChain == chain) {
                            orderedChain = chain.clone();
                        }
                        // Swap
                        X509Certificate tmp = orderedChain[j];
                        orderedChain[j] = orderedChain[nextIndex];
                        orderedChain[nextIndex] = tmp;
                    }
                    found = true;
                    break;
                }
            }
            // There's no point checking further through the list if we
            // didn't find a link in the chain
            if (!found) {
                validLength = nextIndex;
                break;
            }
        }

        // Skip the last cert if it is itself one of the trusted certificates
        if (validLength > 1) {
            X509Certificate lastCert = orderedChain[validLength - 1];
            if (isRootCertificate(lastCert))
                validLength--;
        }
        if (validLength != orderedChain.length)
            orderedChain = Arrays.copyOf(orderedChain, validLength);
        return orderedChain;
    }

    private boolean isRootCertificate(X509Certificate possibleRootCert) {
        X509Certificate[] trustedCerts = getAcceptedIssuers();
        boolean foundIssuer = false;
        for (X509Certificate cert : trustedCerts) {
            if (cert.getIssuerX500Principal().equals(possibleRootCert.getIssuerX500Principal())
                    && cert.getSubjectX500Principal()
                           .equals(possibleRootCert.getSubjectX500Principal())
                    && cert.getPublicKey().equals(possibleRootCert.getPublicKey())) {
                foundIssuer = true;
                break;
            }
        }
        return foundIssuer;
    }

    /**
     * Reorder, trim and validate the given certificate chain using the wrapped validator.
     *
     * @param chain The presented certificate chain.
     * @throws CertificateException Thrown if validation failed.
     */
    private void checkChain(X509Certificate[] chain) throws CertificateException {
        if (chain == null) {
            throw new IllegalArgumentException("chain == null");
        }

        if (chain.length < 1) {
            throw new IllegalArgumentException("chain is empty");
        }
        // try to reorder and trim the cert chain so that it can pass through validation
        X509Certificate[] orderedChain = orderAndTrimChain(chain);

        // After re-ordering and trimming we are left with a chain of length >=1.
        // Pass the first cert as the endEntity and the rest of them as intermediates to the validator
        X509Certificate endEntity = orderedChain[0];
        X509Certificate[] intermediates = Arrays.copyOfRange(orderedChain, 1, orderedChain.length);
        validator.buildAndValidate(endEntity, intermediates);
    }

    /**
     * Reorder, trim and validate the given certificate chain using the wrapped validator.
     *
     * @param chain    The presented certificate chain.
     * @param authType The name of the authentication type.
     * @throws CertificateException Thrown if validation failed.
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        checkChain(chain);
    }

    /**
     * Reorder, trim and validate the given certificate chain using the wrapped validator.
     *
     * @param chain    The presented certificate chain.
     * @param authType The name of the authentication type.
     * @throws CertificateException Thrown if validation failed.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
        checkChain(chain);
    }

    /**
     * Retrieve all of the trusted issuers supported by the wrapped validator.
     *
     * @return A list of all of the trusted issuers supported by the wrapped validator.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return validator.getAcceptedIssuers();
    }

}
