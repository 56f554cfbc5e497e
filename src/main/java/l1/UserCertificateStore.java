package l1;

import android.content.Context;

import app.device2.CertificateConfig;

import com.garrobex.ema.service.platform.common.certificate.BaseCertificateStore;
import com.garrobex.ema.service.platform.common.certificate.CertificateValidator;
import com.garrobex.emalib.util.CertType;

import h0.KeyStoreFailure;
import h0.KeyStoreManager;

import y.CertificateInstallException;

import z1.ReportLogger;

/**
 * Certificate store that installs user certificates into the key store and does not support uninstalling.
 */
public class UserCertificateStore extends BaseCertificateStore {
    public UserCertificateStore(final Context context, final KeyStoreManager keyStoreManager) {
        super(context, keyStoreManager);
    }

    @Override
    public boolean supportsUninstall() {
        return false;
    }

    /**
     * Uninstall requests only log.
     */
    @Override
    public void uninstallEntry(final CertificateConfig config) {
        CertLogger.log(
                ReportLogger.infoLevel,
                UserCertificateStore.class,
                "Unable to uninstall certificate - not supported for this activation type.");
    }

    @Override
    protected void installEntry(
            final CertificateConfig c) throws CertificateInstallException {
        // Every entry goes through validation before the type check, so entries that are later
        // skipped are still checked.
        CertificateValidator.validate(keyStore, c);

        // Only USER entries reach the backend. Other types are skipped without an error.
        if (c.certType == CertType.USER) {
            try {
                backend.install(c);
            } catch (final KeyStoreFailure e) {
                // Key store failures surface only as CertificateInstallException, with the
                // original kept as the cause.
                throw new CertificateInstallException(e.getMessage(), e);
            }
        }
    }
}
