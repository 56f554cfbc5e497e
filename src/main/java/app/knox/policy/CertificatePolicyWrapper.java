package app.knox.policy;

import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.keystore.PermissionApplicationPrivateKey;

/**
 * Logs each Knox CertificatePolicy call: revocation (CRL) and OCSP checks per package ("*" for all),
 * certificate validation at install and failure notifications. Results pass straight through.
 */
public class CertificatePolicyWrapper extends KnoxPolicyWrapper {

    private final CertificatePolicy certificatePolicy;

    public CertificatePolicyWrapper(CertificatePolicy certificatePolicy) {
        this.certificatePolicy = certificatePolicy;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_CertificatePolicy.";
    }

    public boolean isRevocationCheckEnabled(String packageName) {
        logCall("isRevocationCheckEnabled. " + packageName);
        return certificatePolicy.isRevocationCheckEnabled(packageName);
    }

    public boolean enableRevocationCheck(String packageName, boolean enable) {
        logCall("enableRevocationCheck. " + packageName + ", " + enable);
        return certificatePolicy.enableRevocationCheck(packageName, enable);
    }

    public boolean setRevocationCheck(String packageName, boolean enable) {
        return enableRevocationCheck(packageName, enable);
    }

    public boolean isOcspCheckEnabled(String packageName) {
        logCall("isOcspCheckEnabled. " + packageName);
        return certificatePolicy.isOcspCheckEnabled(packageName);
    }

    public boolean enableOcspCheck(String packageName, boolean enable) {
        logCall("enableOcspCheck. " + packageName + ", " + enable);
        return certificatePolicy.enableOcspCheck(packageName, enable);
    }

    public boolean isCertificateValidationAtInstallEnabled2() {
        logCall("isCertificateValidationAtInstallEnabled()");
        return certificatePolicy.isCertificateValidationAtInstallEnabled();
    }

    public boolean enableCertificateValidationAtInstall(boolean enable) {
        logCall("enableCertificateValidationAtInstall. " + enable);
        return certificatePolicy.enableCertificateValidationAtInstall(enable);
    }

    public boolean setCertificateValidationAtInstall(boolean enable) {
        return enableCertificateValidationAtInstall(enable);
    }

    public boolean setCertificateValidationAtInstallEnabled(boolean enable) {
        return enableCertificateValidationAtInstall(enable);
    }

    public boolean isCertificateFailureNotificationEnabled2() {
        logCall("isCertificateFailureNotificationEnabled()");
        return certificatePolicy.isCertificateFailureNotificationEnabled();
    }

    public boolean enableCertificateFailureNotification(boolean enable) {
        logCall("enableCertificateFailureNotification. " + enable);
        return certificatePolicy.enableCertificateFailureNotification(enable);
    }

    public boolean setCertificateFailureNotification(boolean enable) {
        return enableCertificateFailureNotification(enable);
    }

    public boolean setFailureNotificationEnabled(boolean enable) {
        return enableCertificateFailureNotification(enable);
    }

    public boolean addPermissionKey(PermissionApplicationPrivateKey key) {
        logCall("addPermissionApplicationPrivateKey");
        return certificatePolicy.addPermissionApplicationPrivateKey(key);
    }

    public boolean removePermissionKey(PermissionApplicationPrivateKey key) {
        logCall("removePermissionApplicationPrivateKey");
        return certificatePolicy.removePermissionApplicationPrivateKey(key);
    }
}
