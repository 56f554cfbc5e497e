/*
 * Validates server chains against one CA certificate fixed at construction, without fingerprint
 * pinning or fallback to stored enrollment data. checkServerTrusted first checks that
 * certificate's CA flag, then runs the chain through a trust manager built from it. A null
 * certificate or any CertificateException notifies the listener and is rethrown. Client chains go
 * to the base class.
 */
package tls;

import com.garrobex.emalib.util.BaseTrustManagerFactory;
import com.garrobex.emalib.util.ExtendedKeyUsage;

import notifications.NotificationHelper;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.builder.EqualsBuilder;

import keystore.KeyAccessException;

import logging.ReportLogger;

/**
 * Instance of the {@link X509TrustManager} defined by this class tests connection SSL certificates for trust.
 * Connection certificate is considered trusted if it can be successfully validated against the CA certificate
 * supplied to the constructor.
 */
public class FixedCertTrustManager extends BaseTrustManagerFactory implements X509TrustManager {

    /**
     * Static, so checks are serialized across all instances of this class; it is a separate lock
     * from the one in BdmiTrustManager.
     */
    private static final Object LOCK = new Object();

    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Becomes true after the first passing CA flag check and stays true, so later calls on this
     * instance skip it; a failed check leaves it false, so the check runs again.
     */
    private boolean caFlagChecked = false;

    private final boolean enforceRoot;
    private final boolean requireCaFlag;
    /**
     * Held for the instance's life; when null, every server chain is rejected.
     */
    private final X509Certificate caCertificate;
    private final boolean fallbackEnabled;
    private final NotificationHelper listener;

    public FixedCertTrustManager(final NotificationHelper listener, boolean enforceRoot, boolean requireCaFlag, X509Certificate caCertificate, boolean fallbackEnabled) {
        this.listener = listener;
        this.enforceRoot = enforceRoot;
        this.requireCaFlag = requireCaFlag;
        this.caCertificate = caCertificate;
        this.fallbackEnabled = fallbackEnabled;
    }

    /**
     * getBasicConstraints returns -1 when the certificate is not a CA, which triggers the
     * exception; a non-negative path length marks a CA.
     */
    private void checkCaFlag(final X509Certificate providedC) throws CertificateException {
        if (!caFlagChecked && requireCaFlag) {
            if (null != providedC && providedC.getBasicConstraints() < 0) {
                throw new CertificateException("BDMI CA certificate must have CA flag set to TRUE");
            }
            caFlagChecked = true;
        }
    }

    /**
     * Protected and declared to throw KeyAccessException, so an override may fail; both callers
     * convert that into CertificateException.
     */
    protected X509Certificate getCaCertificate() throws KeyAccessException {
        return caCertificate;
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        validateClientCertificates(chain, authType);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        try {
            final X509Certificate cert = chain[0];
            if (null == cert) {
                throw new CertificateException("SSL certificate is missing");
            }
            synchronized (LOCK) {
                try {
                    X509Certificate providedCert;
                    // A missing CA certificate fails validation rather than skipping the checks.
                    if (null != (providedCert = getCaCertificate())) {
                        // Do the necessary bdmi checks first.
                        checkCaFlag(providedCert);

                        // The trust manager is rebuilt for each call, and the CA flag check runs
                        // first, so a non-CA certificate is refused before any chain validation.
                        getTrustManager().checkServerTrusted(chain, authType);
                    } else {
                        throw new CertificateException("BDMI CA certificate is missing");
                    }
                } catch (final KeyAccessException e) {
                    throw new CertificateException("Cannot retrieve BDMI CA certificate: " + e.getMessage(), e);
                }
            }
        } catch (CertificateException e) {
            // Every failure, including the missing-certificate cases, reaches the listener and the
            // log before the same exception is rethrown.
            listener.onCertValidationError();
            logger.log(ReportLogger.warningLevel, FixedCertTrustManager.class, "Could not validate server certificate.", e);
            throw e;
        }
    }

    /**
     * Requires the exact class, so subclass instances never compare equal. Only the three configuration
     * flags are compared; caFlagChecked, caCertificate and listener are not.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }

        if (other == null || FixedCertTrustManager.class != other.getClass()) {
            return false;
        }

        final FixedCertTrustManager otherTrustManager = (FixedCertTrustManager) other;
        // EqualsBuilder compares the boolean pairs and reports true only if all three match.
        return new EqualsBuilder().append(enforceRoot, otherTrustManager.enforceRoot)
                .append(requireCaFlag, otherTrustManager.requireCaFlag)
                .append(fallbackEnabled, otherTrustManager.fallbackEnabled).isEquals();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        logger.log(ReportLogger.infoLevel, FixedCertTrustManager.class, "getAcceptedIssuers");
        try {
            // Returns an empty array when the trust manager cannot be built.
            return getTrustManager().getAcceptedIssuers();
        } catch (final CertificateException e) {
            logger.log(ReportLogger.warningLevel, FixedCertTrustManager.class, "Could not build trust manager.", e);
            return new X509Certificate[0];
        }
    }

    @Override
    public int hashCode() {
        // Uses the same three flags as equals, so equal instances hash alike.
        int result = 28;
        // For all three flags true: 28*54+1=1513, 1513*54+1=81703, 81703*54+1=4411963.
        result = 54 * result + (enforceRoot ? 1 : 0);
        result = 54 * result + (requireCaFlag ? 1 : 0);
        result = 54 * result + (fallbackEnabled ? 1 : 0);

        return result;
    }

    @Override
    protected X509TrustManager getTrustManager() throws CertificateException {
        try {
            // Built afresh on each call from getCaCertificate with server-authentication key usage
            // and the alias "root"; a KeyAccessException is logged and wrapped.
            return createTrustManager(getCaCertificate(), "root", null, ExtendedKeyUsage.SERVER_AUTHENTICATION, enforceRoot, fallbackEnabled);
        } catch (KeyAccessException e) {
            logger.log(ReportLogger.errorLevel, FixedCertTrustManager.class, e.getMessage());
            throw new CertificateException(e);
        }
    }
}
