package app;

import activation.CloudConnectorTrust;
import activation.ConsentBannerManager;
import activation.ContactTimeTracker;
import activation.DataSaverModeListener;
import activation.DiscoveryClient;
import activation.BelviVexPolicy;
import activation.FactoryResetProtectionHandler;
import activation.GoodDynamicsActivation;
import activation.HostnameVerifierFactory;
import activation.KioskModeManager;
import activation.LogSnapshotManager;
import activation.MaConfigApplier;
import activation.PasswordTokenHandler;
import activation.PimProfileApplier;
import activation.ProxySettingsApplier;
import activation.SecurityLogForwarder;
import activation.SecurityStateTracker;
import activation.ServerCapabilitiesChecker;
import activation.SupportMessageSync;
import activation.UserIdentitySaver;
import activation.VpnProfileManager;
import activation.WallpaperManager2;
import activation.WifiProfileManager;

import apn.ApnSyncManager;
import attestation.AttestationChecker;
import app.audit.AuditLogManager2;
import app.audit.SmsCallLogSync;
import cache.CacheStorageFactory;
import certificates.CertificateLifecycleManager;
import certificates.DefaultCertificateLifecycleManager;
import app.command.CommandExecutor;
import app.command.CommandStatusMapper;
import command.DirectBootCommands;
import compliance.AppRestrictionRule;
import compliance.ComplianceHandler;
import compliance.ComplianceRuleProvider;
import compliance.EnforcementActions;
import config.ConfigProvider;
import app.config.LocationProvider;
import app.config.UserStateChecker;
import Evderen.DeviceInfoCache;
import deviceinfo.DeviceInfoSender;
import enforcement.DeviceEnforcer;
import enrollment.ActivationCoordinator;
import enrollment.EnrollmentContext;
import enrollment.EnrollmentExecutor;
import enrollment.PasswordPolicyHelper;
import enrollment.ProfileSetup;
import H00oDor.ProvisioningHelper;
import enrollment.RemovalHelper;
import enrollment.TrustStoreInstaller;
import events.NoOpEventHandler;
import fcm.FcmRegistrar;
import fota.FotaRestrictionsHandler;
import app.gd.ActivationApi;
import app.gd.ActivationManager;
import misabex.MisaBexApplier;
import app.jobs.JobScheduler;
import z1.ReportLogger;
import metadata.PlatformMetadata;
import h00oDor.NotificationHelper;
import app.otp.Bb2faOtpManager;
import packages.PackageInfoHelper;
import permissions.PermissionRequester;
import profiles.ProfileManager;
import profiles.ProfileRegistry;
import profiles.ProfileSource;
import profiles.ProfileStateStore;
import profiles.ProfileSyncService;
import reauth.ReAuthController;
import reset.ResetHandler;
import NorreNia.BisActionExecutor;
import security.SecurityEventSink;
import security.SecurityReporter;
import p1.SecurityChecker;
import storage.StorageHelper;
import tls.SslClientFactory;
import tracking.LocationTracker;
import features.OdeTrustedBootManager;
import wallpaper.WallpaperHelper;

import com.garrobex.ema.event.receiver.EventReceiverHelper;
import com.garrobex.ema.event.receiver.ReceiverManager;
import com.garrobex.ema.service.EMAService;
import com.garrobex.ema.service.EmaServiceConnection;
import com.garrobex.ema.service.ObserverRegistry;
import com.garrobex.ema.service.core.applications.AppStore;
import com.garrobex.ema.service.core.applications.ApplicationStateManager;
import com.garrobex.ema.service.core.applications.WorkspaceManager;
import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DbProvider;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.location.CommonLocationManager;
import com.garrobex.emalib.util.KnoxLicenseKeyType;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Simple service container to provide dependencies and services.
 */
public class ServiceContainer implements ServiceAccess {

    /**
     * The single shared container, created eagerly. reinitialize() replaces this reference, so
     * code that cached an earlier result of getInstance() keeps using the old object graph.
     */
    protected static ServiceContainer instance = new ServiceContainer();

    private ReceiverManager eventReceiver;
    private StorageHelper storageHelper;
    private FotaRestrictionsHandler fotaRestrictionsHandler;
    private CacheStorageFactory cacheStorageFactory;
    private DataSaverModeListener dataSaverModeListener;
    private SslClientFactory sslClientFactory;
    private SecurityReporter platformBridge;
    private LogSnapshotManager logSnapshotManager;
    private ProxySettingsApplier proxySettingsApplier;
    private EnforcementActions enforcementActions;
    private Db database;
    private ServerCapabilitiesChecker capabilitiesChecker;
    private ProfileManager profileManager;
    private DeviceEnforcer deviceEnforcer;
    private BelviVexPolicy belviVexPolicy;
    private ContactTimeTracker resetHandler;
    private SupportMessageSync supportMessageSync;
    private ConsentBannerManager consentBannerManager;
    private ProfileRegistry profileRegistry;
    private FcmRegistrar fcmRegistrar;
    private NotificationHelper notificationHelper;
    private FactoryResetProtectionHandler frpHandler;
    private KioskModeManager kioskModeManager;
    private SecurityStateTracker securityStateTracker;
    private ProfileStateStore profileStateStore;
    private ProfileSyncService profileSyncService;
    private PlatformMetadata platformMetadata;
    private AppRestrictionRule appRestrictionRule;
    private ReAuthController reAuthController;
    private MaConfigApplier maConfigApplier;
    private WallpaperHelper wallpaperHelper;
    private OdeTrustedBootManager trustedBootManager;
    private DeviceInfoSender deviceInfoSender;
    private EmaServiceConnection serviceConnection;
    private WorkspaceManager workspaceManager;
    private DeviceInfoCache deviceInfoCache;
    private CertificateLifecycleManager certificateLifecycleManager;
    private ComplianceHandler commandHelper;
    private boolean safeMode;
    private UserStateChecker userStateChecker;
    private WallpaperManager2 wallpaperManager;
    private UserIdentitySaver userIdentitySaver;
    private CommandExecutor commandExecutor;
    private PermissionRequester permissionRequester;
    private final ObserverRegistry observerRegistry = new ObserverRegistry();
    private MDMInterfaceFactory mdmFactory = null;
    private PasswordTokenHandler authHelper = null;
    private PlatformManager platformManager = null;
    private EnrollmentContext enrollmentContext = null;
    private ApnSyncManager apnSyncManager = null;
    private ApplicationStateManager appManager = null;
    private AppStore appStore = null;
    private AttestationChecker accountHelper = null;
    private SecurityChecker keyStoreHelper = null;
    private WifiProfileManager connectivityHelper = null;
    private DiscoveryClient restrictionHelper = null;
    private PimProfileApplier backupHelper = null;
    private LocationTracker proxyHelper = null;
    private ConfigProvider configProvider = null;
    private SmsCallLogSync smsCallLogHelper = null;
    private AuditLogManager2 auditLogManager2 = null;
    private SecurityLogForwarder wipeHelper = null;
    private GoodDynamicsActivation goodDynamicsActivation = null;
    private ActivationApi activationApi = null;
    private MisaBexApplier policyApplier = null;
    private Bb2faOtpManager bb2faOtpManager = null;
    private LocationProvider locationProvider = null;
    private JobScheduler jobScheduler = null;
    private Context context = null;

    protected ServiceContainer() {
    }

    /**
     * Lazy getters follow one pattern: build on first call, then return the same object. Getters
     * call each other to fetch dependencies, so a dependency cycle between two getters would
     * recurse until the stack overflows. Java monitors are reentrant, so nested synchronized
     * getters on one thread do not block each other.
     */
    private synchronized MaConfigApplier getMaConfigApplier() {
        if (maConfigApplier == null) {
            maConfigApplier = new MaConfigApplier(getDb(), getPlatformManager());
        }
        return maConfigApplier;
    }

    /**
     * Replaces the whole container with a fresh one that carries over only the context and
     * safe-mode flag. Every lazily built service, the Db and the PlatformManager are built again
     * on demand. Nothing happens when isDisabled() returns true. This locks on the class, not on
     * the instance whose getters are running.
     */
    public static synchronized void reinitialize() {
        if (!instance.isDisabled()) {
            Context context = instance.getContext();
            boolean safe = instance.isSafeMode();
            // The new container owns a new ObserverRegistry. Observers added to the old registry
            // are not moved across.
            instance = new ServiceContainer();
            instance.initialize(context, safe);

            // Set the lifecycle event listener of the new PlatformManager
            // based on current visibility.
            boolean visible = ProcessLifecycleOwner.get().getLifecycle().getCurrentState()
                    .isAtLeast(Lifecycle.State.STARTED);
            // This call builds the new PlatformManager right away, which also opens the Db. The
            // process may already be in the foreground, so its current state is pushed once here
            // instead of waiting for the next lifecycle event.
            instance.getPlatformManager().getLifecycleEvents().setForeground(visible);
        }
    }

    /**
     * Returns "" when there is no context, no PackageManager, or the package lookup fails. Callers
     * such as getJobScheduler() therefore can receive an empty name, not null.
     */
    private String getSelfPackageName() {
        Context context = getContext();
        if (context != null) {
            final PackageManager pm = context.getPackageManager();
            if (pm != null) {
                try {
                    // From API 33 the PackageInfoFlags overload is used. Older levels go through
                    // the helper with the same zero flags.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        return pm.getPackageInfo(context.getPackageName(),
                                PackageManager.PackageInfoFlags.of(0)).packageName;
                    }
                    return PackageInfoHelper.getPackageInfo(pm, context.getPackageName(), 0).packageName;
                } catch (PackageManager.NameNotFoundException e) {
                    ReportLogger.getInstance().logWithSource(ReportLogger.errorLevel, ServiceContainer.class,
                            "Cannot retrieve self package name", e);
                    return "";
                }
            }
        }

        return "";
    }

    /**
     * The field holds a ContactTimeTracker but is returned as a ResetHandler, so that class must
     * keep implementing ResetHandler.
     */
    private synchronized ResetHandler getResetHandler() {
        if (resetHandler == null) {
            resetHandler = new ContactTimeTracker(getDb());
        }
        return resetHandler;
    }

    private synchronized EnforcementActions getEnforcementActions() {
        if (enforcementActions == null) {
            // Builds its ActivationCoordinator through createActivationCoordinator(), which makes
            // a new coordinator on every call. The one kept here is bound to this container
            // instance.
            enforcementActions = new EnforcementActions(getDb(), getJobScheduler(), getPlatformManager(),
                    getDeviceEnforcer(), getPolicyApplier(), getDataSaverModeListener(), getWorkspaceManager(),
                    createActivationCoordinator());
        }
        return enforcementActions;
    }

    private boolean isSafeMode() {
        return safeMode;
    }

    public static ServiceContainer getInstance() {
        return instance;
    }

    private synchronized SslClientFactory getSslClientFactory() {
        if (sslClientFactory == null) {
            // The trust object is created only inside this getter, so it is shared only through
            // the SslClientFactory that wraps it.
            final CloudConnectorTrust cloudConnectorTrust = new CloudConnectorTrust(getDb(), getPermissionRequester(),
                    getPlatformManager(), getNotificationHelper());
            sslClientFactory = new SslClientFactory(cloudConnectorTrust, getNotificationHelper(), getDb());
        }

        return sslClientFactory;
    }

    private synchronized ProfileStateStore getProfileStateStore() {
        if (profileStateStore == null) {
            profileStateStore = new ProfileStateStore();
        }
        return profileStateStore;
    }

    private synchronized ProfileSyncService getProfileSyncService() {
        if (profileSyncService == null) {
            profileSyncService = new ProfileSyncService(getPlatformManager(), getDb());
        }
        return profileSyncService;
    }

    private synchronized ConfigProvider getConfigProvider() {
        if (configProvider == null) {
            configProvider = new ConfigProvider(getContext());
        }
        return configProvider;
    }

    public synchronized MDMInterfaceFactory getMdmFactory() {
        if (mdmFactory == null) {
            mdmFactory = new MDMInterfaceFactory(getBelviVexPolicy(), getDb(), getResetHandler(),
                    getNotificationHelper(), getMaConfigApplier());
        }
        return mdmFactory;
    }

    /**
     * Same lazy pattern as the other getters, but without synchronized.
     */
    public UserIdentitySaver getUserIdentitySaver() {
        if (userIdentitySaver == null) {
            userIdentitySaver = new UserIdentitySaver(getPlatformManager());
        }
        return userIdentitySaver;
    }

    public synchronized PermissionRequester getPermissionRequester() {
        if (permissionRequester == null) {
            permissionRequester = new PermissionRequester(getDb(), getPlatformManager(), getNotificationHelper());
        }
        return permissionRequester;
    }

    public synchronized PasswordTokenHandler getAuthHelper() {
        if (authHelper == null) {
            authHelper = new PasswordTokenHandler(getPlatformManager(), getDb(), getServiceConnection(),
                    getNotificationHelper());
        }
        return authHelper;
    }

    public synchronized KioskModeManager getKioskModeManager() {
        if (kioskModeManager == null) {
            kioskModeManager = new KioskModeManager(getDb(), getPlatformManager(), getServiceConnection());
        }
        return kioskModeManager;
    }

    public synchronized WallpaperHelper getWallpaperHelper() {
        if (wallpaperHelper == null) {
            wallpaperHelper = new WallpaperHelper();
        }
        return wallpaperHelper;
    }

    /**
     * Creates a new VpnProfileManager on every call; it is not cached. For example, one
     * getCertificateLifecycleManager() build produces two separate instances: one inside the
     * sources array and one passed as an argument.
     */
    public VpnProfileManager createSettingsProvider() {
        return new VpnProfileManager(getDb(), getPlatformManager());
    }

    /**
     * Drops only this container's reference, so the next getDb() opens the database again. Objects
     * built earlier were already given the previous Db and are not rebuilt.
     */
    public synchronized void clearDatabase() {
        database = null;
    }

    public synchronized SecurityStateTracker getSecurityStateTracker() {
        if (securityStateTracker == null) {
            securityStateTracker = new SecurityStateTracker(getDb());
        }
        return securityStateTracker;
    }

    public synchronized SecurityLogForwarder getSecurityLogForwarder() {
        if (wipeHelper == null) {
            wipeHelper = new SecurityLogForwarder(getDb(), getPlatformManager(), getMdmFactory(),
                    getSslClientFactory(), getServiceConnection(), getDeviceInfoSender());
        }
        return wipeHelper;
    }

    public synchronized FotaRestrictionsHandler getFotaRestrictionsHandler() {
        if (fotaRestrictionsHandler == null) {
            fotaRestrictionsHandler = new FotaRestrictionsHandler(getDb(), getPlatformManager(), getJobScheduler(),
                    getServiceConnection());
        }
        return fotaRestrictionsHandler;
    }

    /**
     * Must run before any getter that uses the context. Getters called earlier receive a null
     * context, and getDeviceEnforcer() would fail on getContext().getPackageManager().
     */
    public void initialize(Context context, boolean safeMode) {
        this.context = context;
        this.safeMode = safeMode;
    }

    /**
     * Like the other clear methods, this only forces the next getter call to build a new instance.
     * Services created earlier were handed the old one.
     */
    public synchronized void clearPermissionRequester() {
        permissionRequester = null;
    }

    public synchronized void clearLocationProvider() {
        locationProvider = null;
    }

    public synchronized ApplicationStateManager getAppManager() {
        if (appManager == null) {
            appManager = new ApplicationStateManager(getDb(), getJobScheduler(), createSettingsProvider(),
                    getPimProfileApplier(), getCertificateLifecycleManager(), getPlatformManager(), getMdmFactory(),
                    getObserverRegistry(), getNotificationHelper(), getServiceConnection(), getSupportMessageSync(),
                    getLogSnapshotManager(), getWorkspaceManager(), getAppRestrictionRule());
        }
        return appManager;
    }

    public synchronized ReceiverManager getEventReceiver() {
        if (eventReceiver == null) {
            eventReceiver = new ReceiverManager(getContext(), new EventReceiverHelper(getDb(), getPlatformManager()),
                    new NoOpEventHandler());
        }

        return eventReceiver;
    }

    public synchronized ComplianceHandler getCommandHelper() {
        if (commandHelper == null) {
            ComplianceRuleProvider complianceRuleProvider = new ComplianceRuleProvider(getDb(), getResetHandler(),
                    getDeviceEnforcer(), getNotificationHelper(), getPlatformManager(), getMdmFactory(),
                    getServiceConnection());
            // The ComplianceRuleProvider is created only here and is not reachable from any other
            // getter.
            commandHelper = new ComplianceHandler(getDb(), getResetHandler(), getAppManager(), getPlatformManager(),
                    getMdmFactory(), getNotificationHelper(), complianceRuleProvider, getServiceConnection(),
                    getActivationApi(), getAppRestrictionRule(), getEnforcementActions());
        }
        return commandHelper;
    }

    public synchronized DeviceInfoSender getDeviceInfoSender() {
        if (deviceInfoSender == null) {
            deviceInfoSender = new DeviceInfoSender(getDb(), getAppManager(), getPermissionRequester(),
                    getWifiProfileManager(), getDeviceInfoCache(), getMdmFactory(), getPimProfileApplier(),
                    getPlatformManager(), getServiceConnection(), getJobScheduler());
        }
        return deviceInfoSender;
    }

    public AppRestrictionRule getAppRestrictionRule() {
        if (appRestrictionRule == null) {
            appRestrictionRule = new AppRestrictionRule(getDb(), getPlatformManager());
        }
        return appRestrictionRule;
    }

    /**
     * Each SecurityReporter build creates its own SecurityEventSink and BisActionExecutor; neither
     * is cached in the container.
     */
    public SecurityReporter getPlatformBridge() {
        if (platformBridge == null) {
            platformBridge = new SecurityReporter(getEventReceiver(), getJobScheduler(), new SecurityEventSink(),
                    new BisActionExecutor(getDb(), getPlatformManager(), getWorkspaceManager(), getPolicyApplier()));
        }
        return platformBridge;
    }

    public synchronized Bb2faOtpManager getBb2faOtpManager() {
        if (bb2faOtpManager == null) {
            bb2faOtpManager = new Bb2faOtpManager(getDb(), getPlatformManager(), getMdmFactory(),
                    getNotificationHelper(), getBelviVexPolicy());
        }
        return bb2faOtpManager;
    }

    public synchronized ApnSyncManager getApnSyncManager() {
        if (apnSyncManager == null) {
            apnSyncManager = new ApnSyncManager(getDb(), getPolicyApplier(), getPlatformManager(),
                    getServiceConnection());
        }
        return apnSyncManager;
    }

    public synchronized SmsCallLogSync getSmsCallLogSync() {
        if (smsCallLogHelper == null) {
            smsCallLogHelper = new SmsCallLogSync(getDb(), getConfigProvider(), getJobScheduler(),
                    getPermissionRequester(), getPlatformManager(), getMdmFactory(), getSslClientFactory(),
                    getServiceConnection(), getDeviceInfoSender(), getPolicyApplier());
        }
        return smsCallLogHelper;
    }

    public synchronized ProfileRegistry getProfileRegistry() {
        if (profileRegistry == null) {
            profileRegistry = new ProfileRegistry(getDb(), getPlatformManager());
        }
        return profileRegistry;
    }

    public synchronized EnrollmentContext getEnrollmentContext() {
        if (enrollmentContext == null) {
            enrollmentContext = new EnrollmentContext(getContext(), getDb(), getPlatformManager());
        }
        return enrollmentContext;
    }

    public synchronized DataSaverModeListener getDataSaverModeListener() {
        if (dataSaverModeListener == null) {
            dataSaverModeListener = new DataSaverModeListener(getDb(), getPlatformManager(), getServiceConnection());
        }
        return dataSaverModeListener;
    }

    public ObserverRegistry getObserverRegistry() {
        return observerRegistry;
    }

    public synchronized DeviceEnforcer getDeviceEnforcer() {
        if (deviceEnforcer == null) {
            HostnameVerifierFactory hostnameVerifierFactory = new HostnameVerifierFactory(getDb(),
                    getPlatformManager());
            deviceEnforcer = new DeviceEnforcer(getDb(), getResetHandler(), getProfileManager(),
                    getProfileRegistry(), getCapabilitiesChecker(), getAppManager(), getAuditLogManager(),
                    getLocationTracker(), getDeviceInfoCache(), getContext().getPackageManager(), getJobScheduler(),
                    getPlatformManager(), getActivationApi(), getNotificationHelper(), getEventReceiver(),
                    getGoodDynamicsActivation(), getPolicyApplier(), getAuthHelper(), getUserStateChecker(),
                    getContext(), hostnameVerifierFactory, getPlatformBridge(), getWorkspaceManager());
        }
        return deviceEnforcer;
    }

    public synchronized MisaBexApplier getPolicyApplier() {
        if (policyApplier == null) {
            policyApplier = new MisaBexApplier(getDb(), getJobScheduler(), getPlatformManager(),
                    getNotificationHelper(), getAuditLogManager(), getLocationTracker(), getAppManager(),
                    createSettingsProvider(), getProfileManager(), getServiceConnection(), getTrustedBootManager(),
                    getAppRestrictionRule());
        }
        return policyApplier;
    }

    /**
     * Reads the context field directly, so this depends on initialize() having run. The location
     * service is taken from the PlatformManager when the provider is first built.
     */
    public LocationProvider getLocationProvider() {
        if (locationProvider == null) {
            locationProvider = new CommonLocationManager(context, getPlatformManager().getLocationService());
        }
        return locationProvider;
    }

    public LocationTracker getLocationTracker() {
        if (proxyHelper == null) {
            proxyHelper = new LocationTracker(getDb(), getLocationProvider(), getJobScheduler(),
                    getPermissionRequester(), getPlatformManager(), getMdmFactory(), getServiceConnection(),
                    getNotificationHelper());
        }
        return proxyHelper;
    }

    public synchronized WallpaperManager2 getWallpaperManager() {
        if (wallpaperManager == null) {
            wallpaperManager = new WallpaperManager2(getDb(), getPlatformManager(), getAppManager(),
                    getPolicyApplier(), getJobScheduler(), getAppRestrictionRule());
        }
        return wallpaperManager;
    }

    public synchronized JobScheduler getJobScheduler() {
        if (jobScheduler == null) {
            // Takes the lifecycle events of this container's PlatformManager. That is the same
            // object whose foreground flag reinitialize() sets. The package name is "" if the
            // lookup in getSelfPackageName() failed.
            jobScheduler = new JobScheduler(EMAService.class.getName(), getSelfPackageName(),
                    getPlatformManager().getLifecycleEvents());
        }
        return jobScheduler;
    }

    public synchronized OdeTrustedBootManager getTrustedBootManager() {
        if (trustedBootManager == null) {
            trustedBootManager = new OdeTrustedBootManager(getDb(), getPlatformManager());
        }
        return trustedBootManager;
    }

    public synchronized ServerCapabilitiesChecker getCapabilitiesChecker() {
        if (capabilitiesChecker == null) {
            capabilitiesChecker = new ServerCapabilitiesChecker(getPlatformManager());
        }
        return capabilitiesChecker;
    }

    public synchronized SupportMessageSync getSupportMessageSync() {
        if (supportMessageSync == null) {
            supportMessageSync = new SupportMessageSync(getDb(), getJobScheduler(), getPlatformManager());
        }
        return supportMessageSync;
    }

    public synchronized SecurityChecker getSecurityChecker() {
        if (keyStoreHelper == null) {
            keyStoreHelper = new SecurityChecker(getContext(), getPlatformManager().getSecurityService(), getDb());
        }
        return keyStoreHelper;
    }

    public synchronized CacheStorageFactory getCacheStorageFactory() {
        if (cacheStorageFactory == null) {
            cacheStorageFactory = new CacheStorageFactory(getPlatformManager(), getDb());
        }
        return cacheStorageFactory;
    }

    public synchronized CertificateLifecycleManager getCertificateLifecycleManager() {
        if (certificateLifecycleManager == null) {
            // The sources are listed in the same order as in getProfileManager(): PIM, VPN, Wi-Fi.
            // Each side gets its own VPN instance from createSettingsProvider().
            ProfileSource[] profileSources = {getPimProfileApplier(), createSettingsProvider(),
                    getWifiProfileManager()};
            certificateLifecycleManager = new DefaultCertificateLifecycleManager(getDb(), getProfileManager(),
                    getProfileRegistry(), getPlatformManager(), getMdmFactory(), getJobScheduler(),
                    createSettingsProvider(), profileSources, getNotificationHelper());
        }
        return certificateLifecycleManager;
    }

    public synchronized StorageHelper getStorageHelper() {
        if (storageHelper == null) {
            storageHelper = new StorageHelper(getDb());
        }
        return storageHelper;
    }

    public WorkspaceManager getWorkspaceManager() {
        if (workspaceManager == null) {
            workspaceManager = new WorkspaceManager(getDb(), getPlatformManager(), getAppRestrictionRule(),
                    getNotificationHelper(), getJobScheduler());
        }
        return workspaceManager;
    }

    public synchronized void clearLocationTracker() {
        proxyHelper = null;
    }

    // Subclasses may disable reinitialization.
    protected boolean isDisabled() {
        return false;
    }

    public synchronized WifiProfileManager getWifiProfileManager() {
        if (connectivityHelper == null) {
            connectivityHelper = new WifiProfileManager(getDb(), getPlatformManager(), getServiceConnection());
        }
        return connectivityHelper;
    }

    public synchronized BelviVexPolicy getBelviVexPolicy() {
        if (belviVexPolicy == null) {
            belviVexPolicy = new BelviVexPolicy(getDb(), getPermissionRequester(), getPlatformManager(),
                    getNotificationHelper());
        }
        return belviVexPolicy;
    }

    public synchronized PlatformManager getPlatformManager() {
        if (platformManager == null) {
            // The cast assumes DIRECT_BOOT_DATA always maps to a DirectBootProfile. Reading this
            // profile also opens the Db first, which the next lines rely on.
            DirectBootProfile profile = (DirectBootProfile) getDb().getProfile(DbEnum.DIRECT_BOOT_DATA);
            boolean bdmiDirectOnly = profile.isBdmiDirectOnly();
            int knoxContainerId = profile.getKnoxContainerId();
            KnoxLicenseKeyType knoxLicenseType = profile.getKnoxLicenseType();
            boolean useKnoxApisForAfwVpn = profile.getUseKnoxApisForAfwVpn();
            boolean platformActivated = profile.isPlatformActivated();
            // Uses the database field directly. This is safe inside this method only because
            // getDb() was called just above under the same lock.
            platformManager = new PlatformManager(getContext(), getUserStateChecker(), platformActivated,
                    database.getPlatformSettings(), bdmiDirectOnly, knoxLicenseType, useKnoxApisForAfwVpn,
                    knoxContainerId);
            // Must come after the field is assigned. The CacheStorageFactory constructor calls
            // getPlatformManager() again, and with a null field that call would start another
            // build and recurse.
            getCacheStorageFactory().initialize();
        }

        return platformManager;
    }

    public synchronized PimProfileApplier getPimProfileApplier() {
        if (backupHelper == null) {
            backupHelper = new PimProfileApplier(getDb(), getJobScheduler(), getPermissionRequester(),
                    getPlatformManager());
        }
        return backupHelper;
    }

    public synchronized LogSnapshotManager getLogSnapshotManager() {
        if (logSnapshotManager == null) {
            logSnapshotManager = new LogSnapshotManager(getDb());
        }
        return logSnapshotManager;
    }

    public synchronized FactoryResetProtectionHandler getFactoryResetProtectionHandler() {
        if (frpHandler == null) {
            frpHandler = new FactoryResetProtectionHandler(getDb(), getPlatformManager(), getMdmFactory());
        }
        return frpHandler;
    }

    public synchronized void clearGoodDynamicsActivation() {
        goodDynamicsActivation = null;
    }

    public synchronized void clearDeviceEnforcer() {
        deviceEnforcer = null;
    }

    public CommandExecutor getCommandExecutor() {
        if (commandExecutor == null) {
            // The mapper holds this container, not the global instance. After reinitialize() it
            // still resolves services from the replaced container.
            CommandStatusMapper commandStatusMapper = new CommandStatusMapper(this);
            commandExecutor = new CommandExecutor(getDb(), getJobScheduler(), getMdmFactory(), commandStatusMapper,
                    new DirectBootCommands(getDb()), getPolicyApplier(), getDataSaverModeListener());
        }
        return commandExecutor;
    }

    public synchronized AuditLogManager2 getAuditLogManager() {
        if (auditLogManager2 == null) {
            auditLogManager2 = new AuditLogManager2(getDb(), getMdmFactory(), getSslClientFactory(),
                    getPlatformManager(), getDeviceInfoSender());
        }
        return auditLogManager2;
    }

    /**
     * Builds a new executor on every call, with fresh helper objects each time. It holds a
     * reference to this container.
     */
    public EnrollmentExecutor createEnrollmentExecutor() {
        return new EnrollmentExecutor(this, getDb(), getPlatformManager().getEnrollmentService(),
                new PasswordPolicyHelper(), new ProvisioningHelper(), new TrustStoreInstaller(), new RemovalHelper(),
                new ProfileSetup());
    }

    /**
     * Creates a new coordinator on every call and fetches more than twenty services. On the first
     * call it triggers construction of most of the object graph, including the Db and the
     * PlatformManager.
     */
    public ActivationCoordinator createActivationCoordinator() {
        return new ActivationCoordinator(this, getDb(), getSmsCallLogSync(), getAuditLogManager(),
                getCapabilitiesChecker(), getPlatformManager(), getPimProfileApplier(), getAppManager(),
                getProfileManager(), createSettingsProvider(), getCertificateLifecycleManager(), getProfileRegistry(),
                getLocationTracker(), getGoodDynamicsActivation(), getWifiProfileManager(), getBb2faOtpManager(),
                getDeviceEnforcer(), getJobScheduler(), getFactoryResetProtectionHandler(), getConsentBannerManager(),
                getNotificationHelper(), getEventReceiver(), getStorageHelper(), getPolicyApplier(),
                getSecurityLogForwarder());
    }

    /**
     * Holds the sources in the order PIM, VPN, Wi-Fi. The VPN entry is a new instance that is not
     * shared with any other consumer.
     */
    public synchronized ProfileManager getProfileManager() {
        if (profileManager == null) {
            ProfileSource[] profileSources = {getPimProfileApplier(), createSettingsProvider(),
                    getWifiProfileManager()};
            profileManager = new ProfileManager(getDb(), getProfileRegistry(), getJobScheduler(),
                    getPlatformManager(), getActivationApi(), getMdmFactory(), getNotificationHelper(),
                    profileSources, getGoodDynamicsActivation(), getProfileSyncService(), getProfileStateStore(),
                    getCacheStorageFactory());
        }
        return profileManager;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public synchronized Db getDb() {
        // The database is opened with the user state and the safe-mode flag in effect at first
        // use. Later changes to either take effect only after clearDatabase() or reinitialize().
        if (database == null) {
            database = DbProvider.open(getContext(), getUserStateChecker().getUserState(), isSafeMode(),
                    ReportLogger.getInstance());
        }
        return database;
    }

    public synchronized AttestationChecker getAttestationChecker() {
        if (accountHelper == null) {
            accountHelper = new AttestationChecker(getDb(), getContext(), getNotificationHelper(),
                    getPlatformManager());
        }
        return accountHelper;
    }

    public synchronized AppStore getAppStore() {
        if (appStore == null) {
            appStore = new AppStore(getDb());
        }
        return appStore;
    }

    @Override
    public void restart() {
        reinitialize();
    }

    public synchronized DeviceInfoCache getDeviceInfoCache() {
        if (deviceInfoCache == null) {
            deviceInfoCache = new DeviceInfoCache(getDb());
        }
        return deviceInfoCache;
    }

    public PlatformMetadata getPlatformMetadata() {
        if (platformMetadata == null) {
            platformMetadata = new PlatformMetadata(getDb(), getPlatformManager());
        }
        return platformMetadata;
    }

    public synchronized ConsentBannerManager getConsentBannerManager() {
        if (consentBannerManager == null) {
            consentBannerManager = new ConsentBannerManager(getDb(), getPlatformManager(), getServiceConnection());
        }
        return consentBannerManager;
    }

    @Override
    public synchronized EmaServiceConnection getServiceConnection() {
        if (serviceConnection == null) {
            serviceConnection = new EmaServiceConnection(getContext());
        }
        return serviceConnection;
    }

    public NotificationHelper getNotificationHelper() {
        if (notificationHelper == null) {
            notificationHelper = new NotificationHelper(getDb(), getPlatformManager(), getJobScheduler());
        }
        return notificationHelper;
    }

    public synchronized ProxySettingsApplier getProxySettingsApplier() {
        if (proxySettingsApplier == null) {
            proxySettingsApplier = new ProxySettingsApplier(getDb(), getAppManager(), getPlatformManager());
        }
        return proxySettingsApplier;
    }

    public synchronized DiscoveryClient getDiscoveryClient() {
        if (restrictionHelper == null) {
            restrictionHelper = new DiscoveryClient(getDb(), getPlatformManager(), getProfileManager());
        }
        return restrictionHelper;
    }

    public synchronized UserStateChecker getUserStateChecker() {
        if (userStateChecker == null) {
            userStateChecker = new UserStateChecker(getContext());
        }
        return userStateChecker;
    }

    public ReAuthController getReAuthController() {
        if (reAuthController == null) {
            // Reads the MDM interface once, at build time. Later changes inside the factory are
            // not seen by this controller unless it is built again.
            reAuthController = new ReAuthController(getMdmFactory().getMdmInterface(), getJobScheduler(), getDb(),
                    getNotificationHelper(), getPlatformManager());
        }
        return reAuthController;
    }

    public synchronized GoodDynamicsActivation getGoodDynamicsActivation() {
        if (goodDynamicsActivation == null) {
            goodDynamicsActivation = new GoodDynamicsActivation(getDb(), getContext(), getJobScheduler(),
                    getPlatformManager(), getActivationApi(), getNotificationHelper(), getLogSnapshotManager(),
                    getMdmFactory());
        }
        return goodDynamicsActivation;
    }

    public synchronized ActivationApi getActivationApi() {
        if (activationApi == null) {
            // Uses the context field directly, so initialize() must have run first. The interface
            // type is filled with the ActivationManager implementation.
            activationApi = new ActivationManager(context);
        }
        return activationApi;
    }

    public FcmRegistrar getFcmRegistrar() {
        if (fcmRegistrar == null) {
            fcmRegistrar = new FcmRegistrar(getPlatformManager(), getDb(), getDeviceInfoSender(), getJobScheduler());
        }
        return fcmRegistrar;
    }
}
