/*
 * Certificate provisioner that, before each install, uninstall, removal or reset, checks whether
 * the fixed client package holds the certificate-install delegation and logs the outcome, then
 * runs the base class operation unchanged. The check only logs and never stops the operation, so a
 * missing delegation shows up as a warning followed by whatever the base call does.
 */
package certificates;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import app.certs.BaseCertificateProvisioner;

import app.device2.CertificateConfig;

import keystore.KeyStoreManager;

import java.util.Arrays;
import java.util.List;

import logging.ReportLogger;

import errors.CertificateStoreException;

public class DelegatedCertificateManager extends BaseCertificateProvisioner {

    public DelegatedCertificateManager(Context context, KeyStoreManager keyStoreManager) {
        super(context, null, keyStoreManager);
    }

    private void checkDelegatedScopes() {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Reads the delegated scopes granted to the fixed client package; context and logger are
        // fields inherited from the base class.
        List<String> scopes = dpm.getDelegatedScopes(null, "com.brarovia.mobilefusion.client");
        if (scopes != null && !scopes.isEmpty()) {
            logger.log(ReportLogger.debugLevel, DelegatedCertificateManager.class, "Delegated scopes - " + Arrays.toString(scopes.toArray()));
        }
        // The warning fires on a null, empty or cert-install-less list, while the debug line above
        // prints only non-empty lists.
        if (scopes == null || scopes.isEmpty() || !scopes.contains("delegation-cert-install")) {
            logger.log(ReportLogger.warningLevel, DelegatedCertificateManager.class, "Delegation for cert install not present - cert install/uninstall won't succeed, ensure delegation is set.");
        }
    }

    @Override
    public void removeUserCertificate(String alias) {
        checkDelegatedScopes();
        super.removeUserCertificate(alias);
    }

    @Override
    protected void uninstallEntry(CertificateConfig config) throws CertificateStoreException {
        checkDelegatedScopes();
        super.uninstallEntry(config);
    }

    @Override
    public void reset() {
        checkDelegatedScopes();
        super.reset();
    }

    @Override
    protected void installEntry(CertificateConfig config) {
        checkDelegatedScopes();
        super.installEntry(config);
    }
}
