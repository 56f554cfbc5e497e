/*
 * Accepts a TLS session in two stages. HostnameMatcher.verifySession checks the session against
 * referenceIdentity with the default HTTPS hostname verifier. Only if certificateIdentity is set,
 * HostnameMatcher.matchesCertificate also checks the peer's first certificate subject against it.
 * Without a referenceIdentity the session is rejected and an error is logged, and the hostname
 * argument to verify is not used.
 */
package app.proxy;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

import logging.ReportLogger;

/**
 * Verify the SSL session against the reference identity and, when a certificate
 * identity is given, also the subject of the leaf certificate against it.
 */
public class MdmHostnameVerifier implements HostnameVerifier{

    private final ReportLogger logger = ReportLogger.getInstance();

    private final String certificateIdentity;
    private final String referenceIdentity;

    public MdmHostnameVerifier(String certificateIdentity, String referenceIdentity) {
        this.certificateIdentity = certificateIdentity;
        this.referenceIdentity = referenceIdentity;
    }

    /**
     * Equality covers both identities, so two verifiers built from the same pair compare equal
     * inside ServerConfig keys.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || MdmHostnameVerifier.class != o.getClass()) return false;

        MdmHostnameVerifier that = (MdmHostnameVerifier) o;

        return new org.apache.commons.lang.builder.EqualsBuilder().
                append(this.certificateIdentity, that.certificateIdentity).
                append(this.referenceIdentity, that.referenceIdentity).
                isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().
                append(this.certificateIdentity).
                append(this.referenceIdentity).
                toHashCode();
    }

    @Override
    final public String toString() {
        return "MDM_CLIENT_HOSTNAME_VERIFIER";
    }

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        // Stays false on any SSLException, including a peer whose certificates cannot be obtained.
        boolean isMatched = false;
        try {
            Certificate[] certificateChain = sslSession.getPeerCertificates();

            // only the leaf certificate is checked
            X509Certificate leafCert = (X509Certificate) certificateChain[0];
            if (referenceIdentity != null) {
                // The && short-circuits, so the subject check runs only after the session check
                // has passed.
                if (certificateIdentity != null)
                    isMatched = HostnameMatcher.verifySession(referenceIdentity, sslSession) &&
                            HostnameMatcher.matchesCertificate(certificateIdentity, leafCert);
                else
                    isMatched = HostnameMatcher.verifySession(referenceIdentity, sslSession);
            } else {
                logger.log(ReportLogger.errorLevel,
                             MdmHostnameVerifier.class,
                             "Error verifying certificate. The reference identifier is null.");
            }
        } catch (SSLException e) {
            //no-op since isMatched initialized to false already.
        }

        return isMatched;
    }
}
