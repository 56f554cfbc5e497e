package certificates;

import rating.Severity;

/**
 * Hands out the launcher's certificate status source. Nothing in this build reports the expiration
 * status of certificates, so the source is a disabled one that never has a status.
 */
public class CertificateProviderFactory {

    private static final CertificateProvider DISABLED_PROVIDER = new CertificateProvider() {

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public boolean hasStatus() {
            return false;
        }

        @Override
        public Severity getStatus() {
            return Severity.NONE;
        }

    };

    public static CertificateProvider getInstance() {
        return DISABLED_PROVIDER;
    }
}
