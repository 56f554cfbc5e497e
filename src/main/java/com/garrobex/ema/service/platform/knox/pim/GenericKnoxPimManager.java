/*
 * Applies an account's S/MIME settings on a Knox device. It first pushes the S/MIME requirements,
 * then handles the signing certificate and then the encrypting one, either forcing that
 * certificate's alias onto the account or releasing it. A process-wide alias receiver is created
 * and registered on the first call, before any certificate is applied.
 */
package com.garrobex.ema.service.platform.knox.pim;

import android.content.Context;
import android.text.TextUtils;

import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import com.garrobex.ema.service.platform.common.pim.PimHandler.CryptoMode;
import com.garrobex.ema.service.platform.common.pim.PimSettings;

import app.config.PermissionRequester;

import logging.ReportLogger;

/**
 * Knox PIM manager that applies the common PIM policies.
 */
public class GenericKnoxPimManager extends KnoxPimManager
{
    /**
     * Shared by every instance and set only once, so it keeps the context of whichever manager
     * first applied certificates.
     */
    private static SMIMECertificateAliasReceiver smimeCertificateAliasReceiver;

    /**
     * Constructor for GenericKnoxPimManager
     */
    public GenericKnoxPimManager(Context context, Integer containerId, CredentialStore credentialStore, PermissionRequester permissionChecker)
    {
        super(context, containerId, credentialStore, permissionChecker);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void applySmimeCertificates(PimSettings pimSettings, long accountId)
    {
        if(smimeCertificateAliasReceiver == null)
        {
            smimeCertificateAliasReceiver = new SMIMECertificateAliasReceiver(context);
            smimeCertificateAliasReceiver.register();
        }

        boolean smimeEnabled = pimSettings.isRequired();

        // Requirements are applied before either certificate, even when S/MIME is not required.
        applySmimeRequirements(accountId, pimSettings);

        // The signing certificate name is read from the title and the encrypting one from the
        // description. Each is applied only when it is non-empty and S/MIME is required; otherwise
        // that slot is released. For example, required=false with both names set releases both.
        String signingCert = pimSettings.getTitle();
        if(!TextUtils.isEmpty(signingCert) && smimeEnabled)
        {
            applyCertificate(signingCert, CryptoMode.SIGNING, accountId);
            // Only the signing branch waits, so the encrypting request is sent only after this
            // wait of 2500.
            waitForLock(2500);
        }
        else
            releaseCertificate(accountId, CryptoMode.SIGNING);

        String encryptingCert = pimSettings.getDescription();
        if(!TextUtils.isEmpty(encryptingCert) && smimeEnabled)
        {
            applyCertificate(encryptingCert, CryptoMode.ENCRYPTING, accountId);
        }
        else
            releaseCertificate(accountId, CryptoMode.ENCRYPTING);
    }

    @Override
    protected void applyCertificate(String certificateName, CryptoMode certificateType, long accountId)
    {
        String certificateAlias = getCertificateAlias(certificateName, certificateType);
        // An empty alias returns without logging and without calling the account manager.
        if(TextUtils.isEmpty(certificateAlias))
            return;
        // A false result is only logged, and this method does not retry.
        if(!getAccountManager().setForceSMIMECertificateAlias(accountId, certificateAlias, certificateType.getValue()))
        {
            logger.log(ReportLogger.warningLevel, GenericKnoxPimManager.class, "Unable to apply the S/MIME certificate type " + certificateType +
                    ". S/MIME certificate will be applied later.");
        }
        else
            logger.log(ReportLogger.infoLevel, GenericKnoxPimManager.class, "Successfully sent the request to apply the S/MIME certificate type " + certificateType);
    }
}
