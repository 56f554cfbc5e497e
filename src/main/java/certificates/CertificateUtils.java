package certificates;

import android.content.Context;

import app.device2.CertificateConfig;

import com.garrobex.emalib.util.CertType;
import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.keystore.TimaKeystore;

import errors.CertificateValidationException;
import errors.PlatformException;

import app.knox.policy.CertificatePolicyWrapper;
import app.knox.policy.CertificateProvisioningWrapper;
import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.KnoxManagerWrapper;

import logging.ReportLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.List;

import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/**
 * Utility class for commonly used certificate methods
 */
public final class CertificateUtils {
    private static final ReportLogger logger = ReportLogger.getInstance();

    private CertificateUtils() {}

    /**
     * Remove certificate from the keystore(s)
     *
     * @param certificateProvisioning Certificate provision instance
     * @param alias Certificate alias
     * @param storeType Keystore type
     * @param originalCertificate Original certificate data
     * @throws PlatformException If failed to remove certificate from one or more of the keystores
     */
    public static void removeCertificate(CertificateProvisioningWrapper certificateProvisioning, String
            alias, int storeType, byte[] originalCertificate) throws PlatformException {
        // Try keystore 2, then keystore 4; stop as soon as the certificate was removed
        if (((storeType & 2) != 0) && removeFromKeystore(alias, certificateProvisioning,
                2, storeType, originalCertificate)) {
            return;
        }
        // Also reached when keystore 2 was selected but held no match.
        if (((storeType & 4) != 0) && removeFromKeystore(alias, certificateProvisioning, 4,
                storeType, originalCertificate)) {
            return;
        }
        // End with the DEFAULT keystore (1)
        if ((storeType & 1) != 0) {
            // Reached only when neither keystore 2 nor 4 removed the certificate; the result is
            // ignored because this is the last attempt.
            removeFromKeystore(alias, certificateProvisioning, 1,
                    storeType, originalCertificate);
        }
    }

    /**
     * Remove the matching certificate from the given keystore.
     *
     * @return true if a certificate was uninstalled
     */
    public static boolean removeFromKeystore(String alias, CertificateProvisioningWrapper certificateProvisioning, int keystore,
            int storeType, byte[] originalCertificate) throws PlatformException {
        boolean uninstalled = false;
        // The DEFAULT keystore is matched by certificate content rather than alias, so nothing can
        // match without the data.
        if (keystore == 1 && originalCertificate == null) {
            logger.log(ReportLogger.infoLevel, CertificateUtils.class, "Certificate " + alias + " cannot be searched for in "
                    + "the DEFAULT keystore since certificate data is NULL");
            return false;
        }
        // A null or empty list is treated the same as no match.
        List<CertificateInfo> credentialInfos = certificateProvisioning.getCertificates(keystore);
        if (credentialInfos != null && !credentialInfos.isEmpty()) {
            for (CertificateInfo credential : credentialInfos) {
                // System preloaded certificates are never removed, even when they match.
                if (!credential.getSystemPreloaded()
                        && matchesCertificate(keystore, originalCertificate, credential, alias)) {
                    // Uninstall is asked for every keystore in storeType, not only this one. A
                    // failure throws and ends the loop, leaving later matches in place.
                    if (certificateProvisioning.uninstall(credential, storeType)) {
                        logger.log(ReportLogger.infoLevel, CertificateUtils.class, "Uninstalled certificate " + alias
                                + " from the keystore(s) " + storeType);
                        // The loop keeps going, so every matching entry in this keystore is
                        // removed.
                        uninstalled = true;
                    } else {
                        throw new PlatformException("Failed to uninstall certificate " + alias + " from keystore(s) "
                                + storeType);
                    }
                }
            }
        }

        if (!uninstalled) {
            logger.log(ReportLogger.infoLevel, CertificateUtils.class, "Certificate " + alias + " is not present in "
                    + "the keystore " + keystore + " or certificate store state is not READY");
        }
        return uninstalled;
    }

    private static boolean matchesCertificate(int keystore, byte[] originalCertificate, CertificateInfo credential,
            String alias) {
        boolean matchesCertificate = false;
        if (keystore == 1) {
            // DEFAULT keystore: compare issuer, subject and public key with the original certificate data
            try {
                X509Certificate originalX509Certificate = X509Certificate.getInstance(originalCertificate);
                // The cast requires an X509 certificate; a ClassCastException is not caught here.
                java.security.cert.X509Certificate x509Certificate =
                        (java.security.cert.X509Certificate) credential.getCertificate();
                matchesCertificate = x509Certificate.getIssuerDN().equals(originalX509Certificate.getIssuerDN())
                        && x509Certificate.getSubjectDN().equals(originalX509Certificate.getSubjectDN())
                        && x509Certificate.getPublicKey().equals(originalX509Certificate.getPublicKey());
            } catch (javax.security.cert.CertificateException e) {
                // Original data that cannot be parsed counts as no match rather than an error.
                logger.log(ReportLogger.infoLevel, CertificateUtils.class, "Certificate " + alias + " data doesn't represent a "
                        + "valid X509 certificate");
            }
        } else {
            // Other keystores: compare alias
            matchesCertificate = alias.equalsIgnoreCase(credential.getAlias());
        }

        return matchesCertificate;
    }

    /**
     * Check if certificate validation is enabled by the certificate policy.
     *
     * @param ctx The application context.
     * @return true if enabled.
     */
    public static boolean isCertificateValidationEnabled(Context ctx) {
        // New wrappers are built on every call; nothing is cached.
        KnoxManagerWrapper knoxManagerWrapper = new KnoxManagerWrapper(ctx);
        CertificatePolicyWrapper certificatePolicyWrapper = new CertificatePolicyWrapper(knoxManagerWrapper.getCertificatePolicy());
        return certificatePolicyWrapper.isCertificateValidationAtInstallEnabled2();
    }

    /**
     * Get the certificate provisioning instance
     *
     * @param context application context
     * @return certificate provisioning instance
     */
    public static CertificateProvisioningWrapper getCertificateProvisioning(Context context) {
        // Every failure, including the checked PlatformException, leaves through sneakyThrow
        // without being wrapped.
        try {
            CertificateProvisioning certificateProvisioning = new DeviceManagerWrapper(context).getCertificateProvisioning2();
            if (certificateProvisioning == null) {
                throw new PlatformException("Unable to create KnoxCommonCertificateManager : "
                        + "null device SecurityPolicy instance");
            }

            return new CertificateProvisioningWrapper(certificateProvisioning);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static CredentialStore.State getStoreStatus(CertificateProvisioningWrapper wrapper) {
        int certificateStoreState = wrapper.getStoreState();
        // 3 maps to NOT_INITIALIZED, 2 to LOCKED, anything else to READY
        if (certificateStoreState == 3) {
            return CredentialStore.State.NOT_INITIALIZED;
        } else if (certificateStoreState == 2) {
            return CredentialStore.State.LOCKED;
        }
        return CredentialStore.State.READY;
    }

    /**
     * Whether the TIMA keystore is on; without a Knox manager it is off.
     */
    public static boolean isTimaKeystoreEnabled(Context context) {
        KnoxManagerWrapper knoxManagerWrapper = KnoxManagerWrapper.wrapInstance(context);
        return knoxManagerWrapper.getKnoxManager() != null
                && knoxManagerWrapper.getTimaKeystorePolicy2().isTimaKeystoreEnabled();
    }

    /**
     * Enable the TIMA keystore
     *
     * @param context Application context
     * @param splitCANeeded true to enable the keystore even if it is already enabled
     * @throws PlatformException If there is no Knox manager or the keystore could not be enabled
     */
    public static void setTimaKeystoreEnabled(Context context, boolean splitCANeeded) throws PlatformException {
        KnoxManagerWrapper knoxManagerWrapper = KnoxManagerWrapper.wrapInstance(context);
        if(knoxManagerWrapper.getKnoxManager() != null){
            TimaKeystore timaKeystore = knoxManagerWrapper.getTimaKeystorePolicy2();
            if (splitCANeeded || !(timaKeystore.isTimaKeystoreEnabled())) {
                timaKeystore.enableTimaKeystore(true);
                // Check that the keystore was actually enabled
                if (!timaKeystore.isTimaKeystoreEnabled()) {
                    throw new PlatformException("Cannot enable TIMA KeyStore");
                }
            }
        }else{
            throw new PlatformException("Null Knox EnterpriseKnoxManager instance");
        }
    }

    /**
     * Validates X509 user certificates.
     * If it is not a user certificate it does not validate it and returns quietly.
     *
     * @param userConfig certificate configuration holding the PKCS12 data and its password
     * @throws CertificateValidationException If a certificate cannot be read or is not valid
     */
    public static void validateUserCertificate(CertificateConfig userConfig) {
        try {
            // Only USER certificates with validation enabled are checked; all others return
            // without reading the data.
            if(userConfig.certType != CertType.USER || !userConfig.strict) {
                return;
            }
            try {
                // Every alias in the PKCS12 store must hold a currently valid certificate. The
                // first expired or not yet valid one ends the check with
                // CertificateValidationException.
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(new ByteArrayInputStream(userConfig.encoded), userConfig.getPassword().getChars());
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    X509Certificate.getInstance(ks.getCertificate(aliases.nextElement()).getEncoded()).checkValidity();
                }
            } catch (KeyStoreException | NoSuchAlgorithmException | java.security.cert.CertificateException | CertificateException | IOException e) {
                throw new CertificateValidationException("User certificate is invalid", e);
            }
        } catch (Throwable thrown) {
            // Runtime failures such as a null password or null data also pass through here
            // unchanged.
            throw sneakyThrow(thrown);
        }
    }

    public static void setValidationPolicy(Context context, boolean policyValue) {
        KnoxManagerWrapper knoxManagerWrapper = new KnoxManagerWrapper(context);
        CertificatePolicyWrapper certificatePolicyWrapper = new CertificatePolicyWrapper(knoxManagerWrapper.getCertificatePolicy());
        // Failure notification is set only after the validation policy call succeeds. At most one
        // warning is logged, and neither failure is thrown.
        String policyAction = (policyValue) ? "enable" : "disable";
        if(!certificatePolicyWrapper.setCertificateValidationAtInstallEnabled(policyValue)) {
            logger.log(ReportLogger.warningLevel, CertificateUtils.class, "Failed to " + policyAction + " the policy for certificate validation");
        } else if(!certificatePolicyWrapper.setFailureNotificationEnabled(policyValue)) {
            logger.log(ReportLogger.warningLevel, CertificateUtils.class, "Failed to " + policyAction + " the policy for certificate failure notification");
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so any throwable passes through. The RuntimeException
        // return type lets callers write throw sneakyThrow(e) so the compiler sees the path end.
        throw (T) thrown;
    }
}
