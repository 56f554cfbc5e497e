/*
 * Accepts a TLS session only when HostnameMatcher.matchesCertificate finds the configured expected
 * name in the subject of the peer's first certificate as whole name components. The hostname the
 * caller passes to verify is not consulted.
 */
package app.proxy;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Verify the subject of the peer's leaf certificate against the {@link #expectedHostname}.
 */
public class ExpectedHostnameVerifier implements HostnameVerifier {

    private final String expectedHostname;

    public ExpectedHostnameVerifier(String expectedHostname) {
        this.expectedHostname = expectedHostname;
    }

    /**
     * Value equality on expectedHostname lets containing objects such as ServerConfig compare
     * verifiers by configuration.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ExpectedHostnameVerifier.class != o.getClass()) return false;

        ExpectedHostnameVerifier that = (ExpectedHostnameVerifier) o;

        return new org.apache.commons.lang.builder.EqualsBuilder().
                append(this.expectedHostname, that.expectedHostname).
                isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().
                append(this.expectedHostname).
                toHashCode();
    }

    /**
     * A fixed label, identical for every instance.
     */
    @Override
    final public String toString() {
        return "ZED_CLIENT_HOSTNAME_VERIFIER";
    }

    @Override
    public boolean verify(String hostname, SSLSession sslSession) {
        // Starts false, so a null expectedHostname or an SSLException from getPeerCertificates,
        // such as for an unverified peer, both yield false.
        boolean isMatched = false;
        try {
            Certificate[] certificateChain = sslSession.getPeerCertificates();

            // only the leaf certificate is checked
            X509Certificate leafCert = (X509Certificate) certificateChain[0];

            if (expectedHostname != null)
                isMatched = HostnameMatcher.matchesCertificate(expectedHostname, leafCert);
        } catch (SSLException e) {
            //no-op since isMatched initialized to false already.
        }

        return isMatched;
    }
}
