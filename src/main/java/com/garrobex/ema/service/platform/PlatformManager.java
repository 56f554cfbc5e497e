/*
 * Holds the activation type and Knox license type, and from them lazily builds and caches one
 * implementation per concern: policies, applications, credentials, restrictions, network, VPN,
 * Wi-Fi, settings, accounts and more. Many getters call other getters, so asking for one manager
 * can build several. Activation has two steps. startActivation records the type, clears the cached
 * managers and, for Knox types, runs device admin and license activation. completeActivation then
 * creates the Knox container or work profile, rebuilds the credential store, initializes the core
 * managers and may wait for a workspace password. deactivate undoes this per type and clears the
 * type, and device admin activation is handed between threads through the static adminActivated
 * flag and the class monitor.
 */
package com.garrobex.ema.service.platform;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.UserManager;
import android.text.TextUtils;

import accountaccess.AccountAccess;

import keystore.KeyStoreSettings;

import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.platform.afw.activation.AfwActivator;
import com.garrobex.ema.service.platform.afw.pim.AfwKnoxPimManager;
import com.garrobex.ema.service.platform.afw.pim.AfwPimManager;
import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.ema.service.platform.common.applications.BaseApplicationManager;
import com.garrobex.ema.service.platform.common.certificate.CommonCertificateManager;
import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import com.garrobex.ema.service.platform.common.pim.PimManager;
import com.garrobex.ema.service.platform.common.pim.PimException;
import com.garrobex.ema.service.platform.knox.pim.KnoxPimManager;
import com.garrobex.ema.service.platform.knox.pim.GenericKnoxPimManager;
import com.garrobex.ema.ui.SplashScreenActivity;
import com.garrobex.ema.ui.enrollment.EnrollmentPendingActivity;
import com.garrobex.ema.ui.enrollment.PersonalCSRActivity;
import com.garrobex.ema.ui.policy.DeviceAdminActivationActivity;
import com.garrobex.emalib.util.ActivationTypes;
import com.garrobex.emalib.util.ManagementModes;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.garrobex.emalib.util.SecureCharValue;
import com.google.android.apps.work.dpcsupport.AndroidForWorkAccountSupport;

import app.config.ActivationException2;
import app.config.ActivityLauncher;
import app.config.ActivityLauncherImpl;
import app.config.AppResources;
import app.config.ComponentToggler;
import core.ContactFetcher;
import core.DefaultAppHelper;
import core.DefaultModeHandler;
import app.config.NoOpStateListener;
import app.config.WallpaperController;
import defaults.DefaultSupportMessagePolicy;
import core.DeviceRestrictions;
import app.config.InitializationException2;
import app.config.InvalidActivationException;
import app.config.KnoxLicenseException;
import core.ModeHandler;
import app.config.UnsupportedSecurityLogReader;
import app.config.PermissionRequester;
import app.config.ActivationException;
import app.config.PolicyStateHolder;
import app.config.PreferredActivityManager;
import app.config.ProxySettings;
import app.config.ResourceProvider;
import app.config.SecurityLogReader;
import app.config.ServiceEnabler;
import app.config.SupportMessagePolicy;
import app.config.UmcLaunchConfig;
import app.config.UserStateChecker;
import app.config.ActivationNoWorkspacePasswordException;

import policycontroller.MessagingPolicyHandler;
import policycontroller.WorkProfilePolicy;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;

import logging.ReportLogger;

import app.device2.Utils;

import policy.PolicyException;
import password.PasswordPolicy2;

import notifications.Notifier;
import notifications.NotifierImpl;
import util.SystemProperties;
import jobs.JobWakeLock;

public class PlatformManager {
    private static final ReportLogger logger = ReportLogger.getInstance();
    private static PolicyStateHolder stateHolder = null;
    /**
     * Static handshake flag shared by all instances. activateDeviceAdmin clears it before showing
     * the admin screen, notifyAdminActivation sets it, and waitForAdminActivation loops until it
     * reads true.
     */
    private static boolean adminActivated = false;
    private ActivityLauncherImpl activityLauncher;
    private diagnostics.LogHelper logHelper;
    private AccountAccess accountAccess;
    private app.security.CcModeHandler ccModeGate;
    private PreferredActivityManager preferredActivityManager;
    private ComponentToggler componentToggler;
    private AndroidForWorkAccountSupport androidForWorkSupport;
    private JobWakeLock wakeLockManager;
    private KeyStoreSettings backupStore;
    private afwaccount.AdminAccountManager adminAccountManager;
    private app.device.DeviceInfo deviceInfo;
    private DeviceRestrictions deviceRestrictions = null;
    private ApplicationManager applicationManager = null;
    private CredentialStore certificateManager = null;
    private z.ContainerOperations restrictionManager = null;
    private ModeHandler modeHandler = null;
    private container.ContainerConnection containerAccess = null;
    private account.AccountRemover accountSetup = null;
    private PasswordPolicy2 policyManager = null;
    private ServiceEnabler serviceEnabler = null;
    private updates.UpdatePolicyHandler deviceUpdateManager = null;
    private vpnapi.VpnManager profileConfigManager = null;
    private devicesettings.DeviceSettingsManager deviceSettingsManager = null;
    private network.NetworkConfigManager networkConfigManager = null;
    private vpn.VpnManager vpnManager = null;
    private SystemProperties systemProperties = null;
    /**
     * Null means not activated. startActivation only proceeds while it is null,
     * reactivateKnoxPremiumKey and deactivate throw while it is null, and deactivate and
     * clearDeviceOwnerState set it back to null. Most getters pick their implementation from this
     * value at first use and then keep it cached.
     */
    private String activationType = null;
    private UmcLaunchConfig umcLaunchConfig = null;
    /**
     * Set only when startActivation finishes without throwing; completeActivation rejects every
     * call until it is true. No method of this class sets it back to false.
     */
    private boolean activationStarted = false;
    private boolean enrollmentFlag = false;
    private PermissionRequester permissionRequester = null;
    private SecurityLogReader securityLogReader = null;
    private SupportMessagePolicy supportMessagePolicy = null;
    /**
     * Final and null, so getProxySettings never finds a cached value and builds its result on
     * every call.
     */
    private final ProxySettings proxySettings = null;
    private Notifier notificationService = null;
    private KnoxLicenseKeyType licenseKeyType = null;
    /**
     * The credential store that existed when startActivation began, before the new type was
     * stored. restoreCertificates copies its key store into the current store, so it must not run
     * before startActivation has set this field.
     */
    private CredentialStore initialCertificateManager = null;
    private final Context context;
    private final UserStateChecker stateChecker;
    private final AppResources appResources;
    private final ComponentName adminComponent;
    /**
     * Read only when getPolicyManager and getProfileConfigManager build their objects.
     * setAdminRequired changes it, but managers already cached keep the choice made with the old
     * value until they are reset.
     */
    private boolean adminRequired;
    /**
     * Passed to the Knox license manager during deactivate and changed by setActivated and
     * clearDeviceOwnerState; activationType, not this flag, is what the activation guards check.
     */
    private boolean activated;
    private final PlatformActivation activationHelper;

    public PlatformManager(Context context, UserStateChecker stateChecker, boolean activated, String activationType,
            boolean enrollmentFlag, KnoxLicenseKeyType licenseKeyType, boolean adminRequired, int containerId) {
        ReportLogger logger = PlatformManager.logger;
        logger.log(ReportLogger.VERBOSE, getClass(), "PlatformManager constructor is called");
        this.context = context;
        this.stateChecker = stateChecker;
        appResources = new AppResources(context);
        // The admin receiver is named by a fixed class name string rather than a class literal;
        // enableAdb builds the same component name again from the same string.
        adminComponent = new ComponentName(context,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        this.adminRequired = adminRequired;
        this.activated = activated;
        Level info = ReportLogger.INFO;
        logger.log(info, getClass(),
                new StringBuilder().append("Platform is").append(this.activated ? " " : " not ").append("activated")
                .toString());
        logger.log(info, getClass(), "Activation type is: " + activationType);
        // Type, enrollment flag and license type are only taken over for an already-activated
        // platform. Otherwise they stay null or false until startActivation, so any getter called
        // before then builds its object for a null type and caches it.
        if (this.activated) {
            this.enrollmentFlag = enrollmentFlag;
            this.activationType = activationType;
            this.licenseKeyType = licenseKeyType;
            // The stored container ID is attached here, so getContainerAccess later returns this
            // instance. Without this step it would build a container object with no ID set.
            if (ManagementModes.isKnoxSpace(activationType)) {
                (containerAccess = new app.knox.KnoxContainer(context, adminComponent))
                        .setContainerId(containerId);
            }
            // Licensed AFW workspace-only or full control: audit events are sent to the UEM
            // client, which is told whether this app is profile owner or device owner.
            // startActivation sets the same listener for a fresh activation.
            if (ManagementModes.isAfwWorkSpaceLicensed(activationType, licenseKeyType)
                    || ManagementModes.isAfwFullControlLicensed(activationType, licenseKeyType)) {
                logger.log(info, getClass(),
                        new StringBuilder().append(isProfileOwner() ? "PO" : "DO")
                        .append(" enabling KNOX audit logging framework for already-activated device.").toString());
                logging.AuditLogger.getInstance().setListener(uem.UemClient.getInstance(context, isProfileOwner()));
                logging.AuditLogger.getInstance().onFlagChanged(5, true, "Startup of the MDM Agent");
            }
        }
        activationHelper = new PlatformActivation(context, adminComponent);
    }

    /**
     * Builds and initializes the core managers after activation in a fixed order: credential
     * store, applications, restrictions, policies, device settings and network. The two casts
     * expect the factory and the application switch to yield CommonCertificateManager and
     * BaseApplicationManager subtypes; any other type raises ClassCastException. Checked failures
     * of each step are rewrapped as InitializationException2 with the original message and cause.
     */
    private void initializeManagers() throws InitializationException2 {
        try {
            if (false) {
                throw (credential.CredentialStoreException) null;
            }
            ((CommonCertificateManager) getCredentialStore()).initialize();
        } catch (credential.CredentialStoreException e) {
            throw new InitializationException2(e.getMessage(), e);
        }
        ((BaseApplicationManager) getApplicationManager()).initialize();
        try {
            // Called only for its side effect of building and caching the restriction manager. For
            // AFW types that manager takes the application manager initialized just above.
            getRestrictionManager();
        } catch (z.EmaException e) {
            throw new InitializationException2(e.getMessage(), e);
        }
        try {
            // Also called for its side effect: the policy manager is built and cached for the new
            // activation type, and for AFW types this builds the device restrictions and preferred
            // activity manager too.
            getPolicyManager();
        } catch (PolicyException e) {
            throw new InitializationException2(e.getMessage(), e);
        }
        // Settings and network managers need no initialize step; calling the getters caches them
        // for the activated type.
        getDeviceSettingsManager();
        getNetworkConfigManager();
    }

    // Blocks until notifyAdminActivation() reports the outcome of the device admin activation screen.
    private static void waitForAdminActivation() {
        // Each wait lasts at most 300000 ms, five minutes. A timeout only loops again and an
        // interrupt is logged and ignored, so the method returns only once the flag is true.
        Class<PlatformManager> lock = PlatformManager.class;
        synchronized (lock) {
            while (!adminActivated) {
                try {
                    PlatformManager.class.wait(300000L);
                } catch (InterruptedException e) {
                    logger.logException(e);
                }
            }
        }
    }

    /**
     * Switches automatic time on or off for this admin, using the API that the running release
     * offers.
     */
    private void setAutoTimeEnabled(DevicePolicyManager manager, boolean enabled) {
        int sdkInt = Build.VERSION.SDK_INT;
        ComponentName admin = adminComponent;
        // API 30 added DevicePolicyManager.setAutoTimeEnabled; older releases write the global
        // auto_time setting as "1" or "0" instead.
        if (sdkInt >= 30) {
            manager.setAutoTimeEnabled(admin, enabled);
        } else {
            manager.setGlobalSetting(admin, "auto_time", enabled ? "1" : "0");
        }
    }

    /**
     * Sets the flag before taking the lock and wakes one thread waiting on the class monitor. If
     * this runs before anyone waits, the flag is already true and waitForAdminActivation returns
     * without blocking.
     */
    public static void notifyAdminActivation() {
        Class<PlatformManager> lock = PlatformManager.class;
        adminActivated = true;
        synchronized (lock) {
            PlatformManager.class.notify();
            return;
        }
    }

    /**
     * The premium key is stored first, so a key-store failure stops before any container is
     * created. On success, returns the ID that createContainer gives, which completeActivation
     * puts into its result; the container type comes from the current activationType.
     */
    private int createKnoxContainer(Map<String, String> containerConfig, String premiumKey, String containerName) {
        try {
            try {
                storeKnoxPremiumKey(premiumKey);
                return getContainerAccess().createContainer(ActivationTypes.toContainerType(activationType),
                        containerConfig, containerName);
            } catch (app.container.ContainerCreationException e) {
                throw e;
            } catch (credential.CredentialStoreException e) {
                // Key store errors reach the caller as ContainerCreationException.
                throw new app.container.ContainerCreationException(
                        com.garrobex.emalib.util.ErrorCode.ERROR_CONTAINER_CREATION_KNOX, e.getMessage(), e);
            }
        } catch (Throwable undeclared) {
            // Every failure, including the checked ContainerCreationException, leaves here
            // unchecked. completeActivation can therefore receive it even though neither method
            // declares it.
            throw rethrowUnchecked(undeclared);
        }
    }

    /**
     * Shows the device admin activation screen and blocks the caller until notifyAdminActivation
     * runs. Clearing the flag first keeps a true value left from an earlier round from skipping
     * the wait. The flag only says the screen finished, so admin state is read again afterwards,
     * and a declined request ends in ActivationException2.
     */
    private void activateDeviceAdmin() throws ActivationException, ActivationException2 {
        ReportLogger logger = PlatformManager.logger;
        Level info = ReportLogger.INFO;
        logger.log(info, getClass(), "Activating device administrator");
        adminActivated = false;
        getActivityLauncher().startActivityInteractive(new Intent(context, DeviceAdminActivationActivity.class));
        waitForAdminActivation();
        if (!isAdminActive()) {
            throw new ActivationException2("Device admin is not activated");
        }
        logger.log(info, getClass(), "Device administrator is activated");
    }

    /**
     * Knox activation steps in order: device admin, then the license from licenseInfo, then the
     * activation policy checks against containerConfig. An exception at any step stops the later
     * ones; for example, a declined admin screen means no license activation is tried.
     */
    private void activateKnox(KnoxLicenseKeyType type, m0.ValueTriple licenseInfo,
            Map<String, String> containerConfig) throws PolicyException, InvalidActivationException,
            ActivationException, KnoxLicenseException, ActivationException2 {
        activateDeviceAdmin();
        activateKnoxLicense(type, licenseInfo);
        activationHelper.checkActivationPolicies(getPolicyManager(), containerConfig, activationType, enrollmentFlag);
    }

    /**
     * Chooses the update policy handler once per cache lifetime. Knox MDM and Knox workspace-only
     * types get PolicyBridge; AFW workspace-only or full control with a license get the restricted
     * manager; the same two types without a license get UpdatePolicyManager; every other type gets
     * a stub that only keeps the type. For example, AFW_FULL_CONTROL with license none gets
     * UpdatePolicyManager.
     */
    public updates.UpdatePolicyHandler getDeviceUpdateManager() {
        if (deviceUpdateManager == null) {
            boolean knoxMdm = ManagementModes.isMdmControlsKnoxAnyCase(activationType);
            boolean organizationOwned = false;
            updates.UpdatePolicyHandler manager;
            if (!knoxMdm && !ManagementModes.isKnoxWorkSpaceOnly(activationType)) {
                if ("AFW_WORK_SPACE_ONLY".equals(activationType) && licenseKeyType != KnoxLicenseKeyType.none
                        || "AFW_FULL_CONTROL".equals(activationType) && licenseKeyType != KnoxLicenseKeyType.none) {
                    // The organization-owned flag is true only on API 30 and later, for a profile
                    // owner on an organization-owned device; a device owner gets false.
                    boolean useOrganizationOwned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isOrganizationOwnedProfile()
                            && isProfileOwner() ? true : organizationOwned;
                    manager = new app.policy2.RestrictedUpdatePolicyManager(context, adminComponent, useOrganizationOwned);
                } else {
                    manager = !"AFW_WORK_SPACE_ONLY".equalsIgnoreCase(activationType)
                            && !"AFW_FULL_CONTROL".equalsIgnoreCase(activationType)
                            ? new updates.SrRestrictionsManagerStub(activationType)
                            : new app.policy2.UpdatePolicyManager(context, adminComponent);
                }
            } else {
                manager = new policy.PolicyBridge(context, false);
            }
            deviceUpdateManager = manager;
        }
        return deviceUpdateManager;
    }

    public ServiceEnabler getServiceEnabler() {
        if (serviceEnabler == null) {
            serviceEnabler = new ServiceEnabler(context);
        }
        return serviceEnabler;
    }

    /**
     * Only AFW workspace-only and full control, compared without case, get the security log source
     * bound to the admin. Every other type, null included, gets UnsupportedSecurityLogReader, and
     * the choice stays cached.
     */
    public SecurityLogReader getSecurityLogReader() {
        if (securityLogReader == null) {
            securityLogReader = !"AFW_WORK_SPACE_ONLY".equalsIgnoreCase(activationType)
                    && !"AFW_FULL_CONTROL".equalsIgnoreCase(activationType)
                    ? new UnsupportedSecurityLogReader() : new app.devicepolicy.DeviceSecurityLogSource(context, adminComponent);
        }
        return securityLogReader;
    }

    /**
     * State 2 is COMPONENT_ENABLED_STATE_DISABLED and flag 1 is DONT_KILL_APP, so the splash
     * activity is disabled without stopping the running process.
     */
    public void disableSplashScreen() {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, SplashScreenActivity.class),
                2, 1);
    }

    /**
     * Synchronized so that two threads cannot build two managers. Knox-managed types get the Knox
     * manager, told whether a Knox container is in use; the three AFW types each get their own
     * class; everything else, null type included, gets the basic manager.
     */
    public synchronized devicesettings.DeviceSettingsManager getDeviceSettingsManager() {
        if (deviceSettingsManager == null) {
            deviceSettingsManager = ManagementModes.isKnoxManaged(activationType)
                    ? new knoxsettings.KnoxDeviceSettingsManager(context,
                    ManagementModes.isKnoxSpace(activationType), false)
                    : "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(activationType)
                    ? new afwsettings.AfwWorkSpaceSettingsManager(context, adminComponent)
                    : "AFW_USER_PRIVACY".equalsIgnoreCase(activationType)
                    ? new afwsettings.AfwUserPrivacySettingsManager(context)
                    : "AFW_FULL_CONTROL".equalsIgnoreCase(activationType)
                    ? new afwsettings.AfwFullControlSettingsManager(context, adminComponent)
                    : new devicesettings.BasicDeviceSettingsManager(context);
        }
        return deviceSettingsManager;
    }

    /**
     * Checks a fixed package name, not context.getPackageName() as isNotDeviceOrProfileOwner does.
     */
    public boolean isDeviceOwner() {
        return ((DevicePolicyManager) context.getSystemService("device_policy"))
                .isDeviceOwnerApp("com.brarovia.mobilefusion.client");
    }

    /**
     * Activates the premium key with the license manager and then stores it under the same
     * credential alias that storeKnoxPremiumKey writes and deactivate reads. It refuses to run
     * before any activation type is set.
     */
    public void reactivateKnoxPremiumKey(String premiumKey) throws ActivationException, KnoxLicenseException,
            credential.CredentialStoreException {
        if (activationType == null) {
            throw new ActivationException("Platform not activated", new String[0]);
        }
        logger.log(ReportLogger.INFO, getClass(), "Reactivating KPE premium key");
        new n0.KnoxLicenseManager(context, adminComponent).activateKlm(premiumKey);
        // The key's bytes use the platform default charset; the secure copy is wiped once the
        // credential store has taken it.
        SecureCharValue value = new SecureCharValue(premiumKey.getBytes());
        getCredentialStore().setPassword("secSamsung", value);
        value.wipe();
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    /**
     * Flags 3 combine FLAG_PARENT_CAN_ACCESS_MANAGED (1) and FLAG_MANAGED_CAN_ACCESS_PARENT (2),
     * so the personal CSR action resolves from either side of the work profile.
     * clearCrossProfileIntentFilters removes this filter together with every other filter of the
     * admin.
     */
    public void addPersonalCsrIntentFilter() {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService("device_policy");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garrobex.START_PERSONAL_CSR_ACTIVITY");
        manager.addCrossProfileIntentFilter(adminComponent, filter, 3);
    }

    /**
     * Audit logging needs Knox premium support; the controller is told whether this app is profile
     * owner and, on start, whether the device is organization-owned.
     */
    public void startAuditLogging() {
        if (supportsKnoxAuditLogging()) {
            new audit.AuditLogController(context, isProfileOwner()).start(isOrganizationOwnedProfile());
        } else {
            logger.log(ReportLogger.VERBOSE, getClass(), "Device does not support KNOX audit logging");
        }
    }

    /**
     * Reads the feature the device declares; the log line records why a false result came back.
     */
    public boolean supportsDeviceAdmin() {
        if (context.getPackageManager().hasSystemFeature("android.software.device_admin")) {
            return true;
        }
        logger.log(ReportLogger.INFO, getClass(),
                "AFW capability check - minimum SDK version, but device doesn't support native device admin");
        return false;
    }

    /**
     * Managed profiles need the managed_users feature; a device without it cannot host a work
     * profile.
     */
    public boolean supportsManagedUsers() {
        if (context.getPackageManager().hasSystemFeature("android.software.managed_users")) {
            return true;
        }
        logger.log(ReportLogger.INFO, getClass(),
                "AFW capability check - minimum SDK version, but device doesn't support native managed profiles");
        return false;
    }

    /**
     * Writes entries from the range between from and to into the descriptor. Returns false when
     * premium support is missing, otherwise whatever the controller reports.
     */
    public boolean exportAuditLog(ParcelFileDescriptor descriptor, long from, long to) {
        if (supportsKnoxAuditLogging()) {
            return new audit.AuditLogController(context, isProfileOwner()).export(descriptor, from, to);
        }
        logger.log(ReportLogger.VERBOSE, getClass(), "Device does not support KNOX audit logging");
        return false;
    }

    /**
     * Throws InvalidActivationException when the device cannot run the given type, comparing names
     * without case. A device owner may only use AFW_WORK_SPACE_ONLY, which needs device admin, or
     * AFW_FULL_CONTROL, which needs device admin and managed users. Any other type is refused for
     * a device owner.
     */
    public void checkActivationTypeSupported(String type) throws InvalidActivationException {
        boolean deviceOwner = isDeviceOwner();
        boolean supported = true;
        if (deviceOwner) {
            if (!supportsDeviceAdmin() || !"AFW_WORK_SPACE_ONLY".equalsIgnoreCase(type)
                    && (!supportsManagedUsers() || !"AFW_FULL_CONTROL".equalsIgnoreCase(type))) {
                supported = false;
            }
        } else if (!"NON_MDM_BB2FA".equalsIgnoreCase(type) && !"USER_PRIVACY".equalsIgnoreCase(type)
                && !"ANDROID_MANAGEMENT".equalsIgnoreCase(type)) {
            if ("MDM_CONTROLS_KNOX".equalsIgnoreCase(type)) {
                supported = m0.KnoxCapabilities.isStandardSupported();
            } else if ("KNOX_DUAL_SPACE".equalsIgnoreCase(type) || "KNOX_USER_PRIVACY".equalsIgnoreCase(type)
                    || "KNOX_WORK_SPACE_ONLY".equalsIgnoreCase(type)) {
                supported = m0.KnoxCapabilities.isPremiumSupported();
            } else if ("AFW_USER_PRIVACY".equalsIgnoreCase(type)) {
                supported = supportsManagedUsers();
            } else if ("AFW_WORK_SPACE_ONLY".equalsIgnoreCase(type)) {
                supported = supportsAfw();
            } else if (!"AFW_FULL_CONTROL".equalsIgnoreCase(type) || !supportsManagedUsers()
                    || !supportsDeviceAdmin()) {
                supported = false;
            }
        }
        if (!supported) {
            throw new InvalidActivationException("Activation type isn't supported");
        }
    }

    /**
     * One monitor per manager, created with the instance and never replaced.
     */
    private final StatusMonitor statusMonitor = new StatusMonitor(); public StatusMonitor getStatusMonitor() { return statusMonitor; }

    /**
     * Only the explicit disabled state (2) counts as disabled; the default state 0, as on a fresh
     * install, reads as enabled.
     */
    public boolean isPersonalDisabled() { return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, PersonalCSRActivity.class)) == 2; }

    /**
     * Personal service counts as available whenever the user has more than one profile, for
     * example a personal profile plus a work profile.
     */
    public boolean isPersonalServiceAvailable() {
        return hasMultipleProfiles();
    }

    public apn.ApnManager getApnService() {
        // Override APNs are set through DevicePolicyManager by a device owner or an organization-owned
        // profile owner; the String proxy setters of ApnSetting.Builder need Q.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isCorporateOwned()
                ? new apn.OverrideApnManager(context, adminComponent) : new apn.ApnManagerFallback();
    }

    public void disablePersonalCsrActivity() {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, PersonalCSRActivity.class),
                2, 1);
        logger.log(ReportLogger.VERBOSE, getClass(), "Component PersonalCSRActivity successfully disabled");
    }

    /**
     * Builds the application manager for the current mode on first use and caches it; the method
     * is not synchronized. Knox container modes pass the credential store and container state, so
     * those are built first. The checked exceptions that construction can throw are rewrapped in
     * RuntimeException, so callers see no checked exception.
     */
    public ApplicationManager getApplicationManager() {
        ApplicationManager manager = applicationManager;
        if (manager != null) {
            return manager;
        }
        try {
            if (false) {
                throw (credential.CredentialStoreException) null;
            }
            BaseApplicationManager baseManager;
            appmanager.DeviceAppManager afwManager;
            appmanager.ContainerAppManager knoxManager;
            switch (ManagementModes.parseMode(activationType)) {
                case MDM_CONTROLS_KNOX:
                    baseManager = new appmanager.KnoxAppManager(context, appResources, getActivityLauncher());
                    applicationManager = baseManager;
                    break;
                case KNOX_DUAL_SPACE:
                    knoxManager = new appmanager.PersonalAppManager(context, adminComponent,
                            getCredentialStore(), appResources, getActivityLauncher(),
                            getContainerAccess().getState());
                    applicationManager = knoxManager;
                    break;
                case KNOX_USER_PRIVACY:
                    knoxManager = new appmanager.ContainerAppManager(context, adminComponent,
                            getCredentialStore(), appResources, getActivityLauncher(),
                            getContainerAccess().getState());
                    applicationManager = knoxManager;
                    break;
                case KNOX_WORK_SPACE_ONLY:
                    // KNOX_WORK_SPACE_ONLY also reads the enabled flag of the network
                    // configuration, so this builds the network config manager as a side effect.
                    applicationManager = new appmanager.MdmAppManager(context, adminComponent,
                            getCredentialStore(), appResources, getActivityLauncher(),
                            getContainerAccess().getState(), getNetworkConfigManager().getConfiguration().enabled);
                    break;
                case AFW_USER_PRIVACY:
                    // AFW user privacy with a premium license uses the Knox-hosted installer,
                    // which also needs the policy manager; other license types fall through to
                    // DeviceAppManager with false.
                    if (KnoxLicenseKeyType.isPremium(licenseKeyType)) {
                        baseManager = new appmanager.KnoxHostedAppInstaller(context, adminComponent, appResources,
                                getActivityLauncher(), false, getPolicyManager());
                        applicationManager = baseManager;
                        break;
                    }
                    afwManager = new appmanager.DeviceAppManager(context, adminComponent, appResources,
                            getActivityLauncher(), false);
                    applicationManager = afwManager;
                    break;
                case AFW_WORK_SPACE_ONLY:
                    afwManager = new appmanager.DeviceAppManager(context, adminComponent, appResources,
                            getActivityLauncher(), true);
                    applicationManager = afwManager;
                    break;
                case AFW_FULL_CONTROL:
                    // Full control uses the Knox-hosted installer only for a profile owner with a
                    // premium license. Otherwise DeviceAppManager gets true for a device owner and
                    // false for anything else.
                    if (isProfileOwner() && KnoxLicenseKeyType.isPremium(licenseKeyType)) {
                        baseManager = new appmanager.KnoxHostedAppInstaller(context, adminComponent, appResources,
                                getActivityLauncher(), false, getPolicyManager());
                        applicationManager = baseManager;
                        break;
                    }
                    afwManager = new appmanager.DeviceAppManager(context, adminComponent, appResources,
                            getActivityLauncher(), isDeviceOwner());
                    applicationManager = afwManager;
                    break;
                case NON_MDM_BB2FA:
                    baseManager = new app.policy3.ApplicationPolicy(context, appResources);
                    applicationManager = baseManager;
                    break;
                // Remaining modes: a device owner still gets DeviceAppManager with true, and any
                // other caller gets ApplicationRestrictions.
                default:
                    baseManager = isDeviceOwner()
                            ? new appmanager.DeviceAppManager(context, adminComponent, appResources,
                            getActivityLauncher(), true)
                            : new restrictions.ApplicationRestrictions(context, appResources, getActivityLauncher());
                    applicationManager = baseManager;
                    break;
            }
        } catch (credential.CredentialStoreException | appmanager.ApplicationException | PolicyException e) {
            throw new RuntimeException("Unable to create ApplicationManager class instance", e);
        }
        return applicationManager;
    }

    /**
     * A new disabler is built on every call; nothing is cached.
     */
    public com.garrobex.ema.service.core.applications.PackageDisabler getPackageDisabler() {
        return new com.garrobex.ema.service.core.applications.PackageDisabler(context, adminComponent);
    }

    public ComponentToggler getComponentToggler() {
        if (componentToggler == null) {
            componentToggler = new ComponentToggler(context);
        }
        return componentToggler;
    }

    /**
     * Sets the device clock to the given time for a device owner or an organization-owned profile.
     * For any other caller it does nothing at all.
     */
    public void setTime(long time) {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService("device_policy");
        if (isDeviceOwner() || isOrganizationOwnedProfile()) {
            try {
                logger.log(ReportLogger.INFO, getClass(), "Calling setTime with value - " + time);
                // DevicePolicyManager.setTime is refused while automatic time is on, so automatic
                // time is switched off just for the call and switched back on afterwards.
                setAutoTimeEnabled(manager, false);
                manager.setTime(adminComponent, time);
                setAutoTimeEnabled(manager, true);
            } catch (Exception e) {
                logger.log(ReportLogger.ERROR, getClass(), "Failed to setTime - " + e.getMessage());
            }
        }
    }

    /**
     * Returns false without premium support; otherwise the controller reports whether logging is
     * on for the current ownership.
     */
    public boolean isAuditLoggingEnabled() {
        if (supportsKnoxAuditLogging()) {
            return new audit.AuditLogController(context, isProfileOwner()).isEnabled(isOrganizationOwnedProfile());
        }
        logger.log(ReportLogger.VERBOSE, getClass(), "Device does not support KNOX audit logging");
        return false;
    }

    public void applyKnoxLicense(KnoxLicenseKeyType type, SecureCharValue value) {
        activationHelper.applyKnoxLicenseKey(type, value);
    }

    /**
     * True for a profile owner running AFW full control on API 29 or lower, with the type compared
     * by exact case.
     */
    public boolean isLegacyProfileOwnerFullControl() {
        return ((DevicePolicyManager) context.getSystemService("device_policy"))
                .isProfileOwnerApp("com.brarovia.mobilefusion.client") && "AFW_FULL_CONTROL".equals(activationType)
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q;
    }

    /**
     * Picks the container operations object once and caches it. The four Knox types, matched by
     * exact case, each get a container class built on the container state. USER_PRIVACY and
     * ANDROID_MANAGEMENT get ContainerSecurityProviderImpl. AFW types choose by license and, for
     * full control, by device ownership; any other type gets AttestationAdminHandler.
     */
    public z.ContainerOperations getRestrictionManager() throws z.EmaException {
        if (restrictionManager == null) {
            restrictionManager = "MDM_CONTROLS_KNOX".equals(activationType)
                    ? new container.BaseContainer(context, activationType)
                    : "KNOX_DUAL_SPACE".equals(activationType)
                    ? new container.WipeUnsupportedContainer(context,
                    getContainerAccess().getState(), activationType)
                    : "KNOX_USER_PRIVACY".equals(activationType)
                    ? new container.NoCredentialContainer(context,
                    getContainerAccess().getState(), activationType)
                    : "KNOX_WORK_SPACE_ONLY".equals(activationType)
                    ? new container.KnoxContainer(context,
                    getContainerAccess().getState(), activationType)
                    : !"USER_PRIVACY".equalsIgnoreCase(activationType)
                    && !"ANDROID_MANAGEMENT".equalsIgnoreCase(activationType)
                    ? "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(activationType)
                    ? !KnoxLicenseKeyType.isNone(licenseKeyType)
                    ? new workspace.DeviceOwnerManager(context, adminComponent,
                    getApplicationManager(), licenseKeyType)
                    : new container.WorkspaceContainerManager(context, adminComponent,
                    getApplicationManager())
                    : "AFW_USER_PRIVACY".equalsIgnoreCase(activationType)
                    ? !KnoxLicenseKeyType.isNone(licenseKeyType)
                    ? new workspace.ProfileOwnerManager(context, adminComponent,
                    getApplicationManager(), licenseKeyType)
                    : new container.ProfileContainerManager(context, adminComponent,
                    getApplicationManager())
                    : "AFW_FULL_CONTROL".equalsIgnoreCase(activationType)
                    ? isDeviceOwner()
                    ? licenseKeyType != KnoxLicenseKeyType.none
                    ? new workspace.DeviceOwnerManager(context, adminComponent,
                    getApplicationManager(), licenseKeyType)
                    : new container.WorkspaceContainerManager(context, adminComponent,
                    getApplicationManager())
                    : licenseKeyType != KnoxLicenseKeyType.none
                    ? new workspace.ProfileOwnerManager(context, adminComponent,
                    getApplicationManager(), licenseKeyType)
                    : new container.ProfileContainerManager(context, adminComponent,
                    getApplicationManager())
                    : new admin.AttestationAdminHandler(context)
                    : new defaults.ContainerSecurityProviderImpl(context);
        }
        return restrictionManager;
    }

    /**
     * AfwDeviceRestrictions is used for AFW workspace-only, and for full control only when this
     * app is device owner on API 29 or lower; every other case gets the no-op implementation. The
     * result is cached and reused.
     */
    public DeviceRestrictions getDeviceRestrictions() {
        if (deviceRestrictions == null) {
            deviceRestrictions = "AFW_WORK_SPACE_ONLY".equals(activationType)
                    ? new afwdevice.AfwDeviceRestrictions(context, adminComponent)
                    : "AFW_FULL_CONTROL".equals(activationType) && isDeviceOwner()
                    && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
                    ? new afwdevice.AfwDeviceRestrictions(context, adminComponent)
                    : new defaultdevice.NoOpDeviceRestrictions();
        }
        return deviceRestrictions;
    }

    public AndroidForWorkAccountSupport getAndroidForWorkSupport() {
        if (androidForWorkSupport == null) {
            androidForWorkSupport = new AndroidForWorkAccountSupport(context, adminComponent);
        }
        return androidForWorkSupport;
    }

    /**
     * Synchronized lazy build of the credential store through the factory. The factory reads the
     * current type, enrollment flag, license and backupStore at build time, so setBackupStore must
     * run before the first call. Changes made later only take effect after resetCertificateManager
     * or the reset inside completeActivation.
     */
    public synchronized CredentialStore getCredentialStore() {
        if (certificateManager == null) {
            certificateManager = new certificates.CertificateManagerFactory(context, adminComponent,
                    getSystemProperties(), getContainerAccess(), enrollmentFlag,
                    KnoxLicenseKeyType.isPremium(licenseKeyType), licenseKeyType)
                    .createCredentialStore(activationType, false, backupStore);
        }
        return certificateManager;
    }

    /**
     * Prepares the account side of an AFW enrollment, then asks the activation helper to create
     * the work container with the given account, profile and device details.
     */
    public void prepareEnrollment(String accountName, String accountServer, boolean requireWorkProfile,
            boolean skipAccountSetup, boolean allowSolneLor, String profileType, String profileName,
            String profileId, String deviceName, String deviceId, Bundle extras)
            throws provisioning.ProvisioningException, ActivationException, account.AccountException {
        // The profile type matches the MANAGED enrol type's name regardless of case.
        boolean managedProfile = EnrolProfile.EnrolType.MANAGED.toString().equalsIgnoreCase(profileType);
        // Account setup runs only when both profile name and type are empty and setup is not
        // skipped. For example, a profile type of MANAGED or skipAccountSetup true leads to
        // tearDown instead.
        if (TextUtils.isEmpty(profileName) && TextUtils.isEmpty(profileType) && !skipAccountSetup) {
            getAccountSetup().setUp();
        } else {
            getAccountSetup().tearDown();
        }
        activationHelper.createAfwContainer(getCredentialStore(), activationType, profileName, profileId,
                accountName, accountServer, requireWorkProfile, managedProfile, skipAccountSetup, allowSolneLor,
                deviceName, deviceId, extras, getActivityLauncher());
    }

    /**
     * AFW types get the AFW account manager, Knox dual or workspace types get the Knox
     * provisioner, and all other types get the default setup that only keeps the type.
     */
    public account.AccountRemover getAccountSetup() {
        if (accountSetup == null) {
            accountSetup = ManagementModes.isAfwManaged(activationType)
                    ? new afwaccount.AfwAccountManager(context, adminComponent, activationType,
                    getAndroidForWorkSupport(), getActivityLauncher())
                    : ManagementModes.isKnoxDualOrWorkSpace(activationType)
                    ? new provisioning.KnoxAccountProvisioner(context, adminComponent, activationType,
                    getContainerAccess(), getActivityLauncher())
                    : new accountsetup.DefaultAccountSetup(activationType);
        }
        return accountSetup;
    }

    /**
     * Synchronized yet uncached: each call returns a new DefaultAppHelper.
     */
    public synchronized ContactFetcher getContactFetcher() {
        return new DefaultAppHelper(context);
    }

    /**
     * Only AFW workspace-only and full control get admin-backed account access. On API 30 and
     * later they use ModernAccountAccess; on older releases a device owner gets
     * DeviceOwnerAccountAccess and anyone else the basic access. All other types get the basic
     * access.
     */
    public AccountAccess getAccountAccess() {
        if (accountAccess == null) {
            accountaccess.BasicAccountAccess basicAccess;
            if (ManagementModes.parseMode(activationType) == ManagementModes.ManagementMode.AFW_WORK_SPACE_ONLY
                    || ManagementModes.parseMode(activationType) == ManagementModes.ManagementMode.AFW_FULL_CONTROL) {
                DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService("device_policy");
                accountaccess.BasicAccountAccess access;
                // SDK_INT greater than Q means API 30 or later.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    access = new accountaccess.ModernAccountAccess(manager, adminComponent);
                    accountAccess = access;
                } else if (!isDeviceOwner()) {
                    basicAccess = new accountaccess.BasicAccountAccess();
                    accountAccess = basicAccess;
                } else {
                    access = new accountaccess.DeviceOwnerAccountAccess(manager, context);
                    accountAccess = access;
                }
            } else {
                basicAccess = new accountaccess.BasicAccountAccess();
                accountAccess = basicAccess;
            }
        }
        return accountAccess;
    }

    public synchronized afwaccount.AccountManagerApi getAccountManager() {
        if (adminAccountManager == null) {
            adminAccountManager = new afwaccount.AdminAccountManager(context, adminComponent);
        }
        return adminAccountManager;
    }

    /**
     * Builds the credential store if needed, then chooses the PIM manager by type and license,
     * with the Knox checks first. A licensed AFW type gets AfwKnoxPimManager, an unlicensed AFW
     * type gets AfwPimManager, and anything else gets the unsupported client. A new manager is
     * returned on every call.
     */
    public PimManager getPimHelper(String accountName) throws PimException {
        try {
            if (false) {
                throw (credential.CredentialStoreException) null;
            }
            // Keeps the store in the field, because the chosen PIM manager receives that field.
            certificateManager = getCredentialStore();
        } catch (credential.CredentialStoreException e) {
            throw new PimException("Failed to initialize certManager ", e);
        }
        if (activationHelper.isKnoxSpaceSupported(activationType)) {
            return new KnoxPimManager(context, getContainerAccess().getState(), certificateManager,
                    getPermissionRequester());
        }
        if (activationHelper.usesKnoxWorkspacePim(activationType)) {
            return new GenericKnoxPimManager(context, getContainerAccess().getState(), certificateManager,
                    getPermissionRequester());
        }
        // Entered when the type is not one of the three licensed AFW cases; licensed AFW types
        // skip to the Knox-backed AFW manager at the end.
        if (!ManagementModes.isAfwPrivacyLicensed(activationType, licenseKeyType)
                && !ManagementModes.isAfwWorkSpaceLicensed(activationType, licenseKeyType)
                && !ManagementModes.isAfwFullControlLicensed(activationType, licenseKeyType)) {
            if (ManagementModes.isAfwManaged(activationType)) {
                return new AfwPimManager(context, accountName, certificateManager, getPermissionRequester());
            }
            // With no activation type set the account name is dropped, so the unsupported client
            // gets null.
            String name = activationType == null ? null : accountName;
            return new com.garrobex.ema.service.platform.common.pim.UnsupportedPimClient(context, name, getPermissionRequester());
        }
        return new AfwKnoxPimManager(context, accountName, certificateManager, getPermissionRequester());
    }

    /**
     * AFW types and any device owner get the AFW checker. Otherwise Knox dual, workspace or MDM
     * types get the Knox granter only up to API 30; from API 31, and for all other types, the
     * plain Android checker is used. For example, KNOX_DUAL_SPACE on API 30 gets the Knox granter,
     * and on API 31 the Android checker.
     */
    public PermissionRequester getPermissionRequester() {
        if (permissionRequester == null) {
            permissionRequester = !ManagementModes.isAfwManaged(activationType) && !isDeviceOwner()
                    ? !ManagementModes.isKnoxDualOrWorkSpace(activationType)
                    && !ManagementModes.isMdmControlsKnoxAnyCase(activationType) || Build.VERSION.SDK_INT > Build.VERSION_CODES.R
                    ? new permissions.AndroidPermissionChecker(context)
                    : new m0.KnoxPermissionGranter(context)
                    : new app.devicepolicy.AfwPermissionChecker(context);
        }
        return permissionRequester;
    }

    /**
     * Returns the AppResources made in the constructor, which is final, so every caller shares one
     * instance.
     */
    public synchronized ResourceProvider getResourceProvider() {
        return appResources;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Built once with the device policy service and the admin; the policy managers receive it when
     * they are constructed.
     */
    public PreferredActivityManager getPreferredActivityManager() {
        if (preferredActivityManager == null) {
            DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService("device_policy");
            preferredActivityManager = new PreferredActivityManager(context, manager, adminComponent);
        }
        return preferredActivityManager;
    }

    public Notifier getNotifier() {
        if (notificationService == null) {
            notificationService = new NotifierImpl(context, getResourceProvider());
        }
        return notificationService;
    }

    /**
     * Builds the password and device policy object once per type until resetPolicyManager clears
     * it. The Knox types and AFW_USER_PRIVACY match by exact case, the other AFW types and
     * NON_MDM_BB2FA without case. AFW types choose by license type and also build the device
     * restrictions and preferred activity manager.
     */
    public PasswordPolicy2 getPolicyManager() throws PolicyException {
        if (policyManager == null) {
            policyManager = "MDM_CONTROLS_KNOX".equals(activationType)
                    ? new knoxpolicies.BasePolicy(context, adminComponent, activationType, getActivityLauncher())
                    : "KNOX_DUAL_SPACE".equals(activationType)
                    ? new knoxpolicies.KnoxContainerPolicies(context, adminComponent, getContainerAccess(),
                    activationType, getActivityLauncher(), stateChecker)
                    : "KNOX_USER_PRIVACY".equals(activationType)
                    ? new knoxpolicies.EnterprisePolicy(context, adminComponent, getContainerAccess(),
                    activationType, getActivityLauncher(), stateChecker)
                    : "KNOX_WORK_SPACE_ONLY".equals(activationType)
                    ? new knoxpolicies.KnoxPolicies(context, adminComponent, getContainerAccess(),
                    activationType, getActivityLauncher())
                    : "AFW_USER_PRIVACY".equals(activationType)
                    ? licenseKeyType != KnoxLicenseKeyType.none
                    ? new mdm.KnoxMdmPolicy(context, adminComponent, adminRequired,
                    getActivityLauncher(), getPreferredActivityManager())
                    : new policycontroller.SecondaryPasswordPolicy(context, adminComponent, getActivityLauncher(),
                    getPreferredActivityManager())
                    : "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(activationType)
                    ? KnoxLicenseKeyType.isPremium(licenseKeyType)
                    ? new mdm.CertificateVpnPolicy(context, adminComponent,
                    getDeviceRestrictions(), adminRequired, getActivityLauncher(), getPreferredActivityManager())
                    : licenseKeyType != KnoxLicenseKeyType.none
                    ? new MessagingPolicyHandler(context, adminComponent, getDeviceRestrictions(), licenseKeyType,
                    getActivityLauncher(), getPreferredActivityManager())
                    : new WorkProfilePolicy(context, adminComponent, getDeviceRestrictions(), getActivityLauncher(),
                    getPreferredActivityManager())
                    : "AFW_FULL_CONTROL".equalsIgnoreCase(activationType)
                    ? licenseKeyType != KnoxLicenseKeyType.none
                    ? new policycontroller.KnoxAfwPolicyController(context, adminComponent, getDeviceRestrictions(),
                    licenseKeyType, adminRequired, getActivityLauncher(), isProfileOwner(),
                    getPreferredActivityManager())
                    : new policycontroller.AfwPolicyController(context, adminComponent, getDeviceRestrictions(),
                    getActivityLauncher(), getPreferredActivityManager())
                    : "NON_MDM_BB2FA".equalsIgnoreCase(activationType)
                    ? new app.policy3.NoOpPolicy(context, adminComponent, getActivityLauncher())
                    : !"USER_PRIVACY".equalsIgnoreCase(activationType)
                    && !"ANDROID_MANAGEMENT".equalsIgnoreCase(activationType)
                    ? new app.policy3.NoOpPolicy(context, adminComponent, getActivityLauncher())
                    : new defaults.NoOpPasswordPolicy(context, adminComponent, getActivityLauncher());
        }
        return policyManager;
    }

    /**
     * Nothing is cached, so each call builds a new object. Knox MDM, and AFW workspace-only with a
     * license, use the Knox browser proxy; unlicensed workspace-only uses AfwProxySettings; every
     * other type gets a WallpaperController returned as ProxySettings.
     */
    public ProxySettings getProxySettings() {
        ProxySettings settings = proxySettings;
        if (settings == null) {
            // Knox MDM and AFW with a Knox licence set the device-wide Knox browser proxy: no container, ID 0.
            if ("MDM_CONTROLS_KNOX".equalsIgnoreCase(activationType)) {
                return new proxy.BrowserProxySettings(context, false, 0).asProxySettings();
            }
            if ("AFW_WORK_SPACE_ONLY".equalsIgnoreCase(activationType)) {
                if (licenseKeyType != KnoxLicenseKeyType.none) {
                    return new proxy.BrowserProxySettings(context, false, 0).asProxySettings();
                }
                return new afwproxy.AfwProxySettings(context);
            }
            settings = new WallpaperController(context);
        }
        return settings;
    }

    /**
     * Chooses the profile configuration manager once and caches it. Knox container types get the
     * container VPN manager with the Knox credential store. AFW types use the helper's manager
     * when an admin is required and BscpVpnManager when not; all other types get the no-op
     * manager.
     */
    public vpnapi.VpnManager getProfileConfigManager() {
        if (profileConfigManager == null) {
            if (ManagementModes.isKnoxSpace(activationType)) {
                CredentialStore manager;
                try {
                    if (false) {
                        throw (credential.CredentialStoreException) null;
                    }
                    manager = certificateManager = getCredentialStore();
                } catch (credential.CredentialStoreException e) {
                    throw new RuntimeException("Failed to initialize CertificateManager", e);
                }
                // Knox container types need the factory to have produced a KnoxCredentialStore,
                // since this cast fails otherwise.
                certs.KnoxCredentialStore knoxCertificateManager = (certs.KnoxCredentialStore) manager;
                profileConfigManager = new vpn.ContainerVpnManager(
                        getContainerAccess().getState(), getApplicationManager(), getNotifier(), knoxCertificateManager,
                        context, adminComponent, getResourceProvider(), getActivityLauncher());
            } else {
                vpnapi.VpnManager manager;
                if (ManagementModes.isAfwManaged(activationType)) {
                    // With an admin required the credential store is built first, because the
                    // helper's VPN manager takes it; a store failure becomes a RuntimeException.
                    if (adminRequired) {
                        try {
                            if (false) {
                                throw (credential.CredentialStoreException) null;
                            }
                            certificateManager = getCredentialStore();
                        } catch (credential.CredentialStoreException e) {
                            throw new RuntimeException("Failed to initialize CertificateManager", e);
                        }
                        manager = activationHelper.createVpnManager(getApplicationManager(),
                                getNotifier(), certificateManager, activationType, getResourceProvider(),
                                getActivityLauncher());
                    } else {
                        manager = new vpn.BscpVpnManager(context, adminComponent,
                                getApplicationManager(), getNotifier(), getResourceProvider(),
                                getActivityLauncher());
                    }
                } else {
                    manager = new noprofileconfig.NoOpProfileConfigManager();
                }
                profileConfigManager = manager;
            }
        }
        return profileConfigManager;
    }

    public UmcLaunchConfig getUmcLaunchConfig() {
        if (umcLaunchConfig == null) {
            umcLaunchConfig = new UmcLaunchConfig(context);
        }
        return umcLaunchConfig;
    }

    public SystemProperties getSystemProperties() {
        if (systemProperties == null) {
            systemProperties = new SystemProperties();
        }
        return systemProperties;
    }

    /**
     * Same checks as exportAuditLog, but the controller writes only the filtered entries between
     * from and to.
     */
    public boolean exportFilteredAuditLog(ParcelFileDescriptor descriptor, long from, long to) {
        if (supportsKnoxAuditLogging()) {
            return new audit.AuditLogController(context, isProfileOwner()).exportFiltered(descriptor, from, to);
        }
        logger.log(ReportLogger.VERBOSE, getClass(), "Device does not support KNOX audit logging");
        return false;
    }

    /**
     * Audit logging support is the same as Knox premium support.
     */
    public boolean supportsKnoxAuditLogging() {
        return m0.KnoxCapabilities.isPremiumSupported();
    }

    /**
     * True when the device declares managed users or device admin; false only when both are
     * missing.
     */
    public boolean supportsAfw() {
        if (!supportsManagedUsers() && !supportsDeviceAdmin()) {
            logger.log(ReportLogger.ERROR, getClass(),
                    "AFW capability check - minimum SDK version, but device doesn't support native managed profiles or device admin");
            return false;
        }
        return true;
    }

    /**
     * getUserProfiles includes the calling user, so a size above 1 means at least one more
     * profile, such as a work profile.
     */
    @SuppressLint("NewApi")
    public boolean hasMultipleProfiles() {
        return ((UserManager) context.getSystemService("user")).getUserProfiles().size() > 1;
    }

    /**
     * Same fixed package name as isDeviceOwner.
     */
    public boolean isProfileOwner() {
        return ((DevicePolicyManager) context.getSystemService("device_policy"))
                .isProfileOwnerApp("com.brarovia.mobilefusion.client");
    }

    /**
     * The next getPolicyManager call builds a new policy object for the current type, license and
     * adminRequired value.
     */
    public void resetPolicyManager() {
        policyManager = null;
    }

    /**
     * Stores the premium key under the alias that deactivate reads back for license release. The
     * secure copy is wiped after the store keeps it.
     */
    public void storeKnoxPremiumKey(String premiumKey) throws credential.CredentialStoreException {
        logger.log(ReportLogger.INFO, getClass(), "Store Kpe Premium key into KeyStore");
        SecureCharValue value = new SecureCharValue(premiumKey.getBytes());
        getCredentialStore().setPassword("secSamsung", value);
        value.wipe();
    }

    /**
     * First step of activation. It records type, enrollment flag and license, clears the
     * type-dependent caches and, for the four Knox types, activates device admin, license and
     * policies. activationStarted is set only if every step passed, which completeActivation
     * requires.
     */
    public void startActivation(String type, KnoxLicenseKeyType licenseKeyType, m0.ValueTriple licenseInfo,
            Map<String, String> containerConfig, boolean enrollmentFlag) throws PolicyException,
            InvalidActivationException, ActivationException, KnoxLicenseException, ActivationException2 {
        // Taken before the guard and before the new type is set, so this is the store built for
        // the type in effect before the call; restoreCertificates copies its key store later.
        initialCertificateManager = getCredentialStore();
        String currentType = activationType;
        // A platform that still has a type must be deactivated first; deactivate clears the type.
        if (currentType != null) {
            throw new ActivationException("Platform already activated", new String[0]);
        }
        activationType = type;
        this.enrollmentFlag = enrollmentFlag;
        this.licenseKeyType = licenseKeyType;
        // These caches were built for the old type and are dropped so that the getters rebuild
        // them. certificateManager is kept here; completeActivation clears it after the container
        // or profile exists.
        applicationManager = null;
        restrictionManager = null;
        containerAccess = null;
        networkConfigManager = null;
        permissionRequester = null;
        policyManager = null;
        deviceSettingsManager = null;
        wifiManager = null;
        // Licensed AFW workspace-only or full control: audit events go to the UEM client, told
        // whether this is profile owner or device owner, matching the constructor's start-up step.
        if (ManagementModes.isAfwWorkSpaceLicensed(type, licenseKeyType)
                || ManagementModes.isAfwFullControlLicensed(type, licenseKeyType)) {
            logger.log(ReportLogger.INFO, getClass(),
                    new StringBuilder().append(isProfileOwner() ? "PO" : "DO")
                    .append(" enabling KNOX Audit logging framework during activation.").toString());
            logging.AuditLogger.getInstance().setListener(uem.UemClient.getInstance(context, isProfileOwner()));
        }
        // AFW and non-Knox types need no work in this step; their profile or container is created
        // in completeActivation. Unknown names throw InvalidActivationException.
        switch (activationType) {
            case "USER_PRIVACY":
            case "NON_MDM_BB2FA":
            case "ANDROID_MANAGEMENT":
            case "AFW_USER_PRIVACY":
            case "AFW_FULL_CONTROL":
            case "AFW_WORK_SPACE_ONLY":
                break;
            case "KNOX_WORK_SPACE_ONLY":
            case "KNOX_USER_PRIVACY":
            case "MDM_CONTROLS_KNOX":
            case "KNOX_DUAL_SPACE":
                activateKnox(licenseKeyType, licenseInfo, containerConfig);
                break;
            default:
                throw new InvalidActivationException("Invalid activation type during activation : " + type);
        }
        activationStarted = true;
    }

    /**
     * The next getCredentialStore call builds a new store for the current type and backup store.
     */
    public void resetCertificateManager() {
        certificateManager = null;
    }

    /**
     * Drops the shared state holder, so the next getStateHolder builds one for the current type.
     */
    public synchronized void resetState() {
        stateHolder = null;
    }

    /**
     * Marks the device's setup as done, for a device owner provisioned while setup was still running.
     */
    public void completeSetup() {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Writes the secure setting user_setup_complete as "1" through the admin.
        manager.setSecureSetting(adminComponent, "user_setup_complete", "1");
    }

    /**
     * Removes the work profile that a failed activation left behind.
     */
    public void removePersonalProfile() {
        // Passes false for both reset flags that deactivate otherwise forwards, so only the
        // profile is removed, with the given reason.
        new AfwActivator(context, null, adminComponent, getActivityLauncher())
                .removeManagedProfile(false, false, "Activation failed");
    }

    /**
     * A failed activation leaves the device owner in place; the platform is marked not activated
     * so the next activation can start.
     */
    public void clearDeviceOwnerState() {
        activationType = null;
        activated = false;
    }

    /**
     * Drops the policy objects built for the failed activation.
     */
    public void resetPolicies() {
        resetPolicyManager();
        resetState();
    }

    /**
     * True when this package is neither device owner nor profile owner. If the check throws, the
     * exception is logged and false is returned, so an error reads as owner.
     */
    @SuppressLint("NewApi")
    public boolean isNotDeviceOrProfileOwner() {
        boolean result = false;
        try {
            DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService("device_policy");
            if (!manager.isDeviceOwnerApp(context.getPackageName())
                    && !manager.isProfileOwnerApp(context.getPackageName())) {
                result = true;
            }
        } catch (Exception e) {
            logger.logException(e);
        }
        return result;
    }

    /**
     * A SecurityException from the check is logged and treated as not active; every result is
     * logged.
     */
    public boolean isAdminActive() {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService("device_policy");
        boolean adminActive;
        try {
            adminActive = manager.isAdminActive(adminComponent);
        } catch (SecurityException e) {
            logger.logThrowable(ReportLogger.ERROR, getClass(), "Device admin is not activated", e);
            adminActive = false;
        }
        logger.log(ReportLogger.INFO, getClass(), "isAdminActive: " + adminActive);
        return adminActive;
    }

    // Runs the action with a certificate manager that installs through the admin or a delegated scope,
    // then puts the previous certificate manager back.
    public void runWithInstallerCertificateManager(keystore.KeyStoreManager request, Consumer<Void> action) {
        CredentialStore previous;
        app.certs.BaseCertificateProvisioner installer;
        if (!isDeviceOwner() && !isProfileOwner()) {
            if (!ActivationTypes.supportsDelegatedCertInstall(activationType)) {
                return;
            }
            List<String> delegatedScopes = ((DevicePolicyManager) context.getSystemService("device_policy"))
                    .getDelegatedScopes(null, "com.brarovia.mobilefusion.client");
            if (delegatedScopes == null || delegatedScopes.isEmpty()
                    || !delegatedScopes.contains("delegation-cert-install")) {
                return;
            }
            previous = getCredentialStore();
            installer = new certificates.DelegatedCertificateManager(context, request);
        } else {
            previous = getCredentialStore();
            installer = new app.certs.BaseCertificateProvisioner(context, adminComponent, request);
        }
        // The swap writes the shared field, so any getCredentialStore call during the action, from
        // any thread, returns the installer.
        certificateManager = installer;
        try {
            action.accept(null);
        } finally {
            certificateManager = previous;
        }
    }

    /**
     * Always false below API 30, where the ownership query does not exist.
     */
    public boolean isOrganizationOwnedProfile() {
        DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService("device_policy");
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && manager.isOrganizationOwnedDeviceWithManagedProfile();
    }

    // Corporate owned: a device owner or an organization-owned managed profile, as for setTime.
    public boolean isCorporateOwned() {
        return isDeviceOwner() || isOrganizationOwnedProfile();
    }

    /**
     * Unlike the premium key, the standard key is only activated and not written to the credential
     * store.
     */
    public void reactivateKnoxStandardKey(String standardKey) throws KnoxLicenseException {
        logger.log(ReportLogger.INFO, getClass(), "Reactivating KPE Standard key");
        new n0.KnoxLicenseManager(context, adminComponent).activateKlm(standardKey);
    }

    /**
     * Affects only managers built after this call; cached policy and profile configuration
     * managers keep the old value until they are rebuilt.
     */
    public void setAdminRequired(boolean adminRequired) {
        this.adminRequired = adminRequired;
    }

    /**
     * Read by getCredentialStore when it builds a store and by getSecureStorage, which needs this
     * to have been called first.
     */
    public void setBackupStore(KeyStoreSettings backupStore) {
        this.backupStore = backupStore;
    }

    /**
     * Undoes the activation for the current type and then clears the type so that startActivation
     * can run again. It refuses to run on a platform with no activation type.
     */
    public void deactivate(KnoxLicenseKeyType type, boolean removeContainer, boolean resetDevice,
            boolean resetProfile, boolean removeCertificates, String reason) throws ActivationException {
        String currentType = activationType;
        if (currentType == null) {
            throw new ActivationException("Platform not activated", new String[0]);
        }
        CredentialStore manager = null;
        SecureCharValue premiumKey;
        try {
            // The premium key is read before any certificates are removed, because reset would
            // also delete the stored "secSamsung" secret that the license steps below receive. If
            // the read fails, the failure is logged and deactivation goes on with no key.
            manager = getCredentialStore();
            premiumKey = KnoxLicenseKeyType.isPremium(type) ? manager.getPassword("secSamsung") : null;
        } catch (credential.CredentialStoreException e) {
            logger.logException(e);
            premiumKey = null;
        }
        // Certificates are kept unless removeCertificates is true; a reset failure is logged and
        // deactivation goes on.
        if (manager != null && removeCertificates) {
            try {
                manager.reset();
            } catch (credential.CredentialStoreException e) {
                logger.logException(e);
            }
        }
        switch (activationType) {
            case "USER_PRIVACY":
            case "NON_MDM_BB2FA":
            case "ANDROID_MANAGEMENT":
                break;
            case "AFW_USER_PRIVACY":
            case "AFW_FULL_CONTROL":
            case "AFW_WORK_SPACE_ONLY":
                // AFW types hand the license type and premium key, which may be null, to the
                // activation helper, then remove the managed profile with the given reset flags
                // and reason.
                applyKnoxLicense(type, premiumKey);
                new AfwActivator(context, null, adminComponent, getActivityLauncher())
                        .removeManagedProfile(resetDevice, resetProfile, reason);
                break;
            case "KNOX_WORK_SPACE_ONLY":
            case "KNOX_USER_PRIVACY":
            case "MDM_CONTROLS_KNOX":
            case "KNOX_DUAL_SPACE":
                // Knox types release the license through the license manager, which gets the
                // container connection, the removeContainer choice and the activated flag, and
                // then the device admin is removed.
                new n0.KnoxLicenseManager(context, adminComponent).applyLicense(activationType, type,
                        premiumKey, getContainerAccess(), removeContainer, activated);
                activationHelper.removeDeviceAdmin();
                break;
            default:
                logger.log(ReportLogger.INFO, getClass(),
                        "Invalid activation type during deactivation: " + activationType);
                break;
        }
        // Clearing the type reopens the startActivation guard; the premium key copy, if one was
        // read, is wiped afterwards.
        activationType = null;
        if (premiumKey != null) {
            premiumKey.wipe();
        }
    }

    /**
     * Delegates to the license manager, which reads the key data from licenseInfo for the given
     * license type.
     */
    public void activateKnoxLicense(KnoxLicenseKeyType type, m0.ValueTriple licenseInfo)
            throws InvalidActivationException, KnoxLicenseException {
        new n0.KnoxLicenseManager(context, adminComponent).activate(licenseInfo, type);
    }

    /**
     * Only licensed AFW full control or workspace-only get the real controller, which is then
     * cached. Other types get a new no-op gate on every call and nothing is cached, so the check
     * repeats each time.
     */
    public app.security.CcModeHandler getCcModeGate() {
        if (ccModeGate == null) {
            if (!ManagementModes.isAfwFullControlLicensed(activationType, licenseKeyType)
                    && !ManagementModes.isAfwWorkSpaceLicensed(activationType, licenseKeyType)) {
                return new ccmode.NoOpCcModeGate();
            }
            ccModeGate = new app.ccmode.CcModeController(new app.ccmode.CcModeStatus(context));
        }
        return ccModeGate;
    }

    /**
     * Enabling the profile applies only to the two AFW types that run in a managed profile; other
     * types return without a call.
     */
    public void enableManagedProfile() {
        if ("AFW_USER_PRIVACY".equalsIgnoreCase(activationType)
                || "AFW_FULL_CONTROL".equalsIgnoreCase(activationType)) {
            logger.log(ReportLogger.INFO, getClass(), "Enabling managed profile");
            ((DevicePolicyManager) context.getSystemService("device_policy")).setProfileEnabled(adminComponent);
        }
    }

    /**
     * Builds the admin component from the same fixed class name as the constructor and sets
     * adb_enabled to "1". The calling thread then sleeps 10000 ms; an interrupt is logged and ends
     * the sleep early.
     */
    public void enableAdb() {
        ((DevicePolicyManager) context.getSystemService("device_policy"))
                .setGlobalSetting(new ComponentName(context,
                "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"),
                "adb_enabled", "1");
        try {
            Thread.sleep(10000L);
        } catch (InterruptedException e) {
            logger.logException(e);
        }
    }

    public diagnostics.LogHelper getLogHelper() {
        if (logHelper == null) {
            logHelper = new diagnostics.LogHelper(context);
        }
        return logHelper;
    }

    /**
     * Deletes the four named container folders under app_data in the app's data directory and
     * clears the app's shared preferences. Returns true if any deleted folder held files, telling
     * the caller a process kill is needed; this method does not kill anything.
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public boolean clearGdData() {
        File dataDir = new File(context.getCacheDir().getParent(), "app_data");
        boolean killRequired;
        if (dataDir.exists()) {
            String[] names = dataDir.list();
            killRequired = false;
            // Every matching folder is deleted. The emptiness check stops once one non-empty
            // folder has been found, since the result can no longer change.
            for (String name : names) {
                if (name.equals(".AContainer") || name.equals(".CContainer") || name.equals(".DContainer")
                        || name.equals(".MContainer")) {
                    File containerDir = new File(dataDir, name);
                    if (!killRequired) {
                        killRequired = activationHelper.isNonEmptyDirectory(containerDir);
                    }
                    logger.log(ReportLogger.VERBOSE, getClass(), "Clearing GDdata from directory " + name);
                    Utils.deleteRecursively(containerDir);
                }
            }
        } else {
            killRequired = false;
        }
        // commit writes synchronously, so preferences are already cleared when the method returns.
        context.getSharedPreferences("com.brarovia.mobilefusion.client", Context.MODE_PRIVATE).edit().clear().commit();
        if (killRequired) {
            logger.log(ReportLogger.VERBOSE, getClass(),
                    "Require to kill the process for clearing GDdata from memory");
        }
        return killRequired;
    }

    /**
     * Removes every cross-profile intent filter this admin has added, including the personal CSR
     * filter.
     */
    public void clearCrossProfileIntentFilters() {
        ((DevicePolicyManager) context.getSystemService("device_policy")).clearCrossProfileIntentFilters(adminComponent);
    }

    /**
     * Copies the key store captured at the start of activation into the current credential store,
     * saving it and then restoring from it. It needs startActivation to have run, since
     * initialCertificateManager is only set there.
     */
    public void restoreCertificates(boolean restore) throws credential.CredentialStoreException {
        if (restore) {
            CredentialStore manager = getCredentialStore();
            manager.saveKeyStore(initialCertificateManager.getKeyStore());
            manager.restoreKeyStore(initialCertificateManager.loadKeyStore());
        }
    }

    /**
     * Cached VPN manager. Licensed AFW types get the AFW Knox manager; Knox MDM gets the Knox
     * manager with no container and ID 0; Knox container types get it with the container's state;
     * everything else gets the basic manager.
     */
    public vpn.VpnManager getVpnManager() throws vpn.VpnConfigException {
        vpn.VpnManager manager = this.vpnManager;
        if (manager != null) {
            return manager;
        }
        this.vpnManager = !ManagementModes.isAfwPrivacyLicensed(activationType, licenseKeyType)
                && !ManagementModes.isAfwWorkSpaceLicensed(activationType, licenseKeyType)
                && !ManagementModes.isAfwFullControlLicensed(activationType, licenseKeyType)
                ? "MDM_CONTROLS_KNOX".equals(activationType) ? new knoxvpn.KnoxVpnManager(context, false, 0)
                : ManagementModes.isKnoxSpace(activationType)
                ? new knoxvpn.KnoxVpnManager(context, true, getContainerAccess().getState())
                : new vpn.BasicVpnManager(context) : new afwknoxvpn.AfwKnoxVpnManager(context);
        return this.vpnManager;
    }

    /**
     * Disables this app's own package with DONT_KILL_APP (1), leaving the running process alive.
     */
    public void disableApplication() {
        context.getPackageManager().setApplicationEnabledSetting(context.getApplicationContext().getPackageName(),
                2, 1);
    }

    /**
     * Knox container types get container settings only up to API 30; otherwise, and for all other
     * types, a no-op object. A new object is built on every call.
     */
    public containersettings.ContainerSettings getContainerSettings() {
        if (ManagementModes.isKnoxSpace(activationType) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            return new knoxcontainersettings.KnoxContainerSettings(context, getContainerAccess().getState());
        }
        return new nocontainersettings.NoOpContainerSettings();
    }

    /**
     * Second step of activation and only valid after a successful startActivation. It creates the
     * Knox container or AFW profile, rebuilds and initializes the managers, and may wait for a
     * workspace password. A provisioned AFW result returns early, and AFW_USER_PRIVACY then skips
     * manager initialization.
     */
    public activation.ActivationResult completeActivation(String premiumKey, String accountName,
            String accountServer, Map<String, String> containerConfig, String containerName,
            boolean requireWorkProfile, boolean skipAccountSetup, String profileId, boolean allowSolneLor,
            Bundle extras, boolean retry, String deviceId) throws provisioning.ProvisioningException, PolicyException,
            InitializationException2, InvalidActivationException, ActivationException,
            ActivationNoWorkspacePasswordException {
        if (!activationStarted) {
            throw new ActivationException("Platform activation not correctly started", new String[0]);
        }
        activation.ActivationResult result = new activation.ActivationResult();
        switch (activationType) {
            case "USER_PRIVACY":
            case "NON_MDM_BB2FA":
            case "ANDROID_MANAGEMENT":
            case "MDM_CONTROLS_KNOX":
                break;
            case "AFW_USER_PRIVACY":
                // A true result means the profile is provisioned, so the result is marked and
                // returned without initializing managers or waiting for a password.
                if (activationHelper.createAfwContainerDefault(getCredentialStore(), activationType, accountName,
                        accountServer, profileId, deviceId, allowSolneLor, requireWorkProfile, skipAccountSetup,
                        retry, extras, getActivityLauncher())) {
                    result.markProvisioned();
                    return result;
                }
                break;
            case "KNOX_WORK_SPACE_ONLY":
            case "KNOX_USER_PRIVACY":
            case "KNOX_DUAL_SPACE":
                // Knox container types create the container and put its ID into the result; a
                // failure arrives unchecked from createKnoxContainer.
                result.setContainerId(createKnoxContainer(containerConfig, premiumKey, containerName));
                break;
            case "AFW_FULL_CONTROL":
            case "AFW_WORK_SPACE_ONLY":
                if (activationHelper.createAfwContainerDefault(getCredentialStore(), activationType, accountName,
                        accountServer, profileId, deviceId, allowSolneLor, requireWorkProfile, skipAccountSetup,
                        retry, extras, getActivityLauncher())) {
                    // Full control and workspace-only still rebuild the credential store and
                    // initialize the managers before returning, but skip the password wait.
                    certificateManager = null;
                    initializeManagers();
                    result.markProvisioned();
                    return result;
                }
                break;
            default:
                throw new InvalidActivationException("Invalid activation type during activation : " + activationType);
        }
        // Dropping the store built before the type was known makes initializeManagers build one
        // for the activated type.
        certificateManager = null;
        initializeManagers();
        waitForWorkspacePassword();
        return result;
    }

    /**
     * Waits, for the Knox workspace types, until the user has set a sufficient workspace password,
     * then brings the enrolment pending activity to the foreground.
     */
    public void waitForWorkspacePassword() throws PolicyException, ActivationException,
            ActivationNoWorkspacePasswordException {
        // Only Knox dual or workspace types whose current password is not yet sufficient reach
        // this block; all others return at once.
        if (ManagementModes.isKnoxDualOrWorkSpace(activationType) && !getPolicyManager().isPasswordSufficient()) {
            ReportLogger logger = PlatformManager.logger;
            Level info = ReportLogger.INFO;
            logger.log(info, getClass(), "Password not sufficient - Waiting for user to set workspace password");
            if (!"KNOX_DUAL_SPACE".equalsIgnoreCase(activationType)
                    && !"KNOX_USER_PRIVACY".equalsIgnoreCase(activationType)) {
                if ("KNOX_WORK_SPACE_ONLY".equalsIgnoreCase(activationType)) {
                    // Workspace-only loops until the password is sufficient, with no overall time
                    // limit. Each round waits up to 60000 ms on the gate and then checks again.
                    while (!getPolicyManager().isPasswordSufficient()) {
                        app.device2.ConditionGate.getGate().close();
                        if (!app.device2.ConditionGate.getGate().block(60000L)) {
                            app.device2.ConditionGate.getGate().open();
                        }
                    }
                }
            } else {
                logger.log(info, getClass(), "Password not sufficient - prompting user to set workspace password");
                // Enforcement is switched off while the user is sent to set the workspace
                // password; the returned value is handed back so the previous enforcement state is
                // put back on each exit path.
                boolean enforcementDisabled = getPolicyManager().disablePasswordEnforcement();
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.samsung.android.knox.containeragent",
                        "com.samsung.android.knox.containeragent.switcher.SwitchToKnoxIconI"));
                getActivityLauncher().startActivityInteractive(intent);
                app.device2.ConditionGate.getGate().close();
                // Waits up to 300000 ms, five minutes. On timeout the password is checked once
                // more, and if it is still too weak, enforcement is restored and
                // ActivationNoWorkspacePasswordException ends the activation.
                if (!app.device2.ConditionGate.getGate().block(300000L)) {
                    app.device2.ConditionGate.getGate().open();
                    if (!getPolicyManager().isPasswordSufficient()) {
                        getPolicyManager().restorePasswordEnforcement(enforcementDisabled);
                        throw new ActivationNoWorkspacePasswordException(
                                "Failed to set sufficient workspace password for KNOX 3.0+");
                    }
                }
                getPolicyManager().restorePasswordEnforcement(enforcementDisabled);
            }
            PlatformManager.logger.log(ReportLogger.INFO, getClass(),
                    "Bringing enrolment pending activity to foreground");
            Intent intent = getActivityLauncher().createIntent(EnrollmentPendingActivity.class);
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            // A new task is needed to start an activity from a context that is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Workspace-only starts or defers the pending screen with false; the other types start
            // it interactively.
            boolean workspaceOnly = "KNOX_WORK_SPACE_ONLY".equalsIgnoreCase(activationType);
            ActivityLauncher launcher = getActivityLauncher();
            if (workspaceOnly) {
                launcher.startOrDeferActivity(intent, false);
            } else {
                launcher.startActivityInteractive(intent);
            }
        }
    }

    public app.device.DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            deviceInfo = new deviceinfo.DeviceInfoImpl(context);
        }
        return deviceInfo;
    }

    /**
     * Synchronized and cached. Knox-managed types get the Knox manager, licensed AFW types the AFW
     * Knox manager, unlicensed AFW types the AFW manager and everything else the basic one. Each
     * receives the permission requester and the device owner flag.
     */
    public synchronized network.NetworkConfigManager getNetworkConfigManager() {
        if (networkConfigManager == null) {
            networkConfigManager = ManagementModes.isKnoxManaged(activationType)
                    ? new knoxnetwork.KnoxNetworkConfigManager(context, getPermissionRequester(), isDeviceOwner())
                    : ManagementModes.isAfwManaged(activationType) && licenseKeyType != KnoxLicenseKeyType.none
                    ? new afwnetwork.AfwKnoxNetworkConfigManager(context, getPermissionRequester(), isDeviceOwner())
                    : ManagementModes.isAfwManaged(activationType)
                    ? new afwnetwork.AfwNetworkConfigManager(context, getPermissionRequester(), isDeviceOwner())
                    : new network.BasicNetworkConfigManager(context, getPermissionRequester(), isDeviceOwner());
        }
        return networkConfigManager;
    }

    /**
     * Knox container types get a Knox container object bound to the admin; every other type gets a
     * no-op one. The constructor may already have set this field with the stored container ID, and
     * startActivation clears it.
     */
    public container.ContainerConnection getContainerAccess() {
        if (containerAccess == null) {
            containerAccess = ManagementModes.isKnoxSpace(activationType)
                    ? new app.knox.KnoxContainer(context, adminComponent)
                    : new app.knox.NoOpKnoxContainer();
        }
        return containerAccess;
    }

    // Split billing goes through the Knox Enterprise Billing policy of the container in use.
    public errors.BillingProvisioner getBillingService() {
        return new billing.ApnBillingProvisioner(context, getContainerAccess().getState());
    }

    /**
     * Knox MDM, dual space and workspace-only get the Knox mode handler; licensed AFW types get
     * the AFW Knox handler; all other types get the default one. The result is cached.
     */
    public ModeHandler getModeHandler() {
        if (modeHandler == null) {
            modeHandler = !"MDM_CONTROLS_KNOX".equalsIgnoreCase(activationType)
                    && !"KNOX_DUAL_SPACE".equalsIgnoreCase(activationType)
                    && !"KNOX_WORK_SPACE_ONLY".equalsIgnoreCase(activationType)
                    ? ManagementModes.isAfwManaged(activationType) && licenseKeyType != KnoxLicenseKeyType.none
                    ? new afwknoxmode.AfwKnoxModeHandler(context) : new DefaultModeHandler(context)
                    : new knoxmode.KnoxModeHandler(context);
        }
        return modeHandler;
    }

    /**
     * Knox-managed, AFW and NON_MDM_BB2FA types get the default support message policy; every
     * other type gets DeviceSupportMessagePolicy.
     */
    public SupportMessagePolicy getSupportMessagePolicy() {
        if (supportMessagePolicy == null) {
            supportMessagePolicy = !ManagementModes.isKnoxManaged(activationType)
                    && !ManagementModes.isAfwManaged(activationType)
                    && !ManagementModes.isNonMdmBb2fa(activationType)
                    ? new app.config.DeviceSupportMessagePolicy(context, adminComponent)
                    : new DefaultSupportMessagePolicy(context, adminComponent);
        }
        return supportMessagePolicy;
    }

    public JobWakeLock getWakeLockManager() {
        if (wakeLockManager == null) {
            wakeLockManager = new JobWakeLock(context);
        }
        return wakeLockManager;
    }

    public synchronized PolicyStateHolder getStateHolder() {
        // The holder is static, so the one built first is shared by every instance and keeps its
        // type until resetState.
        if (stateHolder == null) {
            // Workspace-only gets the kiosk mode policy and Knox MDM gets the Knox kiosk manager
            // built on the application manager; every other type gets NoOpStateListener.
            stateHolder = "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(activationType)
                    ? new kiosk.KioskModePolicy(context, adminComponent, getComponentToggler(),
                    getActivityLauncher(), getPreferredActivityManager())
                    : "MDM_CONTROLS_KNOX".equalsIgnoreCase(activationType)
                    ? new kiosk.SamsungKioskManager(context, getApplicationManager())
                    : new NoOpStateListener();
        }
        return stateHolder;
    }

    /**
     * Synchronized lazy launcher shared by almost every getter that starts activities; it is built
     * on first use and never replaced.
     */
    public synchronized ActivityLauncher getActivityLauncher() {
        if (activityLauncher == null) {
            activityLauncher = new ActivityLauncherImpl(context);
        }
        return activityLauncher;
    }

    private AppConfigHelper appConfigHelper;
    private app.device.DataSaverMonitor dataSaverMonitor;

    public synchronized AppConfigHelper getAppConfigHelper() {
        if (appConfigHelper == null) {
            appConfigHelper = new AppConfigHelper(context, adminComponent);
        }
        return appConfigHelper;
    }

    public synchronized app.device.DataSaverMonitor getDataSaverMonitor() {
        if (dataSaverMonitor == null) {
            dataSaverMonitor = new app.device.DataSaverMonitor(context);
        }
        return dataSaverMonitor;
    }

    /**
     * A new banner handler is built on every call.
     */
    public app.config.RebootBanner getConsentBannerHandler() {
        return new app.config.RebootBannerImpl(context);
    }

    // Common Criteria mode (API 30 and later) asks for the strict certificate checks.
    public boolean isCommonCriteriaMode() {
        // Below API 30 this returns false without calling the device policy service.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).isCommonCriteriaModeEnabled(null);
    }

    /**
     * Nothing is cached, so each call builds a new controller for the current type. Knox MDM gets
     * the enterprise controller, workspace-only gets the restricted setter with a license and the
     * plain setter without, and every other type gets WallpaperController.
     */
    public WallpaperController getWallpaperService() {
        return "MDM_CONTROLS_KNOX".equalsIgnoreCase(activationType)
                ? new app.wallpaper.enterprise.EnterpriseWallpaperController(context)
                : "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(activationType) && licenseKeyType != KnoxLicenseKeyType.none
                ? new wallpaper.policy.RestrictedWallpaperSetter(context)
                : "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(activationType)
                ? new wallpaper.policy.WallpaperSetter(context)
                : new WallpaperController(context);
    }

    // Before API 30, AFW full control keeps a personal side, which holds its own admin support messages.
    public boolean isAdminSupportEnabled() {
        return "AFW_FULL_CONTROL".equalsIgnoreCase(activationType) && Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                && isPersonalServiceAvailable();
    }

    // The workspace reset password token belongs to the work profile this client owns; a device
    // owner's policy holds the device token.
    public boolean isManagedDevice() {
        return isProfileOwner();
    }

    // The secure storage is the backup store the storage factory set up.
    public keystore.KeyStoreManager getSecureStorage() {
        // Needs setBackupStore to have run first, since the field starts out null.
        return backupStore.getBackupStore();
    }

    /**
     * Cached Wi-Fi object; startActivation clears it so the next call builds one for the new type.
     */
    private wifi.WifiManagerApi wifiManager;

    public synchronized wifi.WifiManagerApi getWifiManager() {
        if (wifiManager == null) {
            // As for the settings manager: Knox types install through the Knox Wi-Fi policy, AFW
            // workspace-only (device owner) reads the MAC through the device policy service, full
            // control checks device or organization ownership first, and user privacy gets none.
            wifiManager = ManagementModes.isKnoxManaged(activationType)
                    ? new knox.WifiManagerImpl(context, ManagementModes.isKnoxSpace(activationType), false)
                    : "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(activationType)
                    ? new macaddress.DeviceOwnerMacProvider(context, adminComponent)
                    : "AFW_USER_PRIVACY".equalsIgnoreCase(activationType)
                    ? new macaddress.NullMacProvider(context)
                    : "AFW_FULL_CONTROL".equalsIgnoreCase(activationType)
                    ? new macaddress.ManagedProfileMacProvider(context, adminComponent)
                    : new wifi.WifiProfileInstaller(context);
        }
        return wifiManager;
    }

    // Application management inside the Knox container; null for other activation types.
    public appmanager.ContainerAppManager getAppContainer() {
        // Builds the application manager if it does not exist yet, so this can throw the same
        // RuntimeException as getApplicationManager.
        ApplicationManager manager = getApplicationManager();
        return manager instanceof appmanager.ContainerAppManager ? (appmanager.ContainerAppManager) manager : null;
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the compiler accepts the throw
        // without a declaration, and the erased cast passes the original throwable through
        // unchanged. The RuntimeException return type lets callers write throw
        // rethrowUnchecked(e), which the compiler treats as ending the method.
        throw (T) thrown;
    }
}
