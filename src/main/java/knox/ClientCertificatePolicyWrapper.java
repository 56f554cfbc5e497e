package knox;

import com.samsung.android.knox.keystore.CCMProfile;
import com.samsung.android.knox.keystore.CertificateProfile;
import com.samsung.android.knox.keystore.ClientCertificateManager;

import logging.ReportLogger;

/**
 * Logs each call to the Knox client certificate manager (CCM) exempt list: packages on it may use
 * the CCM certificates. Results pass straight through.
 */
public class ClientCertificatePolicyWrapper {

    private final ReportLogger logger = ReportLogger.getInstance();
    private final ClientCertificateManager clientCertificateManager;

    public ClientCertificatePolicyWrapper(ClientCertificateManager clientCertificateManager) {
        this.clientCertificateManager = clientCertificateManager;
    }

    public boolean addPackageToExemptList(String packageName) {
        logger.log(ReportLogger.debugLevel, getClass(), "calling OneSDK_ClientCertificateManager.addPackageToExemptList. " + packageName);
        return clientCertificateManager.addPackageToExemptList(packageName);
    }

    public boolean installCertificate(CertificateProfile profile, byte[] data, String password) {
        logger.log(ReportLogger.debugLevel, getClass(), "calling OneSDK_ClientCertificateManager.installCertificate. " + profile.alias);
        return clientCertificateManager.installCertificate(profile, data, password);
    }

    public boolean uninstallCertificate(String alias) {
        logger.log(ReportLogger.debugLevel, getClass(), "calling OneSDK_ClientCertificateManager.deleteCertificate. " + alias);
        return clientCertificateManager.deleteCertificate(alias);
    }

    public CCMProfile getCcmProfile() {
        return clientCertificateManager.getCCMProfile();
    }

    public boolean setCcmProfile(CCMProfile profile) {
        logger.log(ReportLogger.debugLevel, getClass(), "calling OneSDK_ClientCertificateManager.setCCMProfile");
        return clientCertificateManager.setCCMProfile(profile);
    }

    public boolean removePackageFromExemptList(String packageName) {
        logger.log(ReportLogger.debugLevel, getClass(), "calling OneSDK_ClientCertificateManager.removePackageFromExemptList. " + packageName);
        return clientCertificateManager.removePackageFromExemptList(packageName);
    }
}
