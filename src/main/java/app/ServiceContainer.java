/*
 * Holds one lazily built object for each client service and wires together what each constructor
 * needs. Most getters are synchronized: on the first call they build the object, calling whatever
 * other getters its constructor needs, and after that they return the cached object, so asking for
 * one service can build a chain of others. getDb and getPlatformManager sit at the root of nearly
 * every chain, so initialize must set the Context and safe-mode flag before any getter reaches
 * them. The static instance is shared across the process; reinitialize replaces it with a fresh
 * container that has the same settings, which drops every cached service. The clear and reset
 * methods null a single field, and the create methods return a new object on each call.
 */
package app;

import activation.CloudConnectorTrust;
import activation.ConsentBannerManager;
import activation.ContactTimeTracker;
import activation.DataSaverModeListener;
import activation.DiscoveryClient;
import activation.FactoryResetProtectionHandler;
import activation.GoodDynamicsActivation;
import activation.HostnameVerifierFactory;
import activation.KioskModeManager;
import com.garrobex.ema.service.components.logs.LogSnapshotManager;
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
import securestorage.StorageFactory;
import scep.ScepManager;
import scep.DefaultScepManager;
import app.command.CommandExecutor;
import app.command.CommandStatusMapper;
import app.command.CommandDispatcher;
import compliance.AppRestrictionRule;
import compliance.ComplianceHandler;
import compliance.ComplianceRuleProvider;
import compliance.EnforcementActions;
import config.ConfigProvider;
import app.config.LocationProvider;
import app.config.UserStateChecker;
import deviceinfo.DeviceInfoCache;
import deviceinfo.DeviceInfoManager;
import app.upgrade.EmaServiceInitializer;
import unmanage.Unmanager;
import enrollment.AppConfigReader;
import enrollment.EnrollmentManager;
import provisioning.ActivationValidator;
import activation.ActivationHelper;
import provisioning.ProvisioningHelper;
import enrollment.EnrollmentHelper;
import enrollment.PolicyHandler;
import receivers.BroadcastReceiverFactory;
import fcm.FcmRegistrar;
import firmware.FirmwareRestrictionsHandler;
import app.gd.ActivationApi;
import app.gd.ActivationManager;
import misabex.MisaBexApplier;
import app.jobs.JobScheduler;
import logging.ReportLogger;
import metadata.PlatformMetadata;
import notifications.NotificationHelper;
import app.otp.Bb2faOtpManager;
import util.PlatformCompat;
import permissions.PermissionRequester;
import app.credentials.CertificateInstaller;
import app.credentials.CertAccessManager;
import app.credentials.CertificateSetListener;
import app.credentials.CertificateHelper;
import app.credentials.CaCertificateManager;
import reauth.GoogleAccountReAuthHandler;
import tracking.ContactTracker;
import security.BisActionExecutor;
import security.SecurityEventReporter;
import security.SecurityEventTracker;
import integrity.SecurityChecker;
import removal.RemovalContext;
import storage.StorageHelper;
import tls.SslClientFactory;
import geolocation.LocationService;
import features.OdeTrustedBootManager;
import wallpaper.WallpaperHelper;

import com.garrobex.ema.event.receiver.ReceiverSelector;
import com.garrobex.ema.event.receiver.ReceiverManager;
import com.garrobex.ema.service.EMAService;
import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.ObserverRegistry;
import com.garrobex.ema.service.core.applications.ReviewSummaryLoader;
import com.garrobex.ema.service.core.applications.ApplicationStateManager;
import com.garrobex.ema.service.core.applications.WorkspaceManager;
import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.ApplicationRules;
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
     * Created eagerly but empty: its Context stays null and safe mode stays false until initialize
     * is called, and reinitialize swaps this reference for a new container.
     */
    protected static ServiceContainer instance = new ServiceContainer();

    private ReceiverManager eventReceiver;
    private RemovalContext storageHelper;
    private FirmwareRestrictionsHandler fotaRestrictionsHandler;
    private StorageFactory cacheStorageFactory;
    private DataSaverModeListener dataSaverModeListener;
    private SslClientFactory sslClientFactory;
    private SecurityEventReporter platformBridge;
    private LogSnapshotManager logSnapshotManager;
    private ProxySettingsApplier proxySettingsApplier;
    private EnforcementActions enforcementActions;
    private Db database;
    private ServerCapabilitiesChecker capabilitiesChecker;
    private CertificateInstaller profileManager;
    private EmaServiceInitializer deviceEnforcer;
    private HostnameVerifierFactory belviVexPolicy;
    private ContactTimeTracker resetHandler;
    private SupportMessageSync supportMessageSync;
    private ConsentBannerManager consentBannerManager;
    private CertAccessManager profileRegistry;
    private FcmRegistrar fcmRegistrar;
    private NotificationHelper notificationHelper;
    private FactoryResetProtectionHandler frpHandler;
    private KioskModeManager kioskModeManager;
    private SecurityStateTracker securityStateTracker;
    private CertificateHelper profileStateStore;
    private CaCertificateManager profileSyncService;
    private PlatformMetadata platformMetadata;
    private AppRestrictionRule appRestrictionRule;
    private GoogleAccountReAuthHandler reAuthController;
    private MaConfigApplier maConfigApplier;
    private WallpaperHelper wallpaperHelper;
    private OdeTrustedBootManager trustedBootManager;
    private DeviceInfoManager deviceInfoSender;
    private DeviceAdminServiceBinder serviceConnection;
    private WorkspaceManager workspaceManager;
    private DeviceInfoCache deviceInfoCache;
    private ScepManager certificateLifecycleManager;
    private ComplianceHandler commandHelper;
    /**
     * Passed to ApplicationRules.create when the Db is first built, and copied into the
     * replacement container by reinitialize.
     */
    private boolean safeMode;
    private UserStateChecker userStateChecker;
    private WallpaperManager2 wallpaperManager;
    private UserIdentitySaver userIdentitySaver;
    private CommandExecutor commandExecutor;
    private PermissionRequester permissionRequester;
    /**
     * Built together with the container and never replaced inside it, so it lives exactly as long
     * as this container; reinitialize gives the new container a registry of its own.
     */
    private final ObserverRegistry observerRegistry = new ObserverRegistry();
    private MDMInterfaceFactory mdmFactory = null;
    private PasswordTokenHandler authHelper = null;
    private PlatformManager platformManager = null;
    private AppConfigReader enrollmentContext = null;
    private ApnSyncManager apnSyncManager = null;
    private ApplicationStateManager appManager = null;
    private ReviewSummaryLoader appStore = null;
    private AttestationChecker accountHelper = null;
    private SecurityChecker keyStoreHelper = null;
    private WifiProfileManager connectivityHelper = null;
    private DiscoveryClient restrictionHelper = null;
    private PimProfileApplier backupHelper = null;
    private LocationService proxyHelper = null;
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
    /**
     * Set only by initialize. getLocationProvider and getActivationApi read this field directly,
     * and the other Context users go through getContext.
     */
    private Context context = null;

    /**
     * Protected so that subclasses can override isDisabled. Nothing is built here: apart from the
     * observer registry and the sync flags, each service waits for the first call to its getter.
     */
    protected ServiceContainer() {
    }

    public synchronized MaConfigApplier getMaConfigApplier() {
        if (maConfigApplier == null) {
            maConfigApplier = new MaConfigApplier(getDb(), getJobScheduler(), getPlatformManager());
        }
        return maConfigApplier;
    }

    /**
     * Static synchronized, so this locks the class and not the container, while the instance
     * getters lock the container object, so the two locks do not exclude each other. The old
     * container's Context and safe-mode flag are read before the swap so the new one starts with
     * the same settings.
     */
    public static synchronized void reinitialize() {
        if (!instance.isDisabled()) {
            Context context = instance.getContext();
            boolean safe = instance.isSafeMode();
            // From here getInstance returns the new container, while anyone still holding the old
            // one keeps its cached services.
            instance = new ServiceContainer();
            instance.initialize(context, safe);

            // Set the lifecycle event listener of the new PlatformManager
            // based on current visibility.
            boolean visible = ProcessLifecycleOwner.get().getLifecycle().getCurrentState()
                    .isAtLeast(Lifecycle.State.STARTED);
            // isAtLeast(STARTED) is true in both the STARTED and RESUMED states. Calling
            // getPlatformManager here builds the new container's Db and platform manager right
            // away instead of on first use.
            instance.getPlatformManager().getActivityLauncher().setForeground(visible);
        }
    }

    /**
     * Reads this app's own package info and returns its packageName. It returns an empty string
     * when the Context or PackageManager is null or the lookup throws NameNotFoundException, and
     * getJobScheduler passes that result on unchanged.
     */
    private String getSelfPackageName() {
        Context context = getContext();
        if (context != null) {
            final PackageManager pm = context.getPackageManager();
            if (pm != null) {
                try {
                    // The PackageInfoFlags overload exists only from TIRAMISU on; older releases
                    // go through PlatformCompat with the int flags value 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        return pm.getPackageInfo(context.getPackageName(),
                                PackageManager.PackageInfoFlags.of(0)).packageName;
                    }
                    return PlatformCompat.getPackageInfo(pm, context.getPackageName(), 0).packageName;
                } catch (PackageManager.NameNotFoundException e) {
                    ReportLogger.getInstance().logWithException(ReportLogger.errorLevel, ServiceContainer.class,
                            "Cannot retrieve self package name", e);
                    // The failure is logged at error level and swallowed, so callers get a string
                    // back and never this exception.
                    return "";
                }
            }
        }

        return "";
    }

    /**
     * The field holds a ContactTimeTracker but is returned as a ContactTracker, so that class must
     * keep implementing ContactTracker.
     */
    public ContactTracker getContactHelper() {
        return getResetHandler();
    }

    /**
     * A private twin of getContactHelper. The MDM factory, both compliance classes and the service
     * initializer all receive this same ContactTimeTracker through it.
     */
    private synchronized ContactTracker getResetHandler() {
        if (resetHandler == null) {
            resetHandler = new ContactTimeTracker(getDb());
        }
        return resetHandler;
    }

    /**
     * Called only from getCommandHelper. Its last argument is a new Unmanager from
     * createActivationCoordinator, made once when this object is first built, and building it
     * pulls in the device enforcer and the policy applier.
     */
    private synchronized EnforcementActions getEnforcementActions() {
        if (enforcementActions == null) {
            enforcementActions = new EnforcementActions(getDb(), getJobScheduler(), getPlatformManager(),
                    getDeviceEnforcer(), getPolicyApplier(), getFactoryResetProtectionHandler(), getWorkspaceManager(),
                    createActivationCoordinator());
        }
        return enforcementActions;
    }

    private boolean isSafeMode() {
        return safeMode;
    }

    /**
     * Not synchronized and reads the static field that reinitialize may replace, so two calls made
     * around a reinitialize can return different containers.
     */
    public static ServiceContainer getInstance() {
        return instance;
    }

    private synchronized SslClientFactory getSslClientFactory() {
        if (sslClientFactory == null) {
            // The CloudConnectorTrust is built only here and goes only to this factory; no
            // container field refers to it.
            final CloudConnectorTrust cloudConnectorTrust = new CloudConnectorTrust(getDb(), getPermissionRequester(),
                    getPlatformManager(), getNotificationHelper());
            sslClientFactory = new SslClientFactory(cloudConnectorTrust, getNotificationHelper(), getDb());
        }

        return sslClientFactory;
    }

    private synchronized CertificateHelper getProfileStateStore() {
        if (profileStateStore == null) {
            profileStateStore = new CertificateHelper();
        }
        return profileStateStore;
    }

    private synchronized CaCertificateManager getProfileSyncService() {
        if (profileSyncService == null) {
            profileSyncService = new CaCertificateManager(getPlatformManager(), getDb());
        }
        return profileSyncService;
    }

    private synchronized ConfigProvider getConfigProvider() {
        if (configProvider == null) {
            // resetConfigService nulls this field, so the next call builds a new ConfigProvider,
            // while an SmsCallLogSync built earlier was constructed with the old one.
            configProvider = new ConfigProvider(getContext());
        }
        return configProvider;
    }

    /**
     * Many later getters pass this same factory on, so it is built once per container, together
     * with the hostname verifier policy and the security state tracker it needs.
     */
    public synchronized MDMInterfaceFactory getMdmFactory() {
        if (mdmFactory == null) {
            mdmFactory = new MDMInterfaceFactory(getBelviVexPolicy(), getDb(), getResetHandler(),
                    getNotificationHelper(), getSecurityStateTracker());
        }
        return mdmFactory;
    }

    public UserIdentitySaver getUserIdentitySaver() {
        if (userIdentitySaver == null) {
            userIdentitySaver = new UserIdentitySaver(getDb());
        }
        return userIdentitySaver;
    }

    /**
     * clearPermissionRequester nulls this field, so a later call builds a new requester, while
     * services constructed earlier received the old one.
     */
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

    /**
     * Needs the app manager and the policy applier, so a first request for kiosk mode also builds
     * most of the application services.
     */
    public synchronized KioskModeManager getKioskModeManager() {
        if (kioskModeManager == null) {
            kioskModeManager = new KioskModeManager(getDb(), getPlatformManager(), getAppManager(), getPolicyApplier(),
                    getJobScheduler(), getAppRestrictionRule());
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
     * Not cached: each call returns a new VpnProfileManager, so getAppManager, getPolicyApplier,
     * getProfileManager, createActivationCoordinator and getCertificateLifecycleManager each
     * receive a separate object.
     */
    public VpnProfileManager createSettingsProvider() {
        return new VpnProfileManager(getDb(), getPlatformManager());
    }

    /**
     * Only the field is nulled. The next getDb call creates a new Db through
     * ApplicationRules.create, while services built before this call were constructed with the
     * earlier Db object.
     */
    public synchronized void clearDatabase() {
        database = null;
    }

    public synchronized SecurityStateTracker getSecurityStateTracker() {
        if (securityStateTracker == null) {
            securityStateTracker = new SecurityStateTracker(getDb(), getPlatformManager());
        }
        return securityStateTracker;
    }

    /**
     * Needs the device info sender, which itself reaches the app manager, the Wi-Fi and PIM
     * profile appliers and the job scheduler.
     */
    public synchronized SecurityLogForwarder getSecurityLogForwarder() {
        if (wipeHelper == null) {
            wipeHelper = new SecurityLogForwarder(getDb(), getPlatformManager(), getMdmFactory(),
                    getSslClientFactory(), getServiceConnection(), getDeviceInfoSender());
        }
        return wipeHelper;
    }

    public synchronized FirmwareRestrictionsHandler getFotaRestrictionsHandler() {
        if (fotaRestrictionsHandler == null) {
            fotaRestrictionsHandler = new FirmwareRestrictionsHandler(getDb(), getPlatformManager(), getJobScheduler(),
                    getServiceConnection());
        }
        return fotaRestrictionsHandler;
    }

    /**
     * Only stores the two values and builds nothing. Calling it again after services exist does
     * not rebuild them with the new Context; reinitialize does that.
     */
    public void initialize(Context context, boolean safeMode) {
        this.context = context;
        this.safeMode = safeMode;
    }

    public synchronized void clearPermissionRequester() {
        permissionRequester = null;
    }

    /**
     * A LocationService already built by getLocationTracker was constructed with the earlier
     * provider; clearLocationTracker nulls that service separately.
     */
    public synchronized void clearLocationProvider() {
        locationProvider = null;
    }

    public synchronized ApplicationStateManager getAppManager() {
        if (appManager == null) {
            // Fourteen arguments, among them the certificate lifecycle manager, which in turn
            // builds the profile manager and, through it, the activation classes and the MDM
            // factory.
            appManager = new ApplicationStateManager(getDb(), getJobScheduler(), createSettingsProvider(),
                    getPimProfileApplier(), getCertificateLifecycleManager(), getPlatformManager(), getMdmFactory(),
                    getObserverRegistry(), getNotificationHelper(), getServiceConnection(), getMaConfigApplier(),
                    getCapabilitiesChecker(), getWorkspaceManager(), getAppRestrictionRule());
        }
        return appManager;
    }

    public synchronized ReceiverManager getEventReceiver() {
        if (eventReceiver == null) {
            // The ReceiverSelector is built inline and lives only inside this ReceiverManager; no
            // container field holds it.
            eventReceiver = new ReceiverManager(getContext(), new ReceiverSelector(getDb(), getPlatformManager()),
                    new BroadcastReceiverFactory());
        }

        return eventReceiver;
    }

    public synchronized ComplianceHandler getCommandHelper() {
        if (commandHelper == null) {
            // Only the ComplianceHandler is cached. This ComplianceRuleProvider is created once,
            // when the handler is first built, and afterwards is reached only through it.
            ComplianceRuleProvider complianceRuleProvider = new ComplianceRuleProvider(getDb(), getResetHandler(),
                    getDeviceEnforcer(), getNotificationHelper(), getPlatformManager(), getMdmFactory(),
                    getServiceConnection());
            // getEnforcementActions in turn builds the device enforcer and an Unmanager, so the
            // first compliance request constructs a large share of the container.
            commandHelper = new ComplianceHandler(getDb(), getResetHandler(), getAppManager(), getPlatformManager(),
                    getMdmFactory(), getNotificationHelper(), complianceRuleProvider, getServiceConnection(),
                    getActivationApi(), getAppRestrictionRule(), getEnforcementActions());
        }
        return commandHelper;
    }

    public synchronized DeviceInfoManager getDeviceInfoSender() {
        if (deviceInfoSender == null) {
            deviceInfoSender = new DeviceInfoManager(getDb(), getAppManager(), getPermissionRequester(),
                    getWifiProfileManager(), getDeviceInfoCache(), getMdmFactory(), getPimProfileApplier(),
                    getPlatformManager(), getServiceConnection(), getJobScheduler());
        }
        return deviceInfoSender;
    }

    public synchronized AppRestrictionRule getAppRestrictionRule() {
        if (appRestrictionRule == null) {
            appRestrictionRule = new AppRestrictionRule(getDb(), getPlatformManager());
        }
        return appRestrictionRule;
    }

    /**
     * Each SecurityEventReporter build creates its own SecurityEventTracker and BisActionExecutor; neither
     * is cached in the container.
     */
    public synchronized SecurityEventReporter getPlatformBridge() {
        if (platformBridge == null) {
            platformBridge = new SecurityEventReporter(getEventReceiver(), getJobScheduler(), new SecurityEventTracker(),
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

    public synchronized CertAccessManager getProfileRegistry() {
        if (profileRegistry == null) {
            profileRegistry = new CertAccessManager(getDb(), getPlatformManager());
        }
        return profileRegistry;
    }

    /**
     * resetEnrollmentService nulls this field, so the next call builds a new AppConfigReader from
     * the current Context, Db and platform manager.
     */
    public synchronized AppConfigReader getEnrollmentContext() {
        if (enrollmentContext == null) {
            enrollmentContext = new AppConfigReader(getContext(), getDb(), getPlatformManager());
        }
        return enrollmentContext;
    }

    public synchronized DataSaverModeListener getDataSaverModeListener() {
        if (dataSaverModeListener == null) {
            dataSaverModeListener = new DataSaverModeListener(getPlatformManager());
        }
        return dataSaverModeListener;
    }

    /**
     * Needs no lock: the field is final, set at construction and never null.
     */
    public ObserverRegistry getObserverRegistry() {
        return observerRegistry;
    }

    public synchronized EmaServiceInitializer getDeviceEnforcer() {
        if (deviceEnforcer == null) {
            // This HostnameVerifierFactory is a separate object from the one getBelviVexPolicy
            // caches, although both are given the same four dependencies.
            HostnameVerifierFactory hostnameVerifierFactory = new HostnameVerifierFactory(getDb(),
                    getPermissionRequester(), getPlatformManager(), getNotificationHelper());
            // getContext().getPackageManager() needs initialize to have set a non-null Context.
            // clearDeviceEnforcer nulls the field, and the next call repeats this whole build.
            deviceEnforcer = new EmaServiceInitializer(getDb(), getResetHandler(), getProfileManager(),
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
            // Pulls in the app manager and the profile manager. The kiosk, APN, enforcement,
            // command and log-sync services are each built with this same applier.
            policyApplier = new MisaBexApplier(getDb(), getJobScheduler(), getPlatformManager(),
                    getNotificationHelper(), getAuditLogManager(), getLocationTracker(), getAppManager(),
                    createSettingsProvider(), getProfileManager(), getServiceConnection(), getTrustedBootManager(),
                    getAppRestrictionRule());
        }
        return policyApplier;
    }

    public synchronized LocationProvider getLocationProvider() {
        if (locationProvider == null) {
            // Built as a CommonLocationManager from the raw context field and the platform
            // manager's own permission requester, not the container's PermissionRequester.
            locationProvider = new CommonLocationManager(context, getPlatformManager().getPermissionRequester());
        }
        return locationProvider;
    }

    public synchronized LocationService getLocationTracker() {
        // Cached in the field named proxyHelper, which clearLocationTracker nulls.
        if (proxyHelper == null) {
            proxyHelper = new LocationService(getDb(), getLocationProvider(), getJobScheduler(),
                    getPermissionRequester(), getPlatformManager(), getMdmFactory(), getServiceConnection(),
                    getNotificationHelper());
        }
        return proxyHelper;
    }

    public synchronized WallpaperManager2 getWallpaperManager() {
        if (wallpaperManager == null) {
            wallpaperManager = new WallpaperManager2(getDb(), getPlatformManager(), getMdmFactory());
        }
        return wallpaperManager;
    }

    public synchronized JobScheduler getJobScheduler() {
        if (jobScheduler == null) {
            // The scheduler gets the service class name, the package name from getSelfPackageName
            // (possibly an empty string) and the platform manager's activity launcher.
            jobScheduler = new JobScheduler(EMAService.class.getName(), getSelfPackageName(),
                    getPlatformManager().getActivityLauncher());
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
            capabilitiesChecker = new ServerCapabilitiesChecker(getDb());
        }
        return capabilitiesChecker;
    }

    public synchronized SupportMessageSync getSupportMessageSync() {
        if (supportMessageSync == null) {
            supportMessageSync = new SupportMessageSync(getDb(), getPlatformManager(), getServiceConnection());
        }
        return supportMessageSync;
    }

    public synchronized SecurityChecker getSecurityChecker() {
        if (keyStoreHelper == null) {
            // The system properties come from the platform manager at construction time, so the
            // platform manager is built first.
            keyStoreHelper = new SecurityChecker(getContext(), getPlatformManager().getSystemProperties(), getDb());
        }
        return keyStoreHelper;
    }

    public synchronized StorageFactory getCacheStorageFactory() {
        if (cacheStorageFactory == null) {
            cacheStorageFactory = new StorageFactory(getPlatformManager(), getDb());
        }
        return cacheStorageFactory;
    }

    public synchronized ScepManager getCertificateLifecycleManager() {
        if (certificateLifecycleManager == null) {
            // The two createSettingsProvider calls here give two separate VpnProfileManager
            // objects, one in the listener array and one as its own argument. The array compiles
            // only while these three types implement CertificateSetListener.
            CertificateSetListener[] profileSources = {getPimProfileApplier(), createSettingsProvider(),
                    getWifiProfileManager()};
            certificateLifecycleManager = new DefaultScepManager(getDb(), getProfileManager(),
                    getProfileRegistry(), getPlatformManager(), getMdmFactory(), getJobScheduler(),
                    createSettingsProvider(), profileSources, getNotificationHelper());
        }
        return certificateLifecycleManager;
    }

    public synchronized RemovalContext getStorageHelper() {
        if (storageHelper == null) {
            // The field is typed RemovalContext but holds a StorageHelper, so StorageHelper must
            // keep implementing RemovalContext.
            storageHelper = new StorageHelper(getDb());
        }
        return storageHelper;
    }

    public synchronized WorkspaceManager getWorkspaceManager() {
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
        // Returning true makes reinitialize, and therefore restart, keep the current container and
        // all its services.
        return false;
    }

    public synchronized WifiProfileManager getWifiProfileManager() {
        if (connectivityHelper == null) {
            connectivityHelper = new WifiProfileManager(getDb(), getPlatformManager(), getServiceConnection());
        }
        return connectivityHelper;
    }

    public synchronized HostnameVerifierFactory getBelviVexPolicy() {
        if (belviVexPolicy == null) {
            belviVexPolicy = new HostnameVerifierFactory(getDb(), getPermissionRequester(), getPlatformManager(),
                    getNotificationHelper());
        }
        return belviVexPolicy;
    }

    public synchronized PlatformManager getPlatformManager() {
        if (platformManager == null) {
            // The cast requires loadProfile to return a DirectBootProfile for DIRECT_BOOT_DATA.
            // The saved direct-boot values configure the platform manager before any other service
            // receives it.
            DirectBootProfile profile = (DirectBootProfile) getDb().loadProfile(DbEnum.DIRECT_BOOT_DATA);
            boolean bdmiDirectOnly = profile.isBdmiDirectOnly();
            int knoxContainerId = profile.getKnoxContainerId();
            KnoxLicenseKeyType knoxLicenseType = profile.getKnoxLicenseType();
            boolean useKnoxApisForAfwVpn = profile.getUseKnoxApisForAfwVpn();
            boolean platformActivated = profile.isPlatformActivated();
            // database is read directly here because the getDb() call above has already set the
            // field.
            platformManager = new PlatformManager(getContext(), getUserStateChecker(), platformActivated,
                    database.getDirectBootManagementType(), bdmiDirectOnly, knoxLicenseType, useKnoxApisForAfwVpn,
                    knoxContainerId);
            // This must come after platformManager is assigned. StorageFactory's constructor takes
            // getPlatformManager(), and re-entering this synchronized method on the same thread
            // then returns the new manager instead of building another.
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
            logSnapshotManager = new LogSnapshotManager(getPlatformManager());
        }
        return logSnapshotManager;
    }

    public synchronized FactoryResetProtectionHandler getFactoryResetProtectionHandler() {
        if (frpHandler == null) {
            frpHandler = new FactoryResetProtectionHandler(getDb(), getPlatformManager(), getMdmFactory());
        }
        return frpHandler;
    }

    /**
     * Called when EMAService is destroyed: jobs still waiting in the queues are dropped, running
     * jobs finish.
     */
    public void shutdown() {
        // JobExecutor is reached through its own singleton, not through a container field, so
        // reinitialize leaves its queues untouched; only this call clears them.
        app.jobs.JobExecutor.getInstance().clearQueues();
    }

    /**
     * The profile manager, the device enforcer and the activation coordinator, if already built,
     * were constructed with the earlier object; only later getter calls see a new one.
     */
    public synchronized void clearGoodDynamicsActivation() {
        goodDynamicsActivation = null;
    }

    public synchronized void clearDeviceEnforcer() {
        deviceEnforcer = null;
    }

    public synchronized void resetEnrollmentService() {
        enrollmentContext = null;
    }

    public synchronized void resetConfigService() {
        configProvider = null;
    }

    /**
     * Follows the same synchronized lazy pattern, with a helper built from the Db alone.
     */
    private knox.KnoxHelper knoxHelper; public synchronized knox.KnoxHelper getKnoxHelper() { if (knoxHelper == null) knoxHelper = new knox.KnoxHelper(getDb()); return knoxHelper; }

    /**
     * Final and created together with the container, so the getter needs no lock, and a
     * reinitialized container gets its own flags.
     */
    private final SyncFlags syncFlags = new SyncFlags(); public SyncFlags getSyncFlags() { return syncFlags; }

    private features.ActivationTracker activationTracker; public synchronized features.ActivationTracker getActivationTracker() { if (activationTracker == null) activationTracker = new features.ActivationTracker(getDb()); return activationTracker; }

    private app.jobs.JobPolicy jobPolicy; public synchronized app.jobs.JobPolicy getJobPolicy() { if (jobPolicy == null) jobPolicy = new app.jobs.JobPolicy(); return jobPolicy; }

    /**
     * Reads getContext at first build, so initialize must have run before this is called.
     */
    private app.devicepolicy.CrossProfileHelper crossProfileHelper; public synchronized app.devicepolicy.CrossProfileHelper getCrossProfileHelper() { if (crossProfileHelper == null) crossProfileHelper = new app.devicepolicy.CrossProfileHelper(getContext()); return crossProfileHelper; }

    public synchronized CommandExecutor getCommandExecutor() {
        if (commandExecutor == null) {
            // The dispatcher receives the container itself, and the separate CommandStatusMapper
            // is a new object built from the Db; neither is kept in a container field.
            CommandDispatcher commandStatusMapper = new CommandDispatcher(this);
            commandExecutor = new CommandExecutor(getDb(), getJobScheduler(), getMdmFactory(), commandStatusMapper,
                    new CommandStatusMapper(getDb()), getPolicyApplier(), getFactoryResetProtectionHandler());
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

    /** The client's stored settings: the Db's misc data. */
    public MiscDataProfile getSettings() {
        return getDb().getProfile(DbEnum.MISC_DATA);
    }

    /** The store of this session's values: the Db. */
    public Db getSessionStore() {
        return getDb();
    }

    /** A fresh activation helper, as createEnrollmentExecutor() builds one. */
    public ActivationHelper getActivationHelper() {
        // This is not the instance handed to EnrollmentManager, because every call here and every
        // createEnrollmentExecutor call creates its own.
        return new ActivationHelper();
    }

    public EnrollmentManager createEnrollmentExecutor() {
        // Each call builds a new EnrollmentManager with new validator, activation, enrollment,
        // provisioning and policy helpers; only the container, the Db and the platform manager's
        // resource provider are shared.
        return new EnrollmentManager(this, getDb(), getPlatformManager().getResourceProvider(),
                new ActivationValidator(), new ActivationHelper(), new EnrollmentHelper(), new ProvisioningHelper(),
                new PolicyHandler());
    }

    public Unmanager createActivationCoordinator() {
        // Each call returns a new Unmanager, but every service it takes comes from the cached
        // getters, so a first call forces all of them to be built before the constructor runs.
        return new Unmanager(this, getDb(), getSmsCallLogSync(), getAuditLogManager(),
                getDataSaverModeListener(), getPlatformManager(), getPimProfileApplier(), getAppManager(),
                getProfileManager(), createSettingsProvider(), getCertificateLifecycleManager(), getProfileRegistry(),
                getLocationTracker(), getGoodDynamicsActivation(), getWifiProfileManager(), getBb2faOtpManager(),
                getDeviceEnforcer(), getJobScheduler(), getWallpaperManager(), getConsentBannerManager(),
                getNotificationHelper(), getEventReceiver(), getStorageHelper(), getPolicyApplier(),
                getSecurityLogForwarder());
    }

    public synchronized CertificateInstaller getProfileManager() {
        if (profileManager == null) {
            // The VpnProfileManager in this array is distinct from every other one the container
            // hands out, since createSettingsProvider never caches.
            CertificateSetListener[] profileSources = {getPimProfileApplier(), createSettingsProvider(),
                    getWifiProfileManager()};
            profileManager = new CertificateInstaller(getDb(), getProfileRegistry(), getJobScheduler(),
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
        if (database == null) {
            // Needs the Context and the UserStateChecker's file-encryption answer, both available
            // only after initialize. The safe-mode flag stored there is passed through to the Db.
            database = ApplicationRules.create(getContext(), getUserStateChecker().isFileEncrypted(), isSafeMode(),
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

    public synchronized ReviewSummaryLoader getAppStore() {
        if (appStore == null) {
            appStore = new ReviewSummaryLoader(getDb());
        }
        return appStore;
    }

    @Override
    public void restart() {
        // Goes through the static reinitialize, so it replaces the shared instance and not this
        // object; after a restart, getInstance returns a different container.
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
    public synchronized DeviceAdminServiceBinder getServiceConnection() {
        if (serviceConnection == null) {
            // Every service that takes a service binder receives this one object, built once per
            // container from the Context.
            serviceConnection = new DeviceAdminServiceBinder(getContext());
        }
        return serviceConnection;
    }

    public synchronized NotificationHelper getNotificationHelper() {
        if (notificationHelper == null) {
            notificationHelper = new NotificationHelper(getDb(), getPlatformManager(), getJobScheduler());
        }
        return notificationHelper;
    }

    public synchronized ProxySettingsApplier getProxySettingsApplier() {
        if (proxySettingsApplier == null) {
            proxySettingsApplier = new ProxySettingsApplier(getDb(), getPlatformManager());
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

    public GoogleAccountReAuthHandler getReAuthController() {
        if (reAuthController == null) {
            // getInterface() is called on the MDM factory at construction, so the handler receives
            // whatever interface the factory returns at that moment.
            reAuthController = new GoogleAccountReAuthHandler(getMdmFactory().getInterface(), getJobScheduler(), getDb(),
                    getNotificationHelper(), getPlatformManager());
        }
        return reAuthController;
    }

    public synchronized GoodDynamicsActivation getGoodDynamicsActivation() {
        if (goodDynamicsActivation == null) {
            goodDynamicsActivation = new GoodDynamicsActivation(getDb(), getContext(), getJobScheduler(),
                    getPlatformManager(), getActivationApi(), getNotificationHelper(), getCapabilitiesChecker(),
                    getMdmFactory());
        }
        return goodDynamicsActivation;
    }

    public synchronized ActivationApi getActivationApi() {
        if (activationApi == null) {
            // Stored as the ActivationApi type but built as an ActivationManager from the raw
            // context field, so a null Context at that point is passed straight on.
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
