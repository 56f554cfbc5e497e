package certstore;

import android.content.Context;

import app.device2.CertificateConfig;

import com.garrobex.ema.service.platform.common.certificate.CommonCertificateManager;
import com.garrobex.emalib.util.CertType;

import keystore.KeyStoreFailure;
import keystore.KeyStoreManager;

import certificates.CertificateUtils;

import errors.CertificateStoreException;

import logging.ReportLogger;

/**
 * Certificate store that installs user certificates into the key store and does not support uninstalling.
 */
public class UserCertificateStore extends CommonCertificateManager {
    public UserCertificateStore(final Context context, final KeyStoreManager keyStoreManager) {
        super(context, keyStoreManager);
    }

    public boolean supportsUninstall() {
        return false;
    }

    /**
     * Uninstall requests only log.
     */
    @Override
    public void uninstallEntry(final CertificateConfig config) {
        logger.log(
                ReportLogger.infoLevel,
                UserCertificateStore.class,
                "Unable to uninstall certificate - not supported for this activation type.");
    }

    @Override
    protected void installEntry(
            final CertificateConfig c) throws CertificateStoreException {
        // Validation runs before the type check; it reads only strict USER entries and lets the
        // others pass.
        CertificateUtils.validateUserCertificate(c);

        // Only USER entries reach the backend. Other types are skipped without an error.
        if (c.certType == CertType.USER) {
            try {
                backend.saveConfig(c);
            } catch (final KeyStoreFailure e) {
                // Key store failures surface only as CertificateStoreException, with the
                // original kept as the cause.
                throwStoreError(e.getMessage(), e);
            }
        }
    }
}
