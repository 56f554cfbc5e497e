/*
 * Installs and removes certificates in the single device certificate-provisioning keystore, with
 * no CCM and no container. installEntry and uninstallEntry override CommonCertificateManager, take
 * the store mask from getKeystoreFlags, and keep the backend KeyStoreManager entry in step for
 * USER certificates.
 */
package certificate;

import android.content.Context;

import com.garrobex.ema.service.platform.common.certificate.CommonCertificateManager;

import app.device2.CertificateConfig;

import app.knox.policy.CertificateProvisioningWrapper;

import com.garrobex.ema.service.platform.common.certificate.CredentialStore.State;
import com.garrobex.emalib.util.CertType;

import keystore.KeyStoreManager;
import keystore.KeyStoreManagerException;

import management.ManagementException;

import certificates.CertificateUtils;

import logging.ReportLogger;

public class LegacyCertificateHandler extends CommonCertificateManager
{
    private final CertificateProvisioningWrapper keystore;

    public LegacyCertificateHandler(Context context, KeyStoreManager backend)
    {
        super(context, backend);
        this.keystore = CertificateUtils.getCertificateProvisioning(context);
    }

    /**
     * Removes the alias from every store in the type's flag mask through
     * CertificateUtils.removeCertificate. Both uninstallEntry and the rollback in installEntry
     * call it.
     */
    private void installToKeystore(CertificateConfig config)
            throws ManagementException
    {
        int flags = getKeystoreFlags(config.certType);
        CertificateUtils.removeCertificate(keystore, config.alias, flags, config.encoded);
    }

    /**
     * Non-CA certificates get 4 | 2 = 6; CA certificates also get the default store, giving 7.
     */
    private int getKeystoreFlags(CertType type)
    {
        // Keystore flags: 4 = VPN and apps, 2 = WiFi, 1 = default (CA only)
        int flags = 4 | 2;
        if (type == CertType.CA)
            flags |= 1;
        return flags;
    }

    @Override
    protected void uninstallEntry(CertificateConfig config)
            throws ManagementException
    {
        // Keystore removal comes first, then the backend entry for USER certificates; a backend
        // failure is only logged.
        installToKeystore(config);
        if (config.certType == CertType.USER)
        {
            try
            {
                backend.removeEntry(config.alias);
            }
            catch (KeyStoreManagerException e)
            {
                logger.log(ReportLogger.errorLevel, getClass(), e.getMessage(), e);
            }
        }

    }


    @Override
    public State getState(boolean includeContainer)
    {
        // includeContainer is ignored; only the device keystore's state is reported.
        return CertificateUtils.getStoreStatus(keystore);
    }

    @Override
    protected void installEntry(CertificateConfig config)
            throws ManagementException
    {
        // A USER certificate with an empty password is refused only when config.strict is set;
        // otherwise it is tried as is.
        if (config.certType == CertType.USER && config.getPassword().isEmpty() && config.strict)
        {
            throwError("Cannot install encrypted user certificate " + config.alias + " due to missing password");
        }
        else
        {
            String type = config.certType == CertType.CA ? "CERT" : "PKCS12";
            int flags = getKeystoreFlags(config.certType);
            boolean result = false;
            // Up to five attempts, with a 10 s sleep after each failure except the last, so at
            // most 40 s of waiting. An interrupt only cuts a wait short.
            for (int i = 0; i < 5 && !result; i++)
            {
                result = keystore.installCertificate(type, config.encoded, config.alias, config.getPassword().getString(), flags);
                if (!result && i < 4)
                {
                    try
                    {
                        logger.log(ReportLogger.debugLevel, LegacyCertificateHandler.class, "Wait and will retry to install the certificate. (" + i + ")");
                        Thread.sleep(10000);
                    }
                    catch (InterruptedException e)
                    {
                        //skip
                    }
                }
            }

            if (!result)
                throwError("Failed to install certificate " + config.alias + " in the device keystores " + flags);

            logger.log(ReportLogger.infoLevel, LegacyCertificateHandler.class, "Installed certificate " + config.alias + " in the device keystores " + flags);
        }
        // Backend failures for USER certificates are logged and reported as an install error.
        if (config.certType == CertType.USER)
        {
            try
            {
                backend.saveConfig(config);
            }
            catch (KeyStoreManagerException e)
            {
                // Removes the just-installed certificate from the keystores before reporting the
                // save failure.
                installToKeystore(config);
                logger.log(ReportLogger.errorLevel, getClass(), e.getMessage(), e);
                throwError("Failed to save the config of certificate " + config.alias);
            }
        }
    }
}
