/*
 * Adds extra keystore handling on top of the inherited container certificate handler. Removal and
 * installation always run the superclass logic first. When includeContainerStore is set, this
 * class also removes the certificate from wifiKeystore, or installs it there. The install goes
 * through inherited installWithRetry twice with the same data, once per mode. The
 * includeContainerStore, wifiKeystore and logger fields all come from the superclass.
 */
package certificates;

import android.content.Context;

import com.garrobex.emalib.util.CertType;

import container.ContainerConnection;
import certificate.ContainerCertificateHandler;
import util.SystemProperties;
import keystore.KeyStoreManager;
import management.ManagementException;
import logging.ReportLogger;

public class KeystoreCertificateInstaller extends ContainerCertificateHandler {

    public KeystoreCertificateInstaller(Context context,
                                        boolean includeContainerStore,
                                        ContainerConnection can,
                                        SystemProperties systemProperties,
                                        boolean useLegacyWIFIMode,
                                        KeyStoreManager keyStoreManager,
                                        boolean doRetry) {
        super(context, includeContainerStore, can, systemProperties, useLegacyWIFIMode, keyStoreManager, doRetry);
    }

    @Override
    protected void removeCertificateFromKeystores(String certName, byte[] originalChallengePassword, boolean isWifiPrecertificate, boolean isAppsPrecerificate) throws ManagementException {
        // The inherited removal runs first, so this override only adds the container-store step.
        super.removeCertificateFromKeystores(certName, originalChallengePassword, isWifiPrecertificate, isAppsPrecerificate);
        // Zero means no extra removal; mode becomes 6 only when includeContainerStore is set.
        int mode = 0;
        if (includeContainerStore) {
            mode = 6;
        }
        if (mode != 0) {
            CertificateUtils.removeCertificate(wifiKeystore, certName, mode, originalChallengePassword);
        }
    }

    @Override
    protected void installToKeystores(CertType certificateType, String certName, byte[] newKeyStoreDataBuffer, String password, boolean isWifiPrecertificate) {
        super.installToKeystores(certificateType, certName, newKeyStoreDataBuffer, password, isWifiPrecertificate);
        int mode;
        // CA certificates are passed as type "CERT"; every other CertType is treated as a "PKCS12"
        // bundle.
        String type = certificateType == CertType.CA ? "CERT" : "PKCS12";

        if (includeContainerStore) {

            // WIFI keystore
            mode = 2;
            // Both installs target the same wifiKeystore object and differ only in the mode value.
            installWithRetry(wifiKeystore, type, certName, newKeyStoreDataBuffer, password, mode);
            logger.log(ReportLogger.infoLevel, KeystoreCertificateInstaller.class, "Installed certificate " +
                    certName + " in the device WIFI keystore");

            // VPN and apps keystore
            mode = 4;
            installWithRetry(wifiKeystore, type, certName, newKeyStoreDataBuffer, password, mode);
            logger.log(ReportLogger.infoLevel, KeystoreCertificateInstaller.class, "Installed certificate " +
                    certName + " in the device VPN and APPS keystore");
        }
    }

}
