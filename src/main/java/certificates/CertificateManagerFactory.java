/*
 * Picks and builds the CredentialStore implementation for a device from its management identifier.
 * It uses the license key type, context, admin component and container objects fixed at
 * construction. createCredentialStore runs one if-else chain in which each branch calls one
 * constructor, so the result is never null. Most branches pass settings.getStore(), while the Knox
 * work space branches take the backup store and enabled flag instead.
 */
package certificates;

import container.ContainerConnection;

import app.certs.BaseCertificateProvisioner;
import app.certs.ContainerCertProvisioner;

import certificate.LegacyCertificateHandler;

import android.content.ComponentName;
import android.content.Context;

import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import com.garrobex.ema.service.platform.common.certificate.InMemoryCertificateManager;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.garrobex.emalib.util.ManagementModes;


import keystore.KeyStoreSettings;

import util.SystemProperties;

import certificate.ContainerCertificateHandler;

public class CertificateManagerFactory {

    private final Context context;
    private final ComponentName adminComponent;
    /**
     * strictMode reaches only ContainerCertProvisioner.
     */
    private final boolean strictMode;
    private final KnoxLicenseKeyType licenseKeyType;
    /**
     * containerConnection, workSpaceAllowed and secureStorage are used only by the Knox work space
     * branches.
     */
    private final ContainerConnection containerConnection;
    private final boolean workSpaceAllowed;
    private final SystemProperties secureStorage;

    /**
     * The systemPropertiesCall argument is stored as secureStorage.
     */
    public CertificateManagerFactory(Context context, ComponentName adminComponent, SystemProperties systemPropertiesCall, ContainerConnection containerConnection, boolean workSpaceAllowed, boolean strictMode, KnoxLicenseKeyType licenseKeyType) {
        this.context = context;
        this.adminComponent = adminComponent;
        this.strictMode = strictMode;
        this.licenseKeyType = licenseKeyType;
        this.containerConnection = containerConnection;
        this.workSpaceAllowed = workSpaceAllowed;
        this.secureStorage = systemPropertiesCall;
    }

    public CredentialStore createCredentialStore(final String deviceIdentifier, final boolean isCACertsSettingsSupported, KeyStoreSettings settings) {
        CredentialStore credentialStore = null;

        // Branch order decides the result. A null identifier or CA certs settings support goes
        // straight to InMemoryCertificateManager before any license check. License checks come before
        // the management mode checks, so an identifier matching several tests gets the first
        // matching branch.
        if (deviceIdentifier == null || isCACertsSettingsSupported) {
            // An in-memory manager over the main store from settings; it needs no context or admin
            // component.
            credentialStore = new InMemoryCertificateManager(settings.getStore());
        } else if (ManagementModes.isAfwWorkSpaceLicensed(deviceIdentifier, licenseKeyType) ||
                ManagementModes.isKnoxLicensed(deviceIdentifier, licenseKeyType) ||
                ManagementModes.isNonMdmLicensed(deviceIdentifier, licenseKeyType)) {
            // Any one of the three license checks is enough, and each takes the identifier
            // together with licenseKeyType.
            credentialStore = new ContainerCertProvisioner(context, adminComponent, settings.getStore(), strictMode);
        } else if (ManagementModes.isAfwManaged(deviceIdentifier)) {
            credentialStore = new BaseCertificateProvisioner(context, adminComponent, settings.getStore());
        } else if (ManagementModes.isAndroidManagement(deviceIdentifier)) {
            credentialStore = new certstore.UserCertificateStore(context, settings.getStore());
        } else if ("MDM_CONTROLS_KNOX".equals(deviceIdentifier)) {
            // The exact string MDM_CONTROLS_KNOX gets the same handler as the final else branch.
            credentialStore = new LegacyCertificateHandler(context, settings.getStore());
        } else if (ManagementModes.isKnoxWorkSpaceManaged(deviceIdentifier)) {
            // Within the Knox work space managed group, only the exact value KNOX_WORK_SPACE_ONLY
            // gets KeystoreCertificateInstaller, built with false. Every other identifier in that
            // group gets ContainerCertificateHandler, built with true and otherwise identical
            // arguments.
            if ("KNOX_WORK_SPACE_ONLY".equals(deviceIdentifier)) {
                credentialStore = new certificates.KeystoreCertificateInstaller(context, false, containerConnection, secureStorage, workSpaceAllowed, settings.getBackupStore(), settings.getEnabled());
            } else {
                credentialStore = new ContainerCertificateHandler(context, true, containerConnection, secureStorage, workSpaceAllowed, settings.getBackupStore(), settings.getEnabled());
            }
        } else {
            // Identifiers that match none of the tests, such as an unknown string, fall back to
            // LegacyCertificateHandler.
            credentialStore = new LegacyCertificateHandler(context, settings.getStore());
        }
        return credentialStore;
    }
}
