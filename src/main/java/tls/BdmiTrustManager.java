/*
 * Validates the app server's TLS chain by pinning the leaf fingerprint stored in the direct boot
 * profile. When a new leaf is seen, checkServerTrusted runs the chain through a trust manager
 * built from the stored "root" credential. If that fails, it falls back to bulk or zero-touch
 * enrollment data, then saves the leaf and root fingerprints. Later calls with the same leaf only
 * recheck the CA flag and the chain. During re-enrollment a changed leaf is refused and marked
 * declined in the misc data profile, and every CertificateException notifies the enrollment
 * handler before it is rethrown.
 */
package tls;

import app.ServiceContainer;

import android.text.TextUtils;

import com.garrobex.ema.service.persistence.BulkProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.BaseTrustManagerFactory;
import com.garrobex.emalib.util.ExtendedKeyUsage;

import notifications.NotificationHelper;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import keystore.KeyAccessException;

import logging.ReportLogger;

public class BdmiTrustManager extends BaseTrustManagerFactory implements X509TrustManager {

    /**
     * Static, so one lock serializes the read, compare and save of the pinned fingerprints across
     * every instance of this class.
     */
    private static final Object LOCK = new Object();

    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Set after the first passing CA flag check and never reset, so each instance inspects the CA
     * flag successfully at most once.
     */
    private boolean caFlagChecked = false;
    /**
     * enforceRoot and fallbackEnabled are passed to createTrustManager on every getTrustManager
     * call; requireCaFlag gates checkCaFlag.
     */
    private final boolean enforceRoot;
    private final boolean requireCaFlag;
    private final boolean fallbackEnabled;
    private final Db db;
    private final NotificationHelper enrollmentHandler;

    public BdmiTrustManager(final Db db, final NotificationHelper enrollmentHandler, final boolean enforceRoot, final boolean requireCaFlag, final boolean fallbackEnabled) {
        this.db = db;
        this.enrollmentHandler = enrollmentHandler;
        this.enforceRoot = enforceRoot;
        this.requireCaFlag = requireCaFlag;
        this.fallbackEnabled = fallbackEnabled;
    }

    /**
     * Second chance used by verifyTrusted after the trust manager rejects a chain; it accepts only
     * under bulk or zero-touch enrollment and otherwise always throws. The root is the last array
     * element and the leaf the first.
     */
    private void checkFallback(final X509Certificate[] chain) throws CertificateException {
        final X509Certificate root = chain[chain.length - 1];
        final X509Certificate top = chain[0];

        try {
            final String thumbprint = fingerprint(root, false);

            final DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
            final BulkProfile bulkProfile = (BulkProfile) db.loadProfile(DbEnum.BULK_DATA);
            // Outside bulk and zero-touch enrollment no chain passes: a saved fingerprint gives
            // CertificateException, and none gives an unchecked UnsupportedOperationException,
            // which passes through both the catch below and the one in checkServerTrusted.
            if (bulkProfile.isBulkEnrollment() || bulkProfile.isZeroTouchEnrollment()) {
                if (!TextUtils.isEmpty(bulkProfile.getCACertificateThumbPrint())) {
                    // Both checks are computed before the signature walk but enforced after it, so
                    // a broken signature link surfaces as a wrapped SignatureException even when
                    // the thumbprint also mismatches.
                    final boolean rootCertPassed = TextUtils.equals(bulkProfile.getCACertificateThumbPrint(), thumbprint);
                    // The STC value only has to appear somewhere in the leaf subject DN, a
                    // substring test rather than a match on one field.
                    final boolean stcCheckPassed = top.getSubjectDN().getName().contains(bulkProfile.getSTC());

                    // Verify that each certificate in the chain is signed by the next one
                    for (int i = chain.length - 1; i > 0; i--) {
                        // For a three-element chain [leaf, intermediate, root], i=2 checks the
                        // intermediate against the root key and i=1 checks the leaf against the
                        // intermediate key; the root is not checked against itself.
                        final X509Certificate cert = chain[i];
                        chain[i - 1].verify(cert.getPublicKey());
                    }
                    if (!rootCertPassed || !stcCheckPassed) {
                        throw new CertificateException("Bulk data validation failed. SSL connection declined");
                    }
                } else {
                    // If no root cert thumbprint specified, check the top cert instead
                    final String topThumbprint = fingerprint(top, true);
                    // This path fingerprints the leaf with useThumbprint true, unlike the root
                    // comparison above which uses false, and checks no signatures.
                    if (!TextUtils.equals(bulkProfile.getCertificateThumbPrint(), topThumbprint)) {
                        throw new CertificateException("SSL certificate fingerprint declined");
                    }
                }
            } else if (!TextUtils.isEmpty(directBootProfile.getCertificateFingerprint())) {
                throw new CertificateException("Fingerprints do not match");
            } else {
                throw new UnsupportedOperationException("Android Q doesn't support fingerprint certificate");
            }
        } catch (NoSuchAlgorithmException | SignatureException | NoSuchProviderException | InvalidKeyException e) {
            // Signature and algorithm failures from the walk are logged and rewrapped;
            // CertificateExceptions from fingerprint or the checks above are not caught here and
            // pass through unchanged.
            logger.log(ReportLogger.warningLevel, BdmiTrustManager.class, "IsCertificateTrustedFallback failed for cert", e);
            throw new CertificateException(e);
        }
    }

    /**
     * Runs the full trust manager check and, only if it throws CertificateException, the fallback;
     * it returns normally when either passes and otherwise throws the fallback's exception,
     * discarding the first one.
     */
    private void verifyTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        try {
            getTrustManager().checkServerTrusted(chain, authType);
            logger.log(ReportLogger.infoLevel, BdmiTrustManager.class, "IsCertificateTrusted successful for cert.");
        } catch (CertificateException e) {
            logger.log(ReportLogger.warningLevel, BdmiTrustManager.class, "IsCertificateTrusted failed for cert. Certificate not trusted - checking fallback");

            checkFallback(chain);
            logger.log(ReportLogger.infoLevel, BdmiTrustManager.class, "IsCertificateTrusted successful for cert via fallback check.");
        }
    }

    /**
     * Pins a newly seen leaf: the chain must pass verifyTrusted before anything is written, so a
     * rejected chain leaves the saved fingerprints untouched.
     */
    private void acceptCertificate(final String firstCertFingerprint, final X509Certificate[] chain, final String authType) throws CertificateException {

        verifyTrusted(chain, authType);

        // Store top certificate and root certificate fingerprints
        final String rootCertFingerprint = fingerprint(chain[chain.length - 1], false);

        // After this save, the next call with the same leaf takes the matching branch of
        // checkServerTrusted.
        final DirectBootProfile profile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        profile.setCertificateFingerprint(firstCertFingerprint);
        profile.setRootFingerprint(rootCertFingerprint);
        db.saveProfile(profile);

        final MiscDataProfile miscDataProfile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
        // A successful pin clears any declined marker left by an earlier re-enrollment refusal.
        miscDataProfile.removeCertificateDeclined();
        db.saveProfile(miscDataProfile);
    }

    /**
     * Any failure from certificateFingerprint is logged and rethrown as CertificateException, so
     * callers only deal with that checked type.
     */
    private String fingerprint(final X509Certificate cert, final boolean useThumbprint) throws CertificateException {
        try {
            return certificateFingerprint(cert, useThumbprint);
        } catch (final Exception e) {
            logger.logException(e);
            throw new CertificateException(e);
        }
    }

    /**
     * getBasicConstraints returns -1 for a certificate that is not a CA, which is the case
     * rejected here. A failed check throws before caFlagChecked is set, so it runs again on the
     * next call.
     */
    private void checkCaFlag(final X509Certificate providedCert) throws CertificateException {
        // Checked once, and only when the CA flag is required
        if (!caFlagChecked && requireCaFlag) {
            if (null != providedCert && providedCert.getBasicConstraints() < 0) {
                throw new CertificateException("BDMI CA certificate must have CA flag set to TRUE");
            }
            caFlagChecked = true;
        }
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        // Client chains go to the base class's validateClientCertificates; the pinning logic
        // applies only to server chains.
        validateClientCertificates(chain, authType);
    }

    /**
     * This method is used to validate SSL chain for app server connection
     *
     * @param chain    - connection SSL certificate chain
     * @param authType - authentication type
     * @throws CertificateException
     */
    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        try {
            // Only the leaf is inspected here, and a null leaf fails before the lock is taken.
            final X509Certificate cert = chain[0];
            if (null == cert) {
                throw new CertificateException("SSL certificate is missing");
            }
            synchronized (LOCK) {

                // The leaf is fingerprinted with useThumbprint false, the same form
                // acceptCertificate stores, so the comparison below is like for like.
                final String firstCertFingerPrint = fingerprint(cert, false);

                final DirectBootProfile profile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
                final String savedCertFingerprint = profile.getCertificateFingerprint();
                // Empty means nothing is pinned yet; any difference means the server presented
                // another leaf. Both cases lead either to the re-enrollment refusal or to a fresh
                // pin.
                if (TextUtils.isEmpty(savedCertFingerprint) || !savedCertFingerprint.equals(firstCertFingerPrint)) {
                    if (BDMIUtils.isReEnrol()) {
                        // When re-enrolling the fingerprint must match the saved one
                        logger.log(ReportLogger.infoLevel, BdmiTrustManager.class, "ReEnrol command - certificate fingerprint doesn't match expected value");
                        final MiscDataProfile miscDataProfile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
                        // The declined flag is saved before the throw, so it persists after this
                        // call; acceptCertificate clears it again.
                        miscDataProfile.setCertificateDeclined(true);
                        db.saveProfile(miscDataProfile);

                        throw new CertificateException("SSL certificate is declined");
                    }
                    acceptCertificate(firstCertFingerPrint, chain, authType);
                } else {
                    try {
                        // On a pinned match the chain is rechecked against the stored root; a null
                        // root certificate skips both checks below.
                        final X509Certificate providedCert = getRootCertificate();
                        if (null != providedCert) {
                            // Do the necessary bdmi checks first.
                            checkCaFlag(providedCert);

                            // Skip chain verification during re-enrollment
                            if (!BDMIUtils.isReEnrol()) {
                                getTrustManager().checkServerTrusted(chain, authType);
                            }
                        }
                    } catch (final KeyAccessException e) {
                        // Key store failures are converted so that the outer catch reports them
                        // like any other validation error.
                        throw new CertificateException("Cannot retrieve BDMI CA certificate: " + e.getMessage(), e);
                    }
                }


            }
        } catch (CertificateException e) {
            // Every CertificateException from this block, including those from acceptCertificate
            // and the re-enrollment refusal, notifies the enrollment handler and is then rethrown
            // unchanged.
            enrollmentHandler.onCertValidationError();
            logger.log(ReportLogger.warningLevel, BdmiTrustManager.class, "Could not validate server certificate.", e);
            throw e;
        }
    }

    /**
     * Compares only the three configuration flags; caFlagChecked, db and enrollmentHandler are not
     * compared. hashCode uses the same fields.
     */
    @Override
    public boolean equals(final Object obj) {
        // instanceof admits subclasses, so a subclass instance with equal flags compares equal.
        if (!(obj instanceof BdmiTrustManager)) {
            return false;
        }

        final BdmiTrustManager rhs = (BdmiTrustManager) obj;

        if (enforceRoot != rhs.enforceRoot) {
            return false;
        } else if (requireCaFlag != rhs.requireCaFlag) {
            return false;
        } else if (fallbackEnabled != rhs.fallbackEnabled) {
            return false;
        }

        return true;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        logger.log(ReportLogger.infoLevel, BdmiTrustManager.class, "getAcceptedIssuers");
        // Returns an empty array when the trust manager cannot be built.
        try {
            return getTrustManager().getAcceptedIssuers();
        } catch (final CertificateException e) {
            logger.log(ReportLogger.warningLevel, BdmiTrustManager.class, "Could not build trust manager.", e);
            return new X509Certificate[0];
        }
    }

    @Override
    public int hashCode() {
        // Uses the same three flags as equals. For the flags SslClientFactory uses (false, true,
        // false): 28*54=1512, 1512*54+1=81649, 81649*54=4409046.
        int result = 28;
        result = 54 * result + (enforceRoot ? 1 : 0);
        result = 54 * result + (requireCaFlag ? 1 : 0);
        result = 54 * result + (fallbackEnabled ? 1 : 0);

        return result;
    }

    /**
     * Reads the certificate stored under alias "root" from the credential store; it is protected,
     * so subclasses can override it, and both getTrustManager and checkServerTrusted call it.
     */
    protected X509Certificate getRootCertificate() throws KeyAccessException {
        return (X509Certificate) ServiceContainer.getInstance().getPlatformManager().getCredentialStore().getCertificate("root");
    }

    @Override
    protected X509TrustManager getTrustManager() throws CertificateException {
        try {
            // Built afresh on each call from the root read at that moment, requiring
            // server-authentication key usage and passing the two flags through.
            return createTrustManager(getRootCertificate(), "root", null, ExtendedKeyUsage.SERVER_AUTHENTICATION, enforceRoot, fallbackEnabled);
        } catch (KeyAccessException e) {
            logger.log(ReportLogger.errorLevel, BdmiTrustManager.class, e.getMessage());
            throw new CertificateException(e);
        }
    }
}
