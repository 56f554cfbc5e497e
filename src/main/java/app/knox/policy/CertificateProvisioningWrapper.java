package app.knox.policy;

import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;

import java.util.List;

/**
 * Logs each Knox CertificateProvisioning call: installing a certificate into keystores, listing a
 * keystore, removing a certificate and reading the store state. Results pass straight through.
 */
public class CertificateProvisioningWrapper extends KnoxPolicyWrapper {

    private final CertificateProvisioning certificateProvisioning;

    public CertificateProvisioningWrapper(CertificateProvisioning certificateProvisioning) {
        this.certificateProvisioning = certificateProvisioning;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_CertificateProvisioning.";
    }

    public boolean installCertificate(String type, byte[] data, String alias, String password, int keystore) {
        logCall("installCertificate. " + type + ", " + alias + ", " + keystore);
        return certificateProvisioning.installCertificate(type, data, alias, password, keystore);
    }

    public List<CertificateInfo> getCertificates(int keystore) {
        logCall("getCertificates. " + keystore);
        return certificateProvisioning.getCertificates(keystore);
    }

    public boolean uninstall(CertificateInfo certificate, int keystore) {
        logCall("uninstall. " + certificate.getAlias() + ", " + keystore);
        return certificateProvisioning.uninstall(certificate, keystore);
    }

    public int getStoreState() {
        logCall("getStoreState()");
        return certificateProvisioning.getStoreState();
    }
}
