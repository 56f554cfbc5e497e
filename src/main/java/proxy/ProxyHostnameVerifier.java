package proxy;

import android.text.TextUtils;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import javax.security.auth.x500.X500Principal;

/**
 * Verifies the server reached through the proxy (bcp) by its certificate subject rather than by
 * host name when the activation gave a security trust claim (e.g. "OU=Sales"): the subject must
 * hold the claim and, when an enrollment reference id is known, that id too. Without a claim the
 * default host name check applies.
 */
public class ProxyHostnameVerifier implements HostnameVerifier {
    private final String securityTrustClaim;
    private final String enrollmentRefId;

    public ProxyHostnameVerifier(String securityTrustClaim, String enrollmentRefId) {
        this.securityTrustClaim = securityTrustClaim;
        this.enrollmentRefId = enrollmentRefId;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        if (TextUtils.isEmpty(securityTrustClaim)) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
        try {
            Certificate[] chain = session.getPeerCertificates();
            if (chain.length == 0 || !(chain[0] instanceof X509Certificate)) {
                return false;
            }
            String subject = ((X509Certificate) chain[0]).getSubjectX500Principal().getName(X500Principal.RFC2253);
            String claim = new X500Principal(securityTrustClaim).getName(X500Principal.RFC2253);
            return hasRdns(subject, claim)
                    && (TextUtils.isEmpty(enrollmentRefId) || subject.contains(enrollmentRefId));
        } catch (SSLPeerUnverifiedException | IllegalArgumentException e) {
            return false;
        }
    }

    /** Every RDN of the claim (e.g. "OU=Sales,O=Acme") must appear in the subject. */
    private static boolean hasRdns(String subject, String claim) {
        String[] subjectRdns = subject.split(",");
        for (String rdn : claim.split(",")) {
            boolean found = false;
            for (String subjectRdn : subjectRdns) {
                if (subjectRdn.trim().equalsIgnoreCase(rdn.trim())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }
}
