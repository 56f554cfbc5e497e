/*
 * Installs and removes certificates across Knox stores: a device client certificate manager (CCM),
 * an optional container CCM, the container keystore, and the device certificate-provisioning
 * keystore used for WiFi. installEntry and uninstallEntry override CommonCertificateManager and
 * decide per certificate type whether CCMs are used (non-CA types, unless legacyKnox2). They then
 * call the CCM helpers, then the retrying keystore helpers, and last the backend KeyStoreManager
 * for USER certificates. Every container step is skipped while containerConfig.isConnected()
 * returns true; in that case the constructor leaves the container keystore and container CCM null.
 * The remaining CertificateRegistry methods edit the device CCM whitelist and the exempt lists,
 * and grant or revoke per-application private key access.
 */
package certificate;

import android.content.Context;

import com.garrobex.ema.service.platform.common.certificate.CertificateRegistry;
import com.garrobex.ema.service.platform.common.certificate.CommonCertificateManager;

import app.device2.CertificateConfig;

import knox.ClientCertificatePolicyWrapper;
import app.knox.policy.CertificatePolicyWrapper;
import app.knox.policy.CertificateProvisioningWrapper;
import app.knox.policy.KnoxManagerWrapper;

import com.garrobex.ema.service.platform.common.certificate.CredentialStore.State;
import com.garrobex.emalib.util.CertType;
import com.garrobex.emalib.util.KeyStoreUtils;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.keystore.CCMProfile;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.keystore.CertificateProfile;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.keystore.ClientCertificateManager;
import com.samsung.android.knox.keystore.PermissionApplicationPrivateKey;

import container.ContainerConnection;

import util.SystemProperties;

import keystore.KeyStoreManager;
import keystore.KeyStoreManagerException;

import m0.KnoxSupport;

import management.ManagementException;

import certificates.CertificateUtils;

import logging.ReportLogger;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Which container members are non-null is fixed once in the constructor and never changes
 * afterwards.
 */
public class ContainerCertificateHandler extends CommonCertificateManager implements CertificateRegistry
{
    /**
     * Number of attempts per keystore install in installWithRetry. With RETRY_SLEEP_MILLIS (10 s)
     * between attempts, an install that keeps failing waits at most 4 × 10 s = 40 s before
     * reporting an error.
     */
    private final static int RETRY_COUNT = 5;
    private final static int RETRY_SLEEP_MILLIS = 10000;

    /**
     * Assigned only in the container branch of the constructor; removeCertificateFromKeystores
     * reads its status only when isConnected() is false.
     */
    private KnoxContainerManager containerManager;
    private final CertificateProvisioningWrapper containerKeystore;
    /**
     * Device-level provisioning keystore from CertificateUtils. It receives WiFi installs under
     * flag 2 and, with includeContainerStore, CA installs under the default flag 1.
     */
    protected final CertificateProvisioningWrapper wifiKeystore;

    private final ContainerConnection containerConfig;
    private final SystemProperties systemProperties;
    /**
     * When true, shouldUseCcm returns false for every type, and the whitelist and exempt-list
     * methods return before touching a CCM.
     */
    private final boolean legacyKnox2;
    /**
     * Turns on the WiFi keystore path: non-CCM certificates are installed into and removed from
     * wifiKeystore with flag 2, and getState checks that store first.
     */
    private final boolean legacyWifiMode;
    /**
     * Makes CA certificates also go into wifiKeystore under the default flag 1, both on install
     * and on removal.
     */
    protected boolean includeContainerStore;

    /**
     * Target of the private-key access grants. It is built from the container's CertificatePolicy
     * when the container branch runs, otherwise from the device-level policy.
     */
    private final CertificatePolicyWrapper devicePermissionPolicy;

    /**
     * Null while isConnected() is true.
     */
    private final ClientCertificatePolicyWrapper containerCcm;
    private final ClientCertificatePolicyWrapper deviceCcm;

    public ContainerCertificateHandler(Context context,
                                       boolean legacyWifiMode,
                                       ContainerConnection containerConfig,
                                       SystemProperties systemProperties,
                                       boolean includeContainerStore,
                                       KeyStoreManager backend,
                                       boolean legacyKnox2)
    {
        super(context, backend);
        KnoxManagerWrapper managerWrapper = KnoxManagerWrapper.wrapInstance(context);
        // Each Knox lookup below is checked, and a missing instance is reported through throwError
        // with its own message.
        if (managerWrapper.getKnoxManager() == null)
            throwError("Null Knox EnterpriseKnoxManager instance");
        ClientCertificateManager deviceCcm = managerWrapper.getClientCertificateManager();
        if (deviceCcm == null)
            throwError("Failed to retrieve device CCM");
        this.deviceCcm = new ClientCertificatePolicyWrapper(deviceCcm);
        // isConnected() returning true takes the branch that logs the container as removed. No
        // container handles are created, and access grants go to the device policy.
        if (containerConfig.isConnected())
        {
            containerKeystore = null;
            containerCcm = null;

            devicePermissionPolicy = new CertificatePolicyWrapper(managerWrapper.getCertificatePolicy());
            logger.log(ReportLogger.debugLevel, getClass(), "Container has been removed.");
        }
        else
        {

            // The value of getState() is used as the Knox container id; negative values are
            // rejected.
            int containerId = containerConfig.getState();
            if (containerId < 0)
                throwError("Invalid Knox container Id: " + containerId);
            containerManager = managerWrapper.getKnoxContainerManager(containerId);
            if (containerManager == null)
                throwError("Null Knox KnoxContainerManager instance");
            CertificateProvisioning containerPolicy = containerManager.getCertificateProvisioning();
            if (containerPolicy == null)
                throwError("Null Knox container SecurityPolicy instance");
            containerKeystore = new CertificateProvisioningWrapper(containerPolicy);
            ClientCertificateManager containerCcm = containerManager.getClientCertificateManagerPolicy();
            if (containerCcm == null)
                throwError("Failed to retrieve container CCM");
            this.containerCcm = new ClientCertificatePolicyWrapper(containerCcm);

            CertificatePolicy containerCertPolicy = containerManager.getCertificatePolicy();
            if (containerCertPolicy == null)
                throwError("Null Knox container CertificatePolicy instance");
            devicePermissionPolicy = new CertificatePolicyWrapper(containerCertPolicy);
        }
        this.containerConfig = containerConfig;
        this.systemProperties = systemProperties;
        this.legacyKnox2 = legacyKnox2;
        this.includeContainerStore = includeContainerStore;
        this.wifiKeystore = CertificateUtils.getCertificateProvisioning(context);
        this.legacyWifiMode = legacyWifiMode;
    }

    /**
     * Builds a CertificateProfile that is marked as not being a CSR response. A null package list
     * allows every package; a non-null list limits use to exactly those packages. A false result
     * from the CCM becomes an error naming the alias.
     */
    private void installCertificateInCcm(ClientCertificatePolicyWrapper ccm, String alias, byte[] data, String password, boolean wifi,
                                         List<String> packages)
    {
        CertificateProfile profile = new CertificateProfile();
        profile.alias = alias;
        profile.allowWiFi = wifi;
        profile.isCSRResponse = false;
        if (packages != null)
        {
            profile.allowAllPackages = false;
            profile.packageList = packages;
        }
        else
            profile.allowAllPackages = true;
        if (!ccm.installCertificate(profile, data, password))
            throwError("Failed to install certificate " + alias + " in CCM");
    }

    /**
     * Extracts the private key and certificate as PEM from the encoded keystore bytes, using the
     * config's password as chars. If one of the caught exceptions is thrown, it logs the error and
     * returns null.
     */
    private byte[] convertToPem(CertificateConfig config)
            throws ManagementException
    {
        byte[] pemData;
        try
        {
            KeyStoreUtils keyStoreConverter = new KeyStoreUtils();
            pemData = keyStoreConverter.extractPrivateKeyPem(config.encoded, config.getPassword().getChars());
            logger.log(ReportLogger.infoLevel, getClass(), "Converted user certificate " + config.alias +
                " to pem format");
        }
        catch (KeyStoreException | NoSuchAlgorithmException | CertificateException |
               UnrecoverableEntryException | IOException e)
        {
            logger.log(ReportLogger.errorLevel, getClass(), "Cannot convert user certificate " + config.alias + " data to PEM format", e);
            pemData = null;
        }
        return pemData;
    }

    /**
     * CA certificates never use a CCM; other types use one unless legacyKnox2 is set. Example:
     * USER with legacyKnox2 false gives true, and CA gives false.
     */
    private boolean shouldUseCcm(CertType certType)
    {
        return certType != CertType.CA && !legacyKnox2;
    }

    /**
     * Sets a LOCK_STATE access-control profile on the given CCM. With whiteListAllPackages false,
     * the whitelist becomes this app's package alone. exemptSelf also adds this app to the exempt
     * list. Either failure goes to throwError.
     */
    private void initCcmProfile(ClientCertificatePolicyWrapper ccm, boolean whiteListAllPackages, boolean exemptSelf)
    {
        CCMProfile ccmProfile = new CCMProfile();
        ccmProfile.accessControlMethod = CCMProfile.AccessControlMethod.LOCK_STATE;
        ccmProfile.whiteListAllPackages = whiteListAllPackages;
        if (!whiteListAllPackages)
        {
            List<String> packages = new ArrayList<>(1);
            packages.add(context.getPackageName());
            ccmProfile.packageList = packages;
        }
        if (!ccm.setCcmProfile(ccmProfile))
            throwError("Failed to create CCM profile");
        if (exemptSelf && !ccm.addPackageToExemptList(context.getPackageName()))
            throwError("Failed to add current package to the CCM exempt list");
    }

    /**
     * Removes the alias from the device CCM and, unless isConnected() is true, from the container
     * CCM. Failures are only logged, so installEntry can call this during rollback without hiding
     * the original error.
     */
    private void uninstallCertificate(String alias)
    {
        if (deviceCcm.uninstallCertificate(alias))
            logger.log(ReportLogger.infoLevel, getClass(), "Uninstalled certificate " + alias + " from device CCM");
        else
            logger.log(ReportLogger.warningLevel, getClass(), "Failed to uninstall certificate " + alias +
                " from device CCM");
        if (containerConfig.isConnected())
            logger.log(ReportLogger.infoLevel, getClass(), "Certificate " + alias +
                " won't be uninstalled from container CCM because KNOX container has been removed");
        else if (containerCcm.uninstallCertificate(alias))
            logger.log(ReportLogger.infoLevel, getClass(), "Uninstalled certificate " + alias + " from container CCM");
        else
            logger.log(ReportLogger.warningLevel, getClass(), "Failed to uninstall certificate " + alias +
                " from container CCM");
    }

    /**
     * The same PEM bytes go to both CCMs; the container CCM is skipped while isConnected() is
     * true. Only the device copy is allowed for WiFi, and neither copy is limited to certain
     * packages.
     */
    private void installInCcms(CertificateConfig config)
            throws ManagementException
    {
        byte[] pemData = convertToPem(config);
        installCertificateInCcm(deviceCcm, config.alias, pemData, null, true, null);
        logger.log(ReportLogger.infoLevel, getClass(), "Installed certificate " + config.alias + " in the device CCM");
        if (!containerConfig.isConnected())
        {
            installCertificateInCcm(containerCcm, config.alias, pemData, null, false, null);
            logger.log(ReportLogger.infoLevel, getClass(), "Installed certificate " + config.alias + " in the container CCM");
        }
    }

    /**
     * Calls keystore.installCertificate up to RETRY_COUNT times, sleeping RETRY_SLEEP_MILLIS after
     * each failure. An interrupt only ends the current wait, and the loop goes on. If every
     * attempt fails, throwError reports the alias and the flag.
     */
    protected void installWithRetry(CertificateProvisioningWrapper keystore, String certType, String alias,
                                    byte[] data, String password, int flag)
    {
        boolean success = false;
        for (int i = 0; i < RETRY_COUNT && !success; i++)
        {
            success = keystore.installCertificate(certType, data, alias, password, flag);
            // There is no sleep after the final attempt, so five failures cost four waits.
            if (!success && i < RETRY_COUNT - 1)
            {
                try
                {
                    logger.log(ReportLogger.debugLevel, getClass(), "Wait and will retry to install the certificate. (" + i + ")");
                    Thread.sleep(RETRY_SLEEP_MILLIS);
                }
                catch (InterruptedException e)
                {
                    // ignore
                }
            }
        }
        if(!success)
            throwError("Failed to install certificate " + alias + " in the device keystore (" + flag  +")");
    }

    @Override
    public void removeAccessToCertificate(String packageName, String host, int port, String alias)
            throws ManagementException
    {
        // A permission is identified by package, host, port and alias together, so removal needs
        // the same four values that were used when granting.
        PermissionApplicationPrivateKey permKey = new PermissionApplicationPrivateKey(packageName,  host, port, alias);
        // A false result becomes a ManagementException naming the alias and the package.
        if(!devicePermissionPolicy.removePermissionKey(permKey))
        {
            throw new ManagementException("Cannot remove access to certificate " + alias +
                    " for application " + packageName);
        }
        logger.log(ReportLogger.infoLevel, getClass(), "Successfully removed access to the IDP " +
                "certificate for application " + packageName);
    }

    @Override
    public void allowAccessToCertificate(String packageName, String host, int port, String alias)
            throws ManagementException
    {
        logger.log(ReportLogger.infoLevel, getClass(), "Granting access to the IDP certificate for application " +
                packageName + ", host " + host + ", port " + port + ", alias" + alias);
        PermissionApplicationPrivateKey permKey = new PermissionApplicationPrivateKey(packageName,  host, port, alias);
        // Drop any existing grant before adding it again
        devicePermissionPolicy.removePermissionKey(permKey);
        // The result of the removal above is ignored, so the add runs whether or not a grant
        // existed. Only a failed add raises ManagementException.
        if(!devicePermissionPolicy.addPermissionKey(permKey))
        {
            throw new ManagementException("Cannot allow access to certificate " + alias + " for application " + packageName);
        }
        logger.log(ReportLogger.infoLevel, getClass(), "Successfully granted access to the IDP certificate for application " + packageName);
    }

    @Override
    public void addToStore(List<String> packages)
    {
        if (legacyKnox2)
            logger.log(ReportLogger.infoLevel, getClass(),
                    "CCM is not used for user certificates import since the device has been upgraded from KNOX 2.0");
        else
        {
            // Null or empty input leaves the device CCM profile untouched.
            if (packages == null || packages.isEmpty())
                return;
            CCMProfile ccmProfile = deviceCcm.getCcmProfile();
            boolean ccmChanged = false;
            // A missing or empty whitelist is replaced by the caller's list object itself;
            // otherwise only new names are appended. Example: whitelist [a] with packages [a, b]
            // gives [a, b] and sets ccmChanged; packages [a] alone changes nothing.
            if (ccmProfile.packageList == null || ccmProfile.packageList.isEmpty())
            {
                ccmProfile.packageList = packages;
                ccmChanged = true;
            }
            else
            {
                for (String packageName : packages)
                {
                    if (!ccmProfile.packageList.contains(packageName))
                    {
                        ccmProfile.packageList.add(packageName);
                        ccmChanged = true;
                    }
                }
            }
            // Skips the profile write when no package was added.
            if (!ccmChanged)
                return;
            if (!deviceCcm.setCcmProfile(ccmProfile))
                throwError("Failed to update device CCM profile after adding to app package whitelist");
            logger.log(ReportLogger.infoLevel, getClass(), "Added new app packages to the device CCM whitelist");
        }
    }

    @Override
    public boolean enableTimaKeystore(boolean enabled)
    {
        // Returns true only when the TIMA version check passes and the setter does not throw. A
        // ManagementException is logged as a warning and yields false.
        if (KnoxSupport.isTimaVersionAtLeast3(systemProperties))
        {
            try
            {
                CertificateUtils.setTimaKeystoreEnabled(context, enabled);
                return true;
            }
            catch (ManagementException e)
            {
                logger.logWithCause(ReportLogger.warningLevel, getClass(), "Failed to enable TIMA key store", e);
            }
        }
        return false;
    }

    @Override
    public void onEnabledChanged(boolean inContainer, String appPackage)
    {
        if (legacyKnox2)
            return;
        // inContainer selects the container CCM, otherwise the device CCM. Failure to remove the
        // package from the exempt list is only logged.
        ClientCertificatePolicyWrapper ccm = inContainer ? containerCcm : deviceCcm;
        if (!ccm.removePackageFromExemptList(appPackage))
            logger.log(ReportLogger.warningLevel, getClass(), "Failed to remove package " +
                appPackage + " from exempt list");
    }

    @Override
    public void onValidationChanged(boolean container, String appPackage)
    {
        if (legacyKnox2)
            return;

        // Counterpart of onEnabledChanged: adds the package to the chosen CCM's exempt list and
        // logs a warning on failure.
        ClientCertificatePolicyWrapper ccm = container ? containerCcm : deviceCcm;
        if (!ccm.addPackageToExemptList(appPackage))
            logger.log(ReportLogger.warningLevel, getClass(), "Failed to add package " +
                appPackage + " to exempt list");
    }

    @Override
    protected void uninstallEntry(CertificateConfig config)
            throws ManagementException
    {
        // Removal order: CCM entries (non-CA types without legacyKnox2 only), then keystores, then
        // the backend entry for USER certificates. A backend failure is logged but not rethrown.
        boolean ccmRequired = shouldUseCcm(config.certType);
        if (ccmRequired)
            uninstallCertificate(config.alias);
        removeCertificateFromKeystores(config.alias, config.encoded, ccmRequired, config.certType == CertType.CA);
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

    protected void removeCertificateFromKeystores(String alias, byte[] data, boolean ccmRequired, boolean ca)
            throws ManagementException
    {
        // Keystore flags: 1 = default, 2 = WiFi, 4 = VPN and apps
        int wifiFlags = legacyWifiMode && !ccmRequired ? 2 : 0;
        // Example: legacyWifiMode true, a CA certificate (ccmRequired false) and
        // includeContainerStore true give 2 | 1 = 3. A USER certificate held in a CCM gives 0, so
        // the device keystore is not touched.
        if (ca && includeContainerStore)
            wifiFlags |= 1;
        if (wifiFlags != 0)
            CertificateUtils.removeCertificate(wifiKeystore, alias, wifiFlags, data);

        // Container keystores are skipped while isConnected() is true or while the container
        // status is 95.
        if (containerConfig.isConnected())
        {
            logger.log(ReportLogger.infoLevel, getClass(), "Certificate "
                    + alias + " won't be uninstalled from container keystores because KNOX container has been removed");
        }
        // Status 95: container locked by the administrator
        else if (containerManager.getStatus() != 95)
        {
            // CA certificates are removed from the container default store (1) and all others from
            // the VPN and apps store (4), matching where installToKeystores put them.
            int containerFlags = ca ? 1 : 4;
            if (containerFlags != 0)
                CertificateUtils.removeCertificate(containerKeystore, alias, containerFlags, data);
        }
        else
            logger.log(ReportLogger.infoLevel, getClass(), "Certificate " + alias +
                    " won't be uninstalled from container keystores because KNOX container is locked by the administrator");
    }


    /**
     * CA data is installed with type CERT and anything else as PKCS12. Each install goes through
     * installWithRetry, so a store that keeps failing throws after five attempts, leaving any
     * earlier stores already filled.
     */
    protected void installToKeystores(CertType type, String alias, byte[] data, String password, boolean wifi)
    {
        String certType = type == CertType.CA ? "CERT" : "PKCS12";
        // Keystore flags: 1 = default, 2 = WiFi, 4 = VPN and apps
        if (wifi)
        {
            installWithRetry(wifiKeystore, certType, alias, data, password, 2);
            logger.log(ReportLogger.infoLevel, getClass(), "Installed certificate " + alias +
                    " in the device WIFI keystore");
        }

        CertificateProvisioningWrapper containerPolicy = containerKeystore;
        // A CA certificate goes to the container default store (1) when the container branch
        // applies. It also goes to wifiKeystore under flag 1 if includeContainerStore is set.
        if (type == CertType.CA)
        {
            if (!containerConfig.isConnected())
                installWithRetry(containerPolicy, certType, alias, data, password, 1);
            if(includeContainerStore)
                installWithRetry(wifiKeystore, certType, alias, data, password, 1);
            logger.log(ReportLogger.infoLevel, getClass(), "Installed CA certificate " + alias +
                        " in the container Default keystore");
        }
        else
        {
            // Non-CA certificates go only to the container VPN and apps store (4), and this is
            // skipped while isConnected() is true.
            if (!containerConfig.isConnected())
                installWithRetry(containerPolicy, certType, alias, data, password, 4);
            logger.log(ReportLogger.infoLevel, getClass(), "Installed user certificate " + alias +
                    " in the container VPN_AND_APPS keystore");
        }
    }

    @Override
    public State getState(boolean includeContainer)
    {
        logger.log(ReportLogger.infoLevel, getClass(), "Getting certificate store state " +
                (includeContainer ? "including" : "excluding") + " container store state");
        // In legacy WiFi mode, a non-READY WiFi store state is returned first. Otherwise the
        // result is the container keystore's state when includeContainer is true, and READY when
        // it is false.
        if (legacyWifiMode)
        {
            State status = CertificateUtils.getStoreStatus(wifiKeystore);
            if (status != State.READY)
                return status;
        }
        return includeContainer ? CertificateUtils.getStoreStatus(containerKeystore) : State.READY;
    }

    @Override
    public void setAliases(Set<String> aliases) throws KeyStoreManagerException
    {
        // Aliases are handed straight to the backend KeyStoreManager.
        backend.registerAliases(aliases);
    }

    @Override
    public void unlockEntry(String alias)
    {
    }

    @Override
    public void clearEntry(String alias)
    {
        // Puts this app's own package on the device CCM exempt list. The container CCM is not
        // touched, and a failure is only logged.
        if (!deviceCcm.addPackageToExemptList(context.getPackageName()))
            logger.log(ReportLogger.warningLevel, getClass(), "Failed to add package " +
                context.getPackageName() + " to the CCM exempt list");
        else
            logger.log(ReportLogger.infoLevel, getClass(), "Successfully added package " +
                context.getPackageName() + " to the CCM exempt list");
    }

    @Override
    public void removeFromStore(List<String> packages)
    {
        if (legacyKnox2)
            logger.log(ReportLogger.infoLevel, getClass(),
                    "CCM is not used for user certificates import since the device has been upgraded from KNOX 2.0");
        else
        {
            // Does nothing for null or empty input or an empty whitelist. The profile is written
            // back only when removeAll actually dropped a name. Example: whitelist [a, b] with
            // packages [b, c] leaves [a] and writes.
            if (packages == null || packages.isEmpty())
                return;
            CCMProfile ccmProfile = deviceCcm.getCcmProfile();
            if (ccmProfile.packageList == null || ccmProfile.packageList.isEmpty())
                return;
            if (ccmProfile.packageList.removeAll(packages))
            {
                if (!deviceCcm.setCcmProfile(ccmProfile))
                    throwError("Failed to update device CCM profile after removing from app package whitelist");
                logger.log(ReportLogger.infoLevel, getClass(), "Removed existing app packages from the device CCM whitelist");
            }

        }
    }

    @Override
    protected void installEntry(CertificateConfig config)
            throws ManagementException
    {
        // Validation state is read before any change, so the finally block can restore it.
        boolean certValidationEnabled = CertificateUtils.isCertificateValidationEnabled(context);
        // An untrusted config switches the validation policy off for the rest of this install; a
        // trusted one leaves the policy as it was read.
        if (!config.trusted)
        {
            logger.log(ReportLogger.debugLevel, getClass(),
                    "Certificate " + config.alias + " is not user loaded. Disable certificate validation.");
            CertificateUtils.setValidationPolicy(context, false);
        }
        else
        {
            logger.log(ReportLogger.debugLevel, getClass(), "Certificate " + config.alias +
                    " is loaded by users. Certificate validation is " + certValidationEnabled);
        }
        boolean ccmRequired = shouldUseCcm(config.certType);
        // Goes into the CCMs before the keystores so that a keystore failure can roll the CCM
        // entries back in the catch block below.
        // Certificates held in a CCM skip the device WiFi keystore.
        boolean wifi = legacyWifiMode && !ccmRequired;
        try
        {
            if (ccmRequired)
                installInCcms(config);
            // Depends on the value read on entry, not on the policy change made above.
            if (certValidationEnabled)
                CertificateUtils.validateUserCertificate(config);
            // wifi sends CA certificates in legacy WiFi mode, and all types when legacyKnox2 is
            // set, into wifiKeystore under flag 2.
            installToKeystores(config.certType, config.alias, config.encoded, config.getPassword().getString(), wifi);
        }
        catch (Exception e)
        {
            // Any exception from the CCM, validation or keystore steps removes the CCM copies of
            // the alias and is then rethrown.
            if (ccmRequired)
                uninstallCertificate(config.alias);
            throw e;
        }
        finally
        {
            // Re-enables validation only if it was on at entry. Example: enabled on entry with an
            // untrusted config means off during the install and on again afterwards; disabled on
            // entry means it is left as is.
            if (certValidationEnabled)
                CertificateUtils.setValidationPolicy(context, true);
        }

        // The backend entry is stored last. If that fails, the CCM and keystore installs are
        // undone and the error is logged and reported as an install error.
        if (config.certType == CertType.USER)
        {
            try
            {
                backend.saveConfig(config);
            }
            catch (KeyStoreManagerException e)
            {
                if (ccmRequired)
                    uninstallCertificate(config.alias);
                // ca is passed as false because only USER certificates reach this block.
                removeCertificateFromKeystores(config.alias, config.encoded, ccmRequired, false);
                logger.log(ReportLogger.errorLevel, getClass(), e.getMessage(), e);
                throwError("Failed to save the config of certificate " + config.alias);
            }
        }
    }

    @Override
    public void initEmptyCcms()
    {
        // Runs only on TIMA version 3 or later. The device CCM whitelists only this app and
        // exempts it; the container CCM, when present, whitelists all packages without any
        // exemption.
        if (KnoxSupport.isTimaVersionAtLeast3(systemProperties))
        {
            initCcmProfile(deviceCcm, false, true);
            logger.log(ReportLogger.infoLevel, getClass(), "Initialized empty device CCM");
            if (!containerConfig.isConnected())
            {
                initCcmProfile(containerCcm, true, false);
                logger.log(ReportLogger.infoLevel, getClass(), "Initialized empty container CCM");
            }
        }
    }
}
