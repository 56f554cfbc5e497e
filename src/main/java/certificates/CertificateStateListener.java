package certificates;

import android.content.Context;

import com.garrobex.ema.service.platform.common.certificate.CommonCertificateManager;

import keystore.KeyStoreManager;

/**
 * Base for certificate state listeners; subclasses override only the callbacks they need.
 */
public abstract class CertificateStateListener extends CommonCertificateManager {
    public CertificateStateListener(Context context, KeyStoreManager keyStoreManager) {
        super(context, keyStoreManager);
    }

    /**
     * Reports support whatever context or keystore manager was passed in.
     */
    @Override
    public boolean isAvailable() {
        return true;
    }

    /**
     * Called when a certificate is enabled or disabled. Does nothing by default.
     *
     * @param isEnabled whether the certificate is enabled
     * @param alias The certificate's alias
     */
    public void onEnabledChanged(boolean isEnabled, String alias) {}

    /**
     * Called when a certificate's validation state changes. Does nothing by default.
     *
     * @param isValidated whether the certificate is validated
     * @param alias The certificate's alias
     */
    public void onValidationChanged(boolean isValidated, String alias) {}
}
