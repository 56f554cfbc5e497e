package app.proxy;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import logging.AuditLogger;
import logging.ReportLogger;

class HostnameMatcher {
    private static final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Checks that the subject name of the certificate contains the reference identity as whole
     * name components (or every ';'-separated part of it).
     */
    static boolean matchesCertificate(String referenceIdentity, X509Certificate certificate) {
        boolean isMatched = false;

        if (certificate.getSubjectX500Principal() != null &&
                certificate.getSubjectX500Principal().getName() != null &&
                matchesIdentity(certificate.getSubjectX500Principal().getName(),
                            referenceIdentity)) {
            isMatched = true;
        }

        if (!isMatched) {
            logger.log(ReportLogger.errorLevel,
                         HostnameMatcher.class,
                         "Error verifying certificate. Could not match server identity using the securityTrustClaim.");
        }
        return isMatched;
    }

    /**
     * Verify the referenceIdentifier against the identifier presented by the session,
     * using the default HTTPS hostname verifier.
     *
     * @param referenceIdentifier      is the one we expect to match
     * @param sslSession                is the session which consists of
     *                                  the presented identifier
     * @return true if the referenceIdentifier & presented identifier matches
     */
    static boolean verifySession(String referenceIdentifier, SSLSession sslSession) {
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        boolean result = verifier.verify(referenceIdentifier, sslSession);
        if (!result) {
            String
                    error =
                    "Failed to verify presented identifier: reference Id=" + referenceIdentifier +
                            ", presented Id=" + sslSession.getPeerHost();
            AuditLogger.getInstance()
                        .onFlagCleared(
                                5,
                                false,
                                error);
            logger.log(ReportLogger.errorLevel, HostnameMatcher.class, error);
        }
        return result;
    }

    /**
     * Checks whether the certificate identity contains the reference identity as whole name
     * components; a reference identity split by ';' matches only if every part is contained.
     *
     * @param certificateIdentity The certificate identity against which to match (subject name)
     * @param referenceIdentity   The identity to compare against
     * @return true or false depending on whether or not a match is attained
     */
    private static boolean matchesIdentity(String certificateIdentity, String referenceIdentity) {
        boolean isMatched = false;
        if (referenceIdentity.contains(";")) {
            String[] referenceIdentities = referenceIdentity.split(";");

            boolean localMatch = true;
            //check if all reference identities are contained in the certificate identity
            for (int j = 0; localMatch && j < referenceIdentities.length; j++) {
                if (!containsComponent(certificateIdentity, referenceIdentities[j])) {
                    localMatch = false;
                }
            }

            isMatched = localMatch;
        } else {
            isMatched = containsComponent(certificateIdentity, referenceIdentity);
        }

        return isMatched;
    }

    private static boolean containsComponent(String certificateIdentity, String part) {
        if (part.isEmpty()) {
            return false;
        }
        int index = certificateIdentity.indexOf(part);
        while (index >= 0) {
            int end = index + part.length();
            boolean startOk = index == 0 || ",+=".indexOf(certificateIdentity.charAt(index - 1)) >= 0;
            boolean endOk = end == certificateIdentity.length() || ",+".indexOf(certificateIdentity.charAt(end)) >= 0;
            if (startOk && endOk) {
                return true;
            }
            index = certificateIdentity.indexOf(part, index + 1);
        }
        return false;
    }

}
