/*
 * Holds an optional list of cipher suites and applies it to an SSLSocket. A given list is added to
 * the socket's enabled suites, while a null list lets StringCrypto.getEnabledCipherSuites choose
 * from the suites the socket already enables. Value equality over the list lets instances serve as
 * map keys.
 */
package app.proxy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

import com.garrobex.emalib.util.StringCrypto;

public class CipherSuiteSelector {

    private static final String[] ALLOWED_CIPHER_SUITES = new String[]{
            "TLS_RSA_WITH_AES_256_CBC_SHA",
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_RSA_WITH_AES_256_GCM_SHA384"};

    private final String[] cipherSuites;

    public CipherSuiteSelector(String[] cipherSuites) {
        this.cipherSuites = cipherSuites;
    }

    /**
     * EqualsBuilder compares the two arrays element by element, so separate arrays holding the
     * same suites in the same order are equal.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || CipherSuiteSelector.class != o.getClass()) return false;
        CipherSuiteSelector that = (CipherSuiteSelector) o;

        return new org.apache.commons.lang.builder.EqualsBuilder().
                append(this.cipherSuites, that.cipherSuites).
                isEquals();
    }

    /**
     * Hashes the array contents, consistent with equals.
     */
    public int hashCode() {
        return new HashCodeBuilder().
                append(this.cipherSuites).
                toHashCode();
    }

    public static String[] getAllowedCipherSuites() {
        return ALLOWED_CIPHER_SUITES;
    }

    public SSLSocket applyCipherSuites(SSLSocket socket) {
        if (this.getCipherSuites() != null) {
            // The result is a union: suites already enabled are never removed, duplicates collapse
            // in the set, and the original order is not kept.
            final Set<String> mergedSupportedCipherSuites =
                    new HashSet<>(Arrays.asList(socket.getEnabledCipherSuites()));
            mergedSupportedCipherSuites
                    .addAll(Arrays.asList(this.getCipherSuites()));
            socket.setEnabledCipherSuites(
                    mergedSupportedCipherSuites.toArray(new String[0]));
        } else {
            socket.setEnabledCipherSuites(
                    StringCrypto.getEnabledCipherSuites(socket.getEnabledCipherSuites())
                            .toArray(new String[0]));
        }
        return socket;
    }

    public String[] getCipherSuites() {
        return this.cipherSuites;
    }
}
