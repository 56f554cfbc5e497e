/*
 * Extends the base provisioner for Samsung Knox. The constructor throws ProvisioningException when
 * DeviceManagerWrapper yields no certificate provisioning instance. The enabled flag gates both
 * changes to the exempt package list and switching of the Tima keystore. Installs can turn the
 * Tima keystore off for untrusted configs and validate user certificates before delegating to the
 * base class, and a finally block turns the keystore back on.
 */
package app.certs;

import android.content.ComponentName;
import android.content.Context;

import app.device2.CertificateConfig;
import knox.ClientCertificatePolicyWrapper;
import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.KnoxManagerWrapper;

import com.garrobex.emalib.util.CertType;
import com.samsung.android.knox.container.KnoxContainerManager;

import keystore.KeyStoreManager;
import keystore.KeyStoreManagerException;

import m0.KnoxSupport;

import certificates.CertificateUtils;

import provisioning.ProvisioningException;

import errors.CertificateStoreException;

import logging.ReportLogger;

import lombok.SneakyThrows;

public class ContainerCertProvisioner extends BaseCertificateProvisioner implements certs.KnoxCredentialStore {
    /**
     * When false, the exempt-package methods return at once and installEntry skips all Tima
     * keystore handling.
     */
    private final boolean enabled;

    @SneakyThrows
    public ContainerCertProvisioner(final Context context, final ComponentName adminComponent,
        final KeyStoreManager backend, final boolean enabled) {
        super(context, adminComponent, backend);
        this.enabled = enabled;

        if (new DeviceManagerWrapper(this.context).getCertificateProvisioning2() == null) {
            throw new ProvisioningException("Unable to create CertificateProvisioning instance");
        }
    }

    /**
     * Container-aware calls use the first container id and return null when that id is not
     * positive. Other calls use the device-level client certificate manager. Callers treat null as
     * a failed change.
     */
    private ClientCertificatePolicyWrapper getContainerPolicy(boolean isContainerAware) {
        ClientCertificatePolicyWrapper containerPolicy = null;
        KnoxManagerWrapper knoxManager = KnoxManagerWrapper.wrapInstance(context);
        if (isContainerAware) {
            int apiLevel = KnoxSupport.getFirstContainerId();
            if (apiLevel > 0) {
                KnoxContainerManager containerManager = knoxManager.getKnoxContainerManager(apiLevel);
                containerPolicy = new ClientCertificatePolicyWrapper(containerManager.getClientCertificateManagerPolicy());
            }
        } else {
            containerPolicy = new ClientCertificatePolicyWrapper(knoxManager.getClientCertificateManager());
        }
        return containerPolicy;
    }

    @Override
    public void removeExemptPackage(final boolean isContainerAware, final String packageName) {
        // Returns without logging when disabled.
        if (!enabled) return;

        boolean result = false;
        ClientCertificatePolicyWrapper containerPolicy = getContainerPolicy(isContainerAware);
        if (containerPolicy != null) {
            result = containerPolicy.removePackageFromExemptList(packageName);
        }

        // A null policy and a false result are logged the same way, and neither throws.
        if (!result) {
            logger.log(ReportLogger.warningLevel, ContainerCertProvisioner.class, "Failed to remove package " + packageName + " from exempt list");
        }
    }

    @Override
    public void addExemptPackage(final boolean isContainerAware, final String packageName) {
        if (!enabled) return;

        boolean result = false;
        ClientCertificatePolicyWrapper containerPolicy = getContainerPolicy(isContainerAware);
        if (containerPolicy != null) {
            result = containerPolicy.addPackageToExemptList(packageName);
        }

        if (!result) {
            logger.log(ReportLogger.warningLevel, ContainerCertProvisioner.class, "Failed to add package " + packageName + " to exempt list");
        }
    }

    @Override
    protected void uninstallEntry(final CertificateConfig config)
        throws CertificateStoreException {
        final CertType type = config.certType;
        // For non-CA types super.uninstallEntry already calls backend.removeCertificate, and this
        // block calls it again for the same alias.
        super.uninstallEntry(config);

        if (type != com.garrobex.emalib.util.CertType.CA) {
            try {
                backend.removeCertificate(config.alias);
            } catch (KeyStoreManagerException e) {
                throwStoreError(e.getMessage(), e);
            }
        }
    }

    @Override
    @SneakyThrows
    protected void installEntry(final CertificateConfig config) {
        // Stays false when disabled, so neither validation nor the re-enable in finally runs.
        boolean timaEnabled = false;
        if (enabled) {
            // Read before any change so that finally knows whether to switch the keystore back on.
            timaEnabled = CertificateUtils.isTimaKeystoreEnabled(context);
            if (!config.trusted) {
                logger.log(ReportLogger.debugLevel, 
                    ContainerCertProvisioner.class, "Certificate [" + config.alias + "] is not user-loaded. Disable certificate validation.");
                CertificateUtils.setTimaKeystoreEnabled(context, false);
            } else {
                logger.log(ReportLogger.debugLevel, 
                    ContainerCertProvisioner.class, "Certificate [" + config.alias + "] is loaded by user. Certificate validation is " + timaEnabled);
            }
        }
        try {
            // Uses the setting read at the start, so an untrusted user certificate is still
            // validated when the keystore was originally on. Example: enabled, setting on, trusted
            // false gives keystore off, then validateUserCertificate, then super.installEntry,
            // then keystore on again.
            if (config.certType != com.garrobex.emalib.util.CertType.CA && enabled && timaEnabled) { //user certificate
                CertificateUtils.validateUserCertificate(config);
            }
            super.installEntry(config);
        } finally {
            // Runs even if validation or the install throws. A setting that was originally off is
            // left off.
            if (enabled && timaEnabled) {
                CertificateUtils.setTimaKeystoreEnabled(context, true);
            }
        }
    }
}
