/*
 * Keeps the device's managed application records in the profile database in step with what the
 * platform reports as installed, and drives installs, removals, notifications and server feedback
 * for those applications. The class builds its own helpers in the constructor and shares the
 * injected database, job scheduler and platform manager with them, so state changes made by one
 * helper are seen by the others through the stored profiles. A received catalog is handed to the
 * installer, which flags pending work; an APPS_PROCESS_POLL job is then scheduled, and
 * processAppPendingAction runs the install and delete steps one at a time. Package events come
 * back through applyAppProfile or refreshAppProfile, which refresh the stored profile, clear its
 * new flag, re-check the application list and send the app name as feedback. Most public methods
 * lock this instance, and some call each other while holding the lock, which Java monitors allow
 * because they are reentrant.
 */
package com.garrobex.ema.service.core.applications;

import app.jobs.JobRequest;
import app.jobs.JobScheduler;
import app.jobs.JobType;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import app.device2.NetworkException;

import com.garrobex.ema.service.core.bdmicommand.config.AppInfo;
import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.AppPermissionsProfile;
import com.garrobex.ema.service.persistence.ApplicationHandlerProfile;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.persistence.MaConfigDataProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.ema.service.platform.common.applications.ApplicationManager.AppPayloadInfo;
import com.garrobex.ema.service.platform.common.pim.PimException;
import com.garrobex.emalib.util.ApplicationInstallStatus;
import com.garrobex.emalib.util.ApplicationPendingAction;
import com.garrobex.emalib.util.ServiceErrorException;
import com.garrobex.emalib.util.ManagementModes;
import com.garrobex.emalib.util.ErrorCode;
import com.brarovia.mdm.v1.dto.Applications;
import com.brarovia.mobilefusion.client.R;

import app.config.ResourceProvider;

import app.jobs.RequestPersonalApplicationsJob;

import activation.MaConfigApplier;
import activation.PimProfileApplier;
import activation.ServerCapabilitiesChecker;
import activation.VpnProfileManager;

import compliance.AppRestrictionRule;

import scep.ScepManager;

import util.PlatformCompat;

import notifications.NotificationHelper;

import policy.PolicyException;
import app.config.ConfigException;
import m0.KnoxCapabilities;
import appmanager.ApplicationEntry;
import appmanager.ApplicationException;
import z.EmaException;
import logging.ReportLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared lock for all application state work: the synchronized methods and blocks below all use
 * this instance's monitor, so catalog processing, pending-action processing and package events
 * never run their database updates at the same time.
 */
public class ApplicationStateManager {
    private final Db database;
    private final JobScheduler jobScheduler;
    /**
     * Remote service handle used to read the personal side's application availability and to
     * publish profile-owner events; each call catches RemoteException and only logs it.
     */
    private final com.garrobex.ema.service.DeviceAdminServiceBinder serviceBinder;
    private final VpnProfileManager appSettingsStore;
    private final PimProfileApplier appRemovalTracker;
    private final ScepManager deviceStateProvider;
    /**
     * Built here and also handed to the catalog builder; this class itself only reads its review
     * bundle in getPolicyBundle.
     */
    private final ApplicationReviewCache appStatusTracker;
    /**
     * Holds the download state and the catalog-changed, action-pending and ignore flags that
     * onAppCatalogReceived, processAppPendingAction and applyAppProfile read and reset.
     */
    private final ApplicationInstaller appInstaller;
    private final AppFeedbackSender feedbackManager;
    /**
     * Source of the application catalog list and of the management type string that most branches
     * below test.
     */
    private final ApplicationProfileUpdater packageHandler;
    private final PlatformManager platformManager;
    private final MDMInterfaceFactory mdmInterfaceFactory;
    private final NotificationHelper notifier;
    private final ApplicationCatalogBuilder appInstallCoordinator;
    private final ApplicationDetailsFetcher appBundleBuilder;
    private final WorkspaceManager workspaceManager;
    private final ApplicationSettingsApplier settingsApplier;
    private final AppRestrictionRule appRestrictionRule;
    private final MaConfigApplier maConfigApplier;
    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Stores the shared services and creates the owned helpers; observerRegistry and
     * serverCapabilities are not kept as fields, only passed to the installer and the feedback
     * sender.
     */
    public ApplicationStateManager(Db db, JobScheduler jobScheduler, VpnProfileManager appSettingsStore,
                                   PimProfileApplier appRemovalTracker, ScepManager deviceStateProvider,
                                   PlatformManager platformManager, MDMInterfaceFactory mdmInterfaceFactory,
                                   com.garrobex.ema.service.ObserverRegistry observerRegistry, NotificationHelper notifier,
                                   com.garrobex.ema.service.DeviceAdminServiceBinder serviceBinder, MaConfigApplier maConfigApplier,
                                   ServerCapabilitiesChecker serverCapabilities, WorkspaceManager workspaceManager,
                                   AppRestrictionRule appRestrictionRule) {
        // packageHandler must exist before appInstaller, which receives it. appStatusTracker must
        // exist before appInstallCoordinator, and feedbackManager before settingsApplier.
        this.packageHandler = new ApplicationProfileUpdater(db, jobScheduler);
        this.appSettingsStore = appSettingsStore;
        this.appRemovalTracker = appRemovalTracker;
        this.appStatusTracker = new ApplicationReviewCache(db, mdmInterfaceFactory);
        this.appInstallCoordinator = new ApplicationCatalogBuilder(platformManager, db, appStatusTracker, jobScheduler);
        this.appBundleBuilder = new ApplicationDetailsFetcher(db, mdmInterfaceFactory, platformManager);
        this.database = db;
        this.jobScheduler = jobScheduler;
        this.deviceStateProvider = deviceStateProvider;
        this.platformManager = platformManager;
        this.mdmInterfaceFactory = mdmInterfaceFactory;
        this.notifier = notifier;
        this.serviceBinder = serviceBinder;
        this.maConfigApplier = maConfigApplier;
        this.workspaceManager = workspaceManager;
        this.appInstaller = new ApplicationInstaller(observerRegistry, packageHandler, platformManager, deviceStateProvider,
                                                    db, jobScheduler, mdmInterfaceFactory, notifier, workspaceManager);
        this.feedbackManager = new AppFeedbackSender(db, mdmInterfaceFactory, platformManager, jobScheduler, maConfigApplier,
                                                   serverCapabilities);
        this.settingsApplier = new ApplicationSettingsApplier(db, platformManager, mdmInterfaceFactory, feedbackManager);
        this.appRestrictionRule = appRestrictionRule;
    }

    /**
     * Case-sensitive exact match against one fixed package name; applyAppProfile and
     * enforceAppPolicy use it to leave that package out of hiding and disabling.
     */
    private boolean isKnoxCcAgent(String packageName) {
        return "com.sec.knox.kccagent".equals(packageName);
    }

    /**
     * Called from refreshAppProfile after an install. Reads the first ENROL_DATA profile, which
     * must exist, and schedules REBOOT_NOTIFICATION_JOB only when the package equals the enrol
     * profile's BelviVex application id and KnoxCapabilities reports support; a null package never
     * matches.
     */
    private void scheduleRebootForBelviVex(String packageName) {
        EnrolProfile enrolProfile = (EnrolProfile) database.getFirstProfile(DbEnum.ENROL_DATA);

        if (packageName != null && packageName.equals(enrolProfile.getBelviVexApplicationId()) &&
                KnoxCapabilities.isBelviVexSupported()) {
            jobScheduler.schedulePoll(JobType.REBOOT_NOTIFICATION_JOB);
        }
    }

    /**
     * Collects installed managed packages that are not hidden and that the installer would accept
     * for the given profile list, for the "unlisted" section of the install notification; the
     * third ApplicationEntry argument is false, the slot handlePendingInstallActions fills from
     * isPlayStoreUrl.
     */
    private List<ApplicationEntry> collectUnlistedApps(List<ApplicationProfile> profiles,
                                                       ApplicationManager appManager) {
        List<ApplicationEntry> unlistedApps = new ArrayList<>();

        for (String packageName : appManager.getManagedAppIds()) {
            if (!appManager.isAppHidden(packageName) && appInstaller.canInstallPackage(packageName, profiles)) {
                // Fallback label kept when the label lookup throws NameNotFoundException, so a
                // package that vanished between listing and lookup still gets an entry.
                String appName = "Unknown application";

                try {
                    appName = appManager.getAppLabel(packageName);
                } catch (PackageManager.NameNotFoundException nameNotFound) {
                    // keep the default label
                }

                ApplicationEntry entry = new ApplicationEntry(appName, packageName, false);
                unlistedApps.add(entry);
            }
        }

        return unlistedApps;
    }

    /**
     * Linear search returning the first payload whose appName equals appId, or null when none
     * does; appId is the receiver of equals, so it must not be null.
     */
    private AppPayloadInfo findPayloadInfo(List<AppPayloadInfo> payloads, String appId) {
        for (AppPayloadInfo payload : payloads) {
            if (appId.equals(payload.appName)) {
                return payload;
            }
        }

        return null;
    }

    /**
     * Adds personal-side payloads to the given list in place, so the caller's list is what changes
     * and nothing is returned.
     */
    private void mergePersonalApplications(List<AppPayloadInfo> managedPayloads) {
        // Starts empty so that a RemoteException leaves nothing to merge and the managed list is
        // returned to the caller unchanged.
        List<AppPayloadInfo> personalPayloads = new ArrayList<>(0);

        try {
            Bundle bundle = serviceBinder.getService().getAvailability();
            // The bundle carries AppPayloadInfo parcelables, so the class loader has to be set
            // before they are unpacked.
            bundle.setClassLoader(ApplicationStateManager.class.getClassLoader());
            // From TIRAMISU on the typed getter is used; older releases go through PlatformCompat
            // with the same key.
            personalPayloads.addAll(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? bundle.getParcelableArrayList(RequestPersonalApplicationsJob.personalApplicationsKey, AppPayloadInfo.class)
                    : PlatformCompat.getParcelableArrayList(bundle, RequestPersonalApplicationsJob.personalApplicationsKey));
        } catch (RemoteException exception) {
            logger.log(ReportLogger.debugLevel, ApplicationStateManager.class,
                       "Failed to request personal side applications.");
        }

        // Example: managed [A, B] and personal [B, C] give [A, B, C] with B marked
        // ENTERPRISE_AND_PERSONAL and C added with its personal ownership. The search also sees
        // entries added earlier in this loop, so a package listed twice on the personal side is
        // added once and then marked ENTERPRISE_AND_PERSONAL.
        for (AppPayloadInfo personalPayload : personalPayloads) {
            AppPayloadInfo managedPayload = findPayloadInfo(managedPayloads, personalPayload.appName);

            if (managedPayload == null) {
                managedPayloads.add(personalPayload);
            } else {
                managedPayload.ownership = AppPayloadInfo.AppOwnership.ENTERPRISE_AND_PERSONAL;
            }
        }
    }

    /**
     * Refreshes every catalog profile from the platform, asking for each package on the side
     * recorded in its profile, and lets the profile updater apply the change.
     */
    public synchronized void updateAllAppInfo() {
        AppPayloadInfo payloadInfo;
        List<ApplicationProfile> profileList = packageHandler.getAppCatalog();

        for (ApplicationProfile appProfile : profileList) {
            payloadInfo = platformManager.getApplicationManager().getAppInfo(appProfile.getProfileName(),
                                                                                 appProfile.isPersonalSide());
            packageHandler.onPackageChanged(appProfile, payloadInfo);
        }
    }

    /**
     * Refreshes the stored record for the client's own package, always asking for it with side
     * flag true.
     */
    public void updateBesClientInfo()
    {
        synchronized (this) {
            ApplicationManager appManager = platformManager.getApplicationManager();
            try {
                logger.log(ReportLogger.debugLevel, ApplicationStateManager.class, "Update BesClient info in DB");
                packageHandler.onAppInstalled(
                        "com.brarovia.mobilefusion.client",
                        appManager.getAppInfo("com.brarovia.mobilefusion.client", true));
            } catch (NumberFormatException e) {
                logger.log(ReportLogger.warningLevel, ApplicationStateManager.class,
                           "Cannot update BesClient in DB, incorrect version code");
            }
        }
    }

    /**
     * Marks the application as seen.
     *
     * @param appName name of the application
     * @return bundle with no data populated
     */
    public synchronized Bundle markApplicationSeen(String appName) {
        // Returned empty on every path; callers get a Bundle only to keep a common return shape.
        Bundle bundle = new Bundle();
        ApplicationProfile appProfile = (ApplicationProfile) database.getProfileByName(appName, DbEnum.APP);

        // Only profiles still flagged new are changed, so repeated calls for one app save and
        // contact the server at most once per new flag.
        if (appProfile != null && appProfile.getIsNew()) {
            appProfile.setIsNew(false);
            database.saveProfile(appProfile);

            // The local flag is saved before the server call; a network or service failure is only
            // logged, the flag stays cleared and nothing here retries the server call.
            if (!appInstaller.isGpManagedDevice()) {
                try {
                    mdmInterfaceFactory.getInterface().markAppSeen(appName);
                } catch (NetworkException | ServiceErrorException e) {
                    logger.logWithCause(ReportLogger.warningLevel, ApplicationStateManager.class,
                                        "Failed to mark application as seen " + appName, e);
                }
            }
        }

        return bundle;
    }

    /**
     * Returns application profiles.
     *
     * @return the application profile list.
     */
    public List<ApplicationProfile> getApplicationProfiles() {
        return packageHandler.getAppCatalog();
    }

    /**
     * Returns the profile names, in catalog order, of entries whose isGoodApp is true; an empty
     * catalog gives an empty list.
     */
    public synchronized List<String> getGoodAppNames() {
        List<String> goodApps = new ArrayList<>();

        for (ApplicationProfile app : packageHandler.getAppCatalog()) {
            if (app.isGoodApp()) {
                goodApps.add(app.getProfileName());
            }
        }

        return goodApps;
    }

    /**
     * Cancels any notification tagged with this app id first, even when the app has no profile.
     */
    public synchronized void onAppRemovalRequested(String appId) {
        notifier.cancelByTag(appId);

        ApplicationProfile appProfile = (ApplicationProfile) database.getProfileByName(appId, DbEnum.APP);

        if (appProfile != null) {
            // Apps that can be removed without user interaction, and interactive ones with no
            // pending delete, only get their install state refreshed; an interactive app with
            // either pending-delete action loses its hosted APK (unless its URI is a store URL)
            // and its database record.
            if (!appProfile.getUninstallRequiresUserInteraction()) {
                appInstaller.refreshAppInstall(appId);
            } else if (appProfile.getPendingAction() == ApplicationPendingAction.PENDING_DELETE ||
                       appProfile.getPendingAction() == ApplicationPendingAction.PENDING_USER_INTERACTION_DELETE) {
                if (!ApkFileUtils.isPlayStoreUrl(appProfile.getUri())) {
                    appInstaller.deleteServerHostedApk(appProfile, true);
                }

                // The application-list check runs only when the record was actually removed.
                if (packageHandler.removeFromDatabase(appProfile)) {
                    notifier.checkApplicationsChanged();
                }
            } else {
                appInstaller.refreshAppInstall(appId);
            }
        }
    }

    public void onAppsProcessPoll() {
        feedbackManager.enableFeedbackReceiverIfNeeded();
    }

    public synchronized Bundle buildAppBundle(
            String appId,
            String appName,
            String action,
            boolean requiresCheck) {
        return appBundleBuilder.getApplicationDetails(appId, appName, action, requiresCheck);
    }

    /**
     * The catalog bundle is built for the current management type, so the same catalog can look
     * different in other modes.
     */
    public synchronized Bundle buildDeviceBundle() {
        return appInstallCoordinator.buildCatalog(packageHandler.getManagementType2());
    }

    /**
     * Does nothing outside the dual-space and workspace modes as judged by ManagementModes; inside
     * them every catalog profile is handed to hideGoodApp, which makes the per-app choice.
     */
    public synchronized void hideAllGoodApps() {
        if (!ManagementModes.isKnoxDualOrWorkSpace(packageHandler.getManagementType2())) {
            return;
        }

        for (ApplicationProfile app : packageHandler.getAppCatalog()) {
            appInstaller.hideGoodApp(app);
        }
    }

    public boolean isInstallInProgress() {
        return appInstaller.isDownloadInProgress();
    }

    /**
     * Handles an installed or changed package that has a profile. Returns the profile from the
     * updater, or the given profile when the updater returns null or when the ignore flag cuts the
     * work short. Checked exceptions from the collaborators propagate to the caller.
     */
    public ApplicationProfile applyAppProfile(ApplicationProfile appProfile)
            throws PimException, PolicyException, ConfigException, ApplicationException,
                   EmaException {
        ApplicationProfile updatedProfile;

        synchronized (this) {
            // The hosted APK cleanup, VPN and email handling run before the ignore-flag check, so
            // they happen even for packages whose install event is to be ignored.
            appInstaller.deleteServerHostedApk(appProfile, true);
            appSettingsStore.applyVpnForBundle(appProfile.getProfileName());
            appRemovalTracker.onEmailPackageChanged(appProfile.getProfileName());

            // When the installer reports the ignore flag for this package, the method returns the
            // input profile at once, skipping the database refresh, seen flag, notifications,
            // restrictions and feedback.
            if (appInstaller.consumeIgnoreFlag(appProfile.getProfileName())) {
                return appProfile;
            }

            String mgmtType = packageHandler.getManagementType2();
            String appId = appProfile.getProfileName();
            boolean isMdmManaged = ManagementModes.isManagedDevice(mgmtType);
            ApplicationManager appManager = platformManager.getApplicationManager();

            if (isMdmManaged) {
                boolean isInstalledOnSide = appManager.isAppPresent(appId, appProfile.isPersonalSide());
                boolean mandatory = AppInfo.AppType.MANDATORY.isAppType(appProfile.getDisposition());
                // True when a download is running and this app comes from a store URL; while that
                // holds the policy step below is left out.
                boolean isPlayAppInstalling = isInstallInProgress() && ApkFileUtils.isPlayStoreUrl(appProfile.getUri());

                // Applies policy when the app is installed but not on the side its profile names.
                // Example: profile side flag false, package installed only on the personal side:
                // isAppPresent gives false, isAppInstalled gives true, so applyPolicy runs unless
                // a store install is in progress.
                if (!isInstalledOnSide && appManager.isAppInstalled(appId) && !isPlayAppInstalling) {
                    ApplicationEntry appEntry = new ApplicationEntry(appProfile.getName(), appId, true);
                    appManager.applyPolicy(appEntry);
                }

                if (ManagementModes.isKnoxDualOrWorkSpace(mgmtType)) {
                    appInstaller.hideGoodApp(appProfile);
                }

                // Mandatory apps have their cache cleared on each install event.
                if (mandatory) {
                    appManager.clearCache(appId);
                }

                deviceStateProvider.grantCatalogAccess(appProfile.getProfileName());
            } else if (ManagementModes.isAfwManaged(mgmtType) && appInstaller.isGoodAppHidden(appId)) {
                appManager.clearCache(appId);
            }

            if (ManagementModes.isAfwManaged(mgmtType)) {
                // Packages with no catalog record are not managed by the server: under a
                // restrictive policy they are hidden and disabled, except when already hidden or
                // the exempt package, and a change poll is scheduled for every such package.
                if (database.getProfileByName(appId, DbEnum.APP) == null) {
                    if (platformManager.getPolicyManager().isRestrictive()
                            && !appManager.isAppHidden(appId) && !isKnoxCcAgent(appId)) {
                        appManager.setAppHidden(appId, true, false);
                        appManager.disableApp(appId);
                    }

                    jobScheduler.schedulePoll(JobType.APPLICATION_CHANGE_POLL);
                }

                // Runs for every install event in the AFW modes, whether or not the package has a
                // record.
                workspaceManager.redisableIfAppsChanged();
            }

            // Reads the installed package again on the profile's side and stores it; the following
            // steps then clear the new flag, re-check the list, apply restrictions and send the
            // app name to the server.
            AppPayloadInfo appInfo = appManager.getAppInfo(appId, appProfile.isPersonalSide());
            updatedProfile = packageHandler.onAppInstalled(appId, appInfo);
            markApplicationSeen(appProfile.getProfileName());
            notifier.checkApplicationsChanged();
            settingsApplier.applyBscpRestrictions(appId);
            feedbackManager.sendAppName(appId);
        }

        return updatedProfile != null ? updatedProfile : appProfile;
    }

    /**
     * Not synchronized itself; enforceAppPolicy and the installer calls it makes do their own
     * locking.
     */
    public void handleOsUpgrade() {
        String mgmtType = packageHandler.getManagementType2();

        // The three mode names are compared ignoring case; only these modes get the VPN proxy
        // handling.
        if ("KNOX_DUAL_SPACE".equalsIgnoreCase(mgmtType) ||
                "KNOX_WORK_SPACE_ONLY".equalsIgnoreCase(mgmtType) ||
                "KNOX_USER_PRIVACY".equalsIgnoreCase(mgmtType)) {
            logger.log(ReportLogger.infoLevel, ApplicationStateManager.class,
                       "Applying required application changes for OS upgrade for android O and greater");
            whitelistKnoxVpnProxy();
            logger.log(ReportLogger.infoLevel, ApplicationStateManager.class, "Upgrade to Android O");
        }

        // The management type is read again here, and an AFW-managed device has app policy
        // re-applied; a PolicyException is logged and the upgrade handling ends normally.
        if (ManagementModes.isAfwManaged(packageHandler.getManagementType2())) {
            try {
                enforceAppPolicy();
            } catch (PolicyException policyException) {
                logger.log(ReportLogger.infoLevel, ApplicationStateManager.class,
                           "Can't get developer options");
            }
        }
    }

    /**
     * Clear application state based on its package name
     *
     * @param packageName is package name of application
     */
    public void clearAppState(String packageName) {
        // Clears the package's data through the platform application manager; the database record
        // is left as it is.
        ApplicationManager appManager = platformManager.getApplicationManager();
        appManager.clearAppData(packageName);
    }

    /**
     * Removes all assigned applications and their profiles.
     */
    public synchronized void removeAssignedApps(boolean isSamsung) {
        // The database record is removed even when the uninstall throws, because removal sits
        // outside the try; isSamsung is only passed through to the installer.
        for (ApplicationProfile appProfile : packageHandler.getAppCatalog()) {
            try {
                appInstaller.uninstallApp(appProfile, isSamsung, true);
            } catch (ApplicationException appExp) {
                logger.logWithCause(ReportLogger.warningLevel, ApplicationStateManager.class,
                                    "Couldn't remove assigned application " + appProfile.getProfileName(),
                                    appExp);
            }

            packageHandler.removeFromDatabase(appProfile);
        }
    }

    /**
     * Matches the profile name ignoring case and stops at the first match, so at most one record
     * is removed; no match does nothing.
     */
    public synchronized void removeProfile(String appId) {
        for (ApplicationProfile appProfile : packageHandler.getAppCatalog()) {
            if (appProfile.getProfileName().equalsIgnoreCase(appId)) {
                if (packageHandler.removeFromDatabase(appProfile)) {
                    notifier.checkApplicationsChanged();
                }

                break;
            }
        }
    }

    /**
     * Processes the pending application actions step by step until one of
     * the steps reports true.
     *
     * @return the result of the last step that was run.
     */
    public synchronized boolean processAppPendingAction() {
        List<ApplicationProfile> appProfiles = appInstaller.sortProfiles();
        // The steps run in a fixed order and each one runs only while the result so far is false:
        // priority install, continuing a running download, pending deletes, pending installs, then
        // user-pending installs, the last only on devices that are not GP managed.
        boolean allDone = appInstaller.installNextPriorityApp(appProfiles);

        // Example: installNextPriorityApp gives false, no download is running, handlePendingDelete
        // gives true; installPendingApp and installUserPending are not called and the method
        // returns true.
        if (!allDone) {
            if (appInstaller.isDownloadInProgress()) {
                allDone = appInstaller.continueInstallation();
            }
            if (!allDone) {
                allDone = appInstaller.handlePendingDelete(appProfiles);
            }

            if (!allDone) {
                allDone = appInstaller.installPendingApp(appProfiles);
            }

            if (!allDone && !appInstaller.isGpManagedDevice()) {
                allDone = appInstaller.installUserPending(appProfiles);
            }
        }

        logger.log(ReportLogger.debugLevel, ApplicationStateManager.class,
                   "method processAppPendingAction() completed with result=" + allDone);

        return allDone;
    }

    /**
     * Just a utility method to set the GP managed value in the app profile
     *
     * @param flag GP managed or not
     */
    public synchronized void setAppHandlerGpManaged(boolean flag) {
        // Requires the APP_HANDLER profile to exist; the flag is written straight back to the
        // database.
        ApplicationHandlerProfile appHandlerProfile =
                (ApplicationHandlerProfile) this.database.getProfileByType(
                        DbEnum.APP_HANDLER);

        appHandlerProfile.setGpManaged(flag);
        database.saveProfile(appHandlerProfile);
    }

    /**
     * Loads the permission profile stored under this id, which must exist, and reports it with the
     * platform's current default permission policy.
     */
    public void applyPermissionPolicy(String permissionId) {
        synchronized (this) {
            AppPermissionsProfile appPermProfile =
                    (AppPermissionsProfile) database.loadProfile(permissionId, DbEnum.APP_PERMISSIONS_PROFILE);
            // Used as the policy value when the policy manager throws, so the app's permissions
            // are still reported.
            int defaultPermPolicy = 0;

            try {
                defaultPermPolicy = platformManager.getPolicyManager().getPermissionPolicy();
                logger.log(ReportLogger.debugLevel, ApplicationStateManager.class,
                           "Default permission policy: " + defaultPermPolicy);
            } catch (PolicyException policyException) {
                logger.log(ReportLogger.warningLevel, ApplicationStateManager.class,
                           "Cannot get default permission policy: " + policyException.getMessage());
            }

            ApplicationManager appManager = platformManager.getApplicationManager();
            appManager.reportAppInfo(permissionId, appPermProfile.getPermissions(), defaultPermPolicy);
        }
    }

    /**
     * Same reporting as applyPermissionPolicy but for every catalog app, using the caller's policy
     * value instead of the platform's; each app needs an APP_PERMISSIONS_PROFILE record.
     */
    public synchronized void applyDefaultPermissions(int defaultPolicy) {
        for (ApplicationProfile appProfile : packageHandler.getAppCatalog()) {
            String appId = appProfile.getProfileName();
            AppPermissionsProfile appPermProfile =
                    (AppPermissionsProfile) database.loadProfile(appId, DbEnum.APP_PERMISSIONS_PROFILE);
            ApplicationManager appManager = platformManager.getApplicationManager();
            appManager.reportAppInfo(appId, appPermProfile.getPermissions(), defaultPolicy);
        }
    }

    public synchronized void installHostedApp(String appId) throws ApplicationException {
        // The checks below run in order and each stops the install with an ApplicationException:
        // missing record, marked for delete, no network (with its own error code), store URL,
        // another download running.
        ApplicationProfile appProfile = (ApplicationProfile) database.getProfileByName(appId, DbEnum.APP);

        if (appProfile == null) {
            throw new ApplicationException("Application " + appId + " profile is not found in mDb",
                                           new String[]{appId});
        }

        if (appProfile.getPendingAction() == ApplicationPendingAction.PENDING_DELETE) {
            throw new ApplicationException("Application " + appId + " is marked for deletion", new String[]{appId});
        }

        if (!platformManager.getDeviceInfo().isConnected()) {
            throw new ApplicationException(ErrorCode.ERROR_NETWORK_DISCONNECTED,
                                           "No network connectivity", new String[0]);
        }

        if (ApkFileUtils.isPlayStoreUrl(appProfile.getUri())) {
            throw new ApplicationException("Application " + appId + " is a market application", new String[]{appId});
        }

        if (appInstaller.isDownloadInProgress()) {
            throw new ApplicationException("Another hosted application installation is in progress",
                                           new String[]{appId});
        }

        // Marks the app PENDING_INSTALL unless it already is, or is already INSTALLED or
        // NOT_INSTALLABLE.
        if (appProfile.getPendingAction() != ApplicationPendingAction.PENDING_INSTALL
                && appProfile.getStatus() != ApplicationInstallStatus.INSTALLED
                && appProfile.getStatus() != ApplicationInstallStatus.NOT_INSTALLABLE) {
            appProfile.setPendingAction(ApplicationPendingAction.PENDING_INSTALL);
            database.saveProfile(appProfile);
        }

        // The download state is read straight after this call, so success is judged from the
        // installer's state when startInstallation returns.
        appInstaller.startInstallation(appProfile, true, true);

        // Accepted only when the state is COMPLETE and downloadedBytes is 0; any other combination
        // throws and the status stays unchanged.
        if (appInstaller.getDownloadState().getState() != ApplicationInstallInfo.State.COMPLETE
                || appInstaller.getDownloadState().downloadedBytes != 0) {
            throw new ApplicationException("Error encountered while installing hosted application " + appId,
                                           new String[]{appId});
        }

        // Status is saved as INSTALLED before the restrictions are applied, so a failure in
        // applyBscpRestrictions still leaves the install recorded.
        appProfile.setStatus(ApplicationInstallStatus.INSTALLED);
        database.saveProfile(appProfile);
        settingsApplier.applyBscpRestrictions(appId);
    }

    public synchronized void prepareHostedAppUpdate(final String apkFile, String appId) throws
            ApplicationException {
        // Same gate as installHostedApp except that a missing record is only logged and a running
        // download does not block; the given APK file is then passed to downloadApp.
        ApplicationProfile appProfile = (ApplicationProfile) database.getProfileByName(appId, DbEnum.APP);
        if (appProfile != null) {
            if (appProfile.getPendingAction() == ApplicationPendingAction.PENDING_DELETE) {
                throw new ApplicationException("Application " + appId + " is marked for deletion",
                                               new String[]{appId});
            }

            if (!platformManager.getDeviceInfo().isConnected()) {
                throw new ApplicationException(ErrorCode.ERROR_NETWORK_DISCONNECTED,
                                               "No network connectivity", new String[0]);
            }

            if (ApkFileUtils.isPlayStoreUrl(appProfile.getUri())) {
                throw new ApplicationException("Application " + appId + " is a market application",
                                               new String[]{appId});
            }
            appInstaller.downloadApp(appProfile, apkFile, true);
        } else {
            logger.log(ReportLogger.infoLevel, ApplicationStateManager.class, "ApplicationProfile is null");
        }
    }

    public void setAppEventsEnabled(boolean enabled) {
        feedbackManager.rescheduleFeedbackSend(enabled);
    }

    /**
     * Sets the flag which refers to the package which received the 'package
     * added'
     * notification.
     *
     * @param packageName name of the added package
     */
    public synchronized void setIgnorePackageAddedNotification(String packageName) {
        // Stores the package name in the MISC_DATA profile; when that profile is absent nothing is
        // stored and nothing is logged.
        MiscDataProfile miscDataProfile = (MiscDataProfile) database.getFirstProfile(DbEnum.MISC_DATA);

        if (miscDataProfile != null) {
            miscDataProfile.setIgnorePackageAddedNotification(packageName);
            database.saveProfile(miscDataProfile);
            logger.log(ReportLogger.infoLevel, ApplicationStateManager.class,
                       "Ignore-package-added notification flag set in the database for package " + packageName);
        }
    }

    /**
     * Whitelists the com.knox.vpn.proxyhandler app and, if it is not
     * installed, installs it, shows a notification and schedules a reboot job.
     */
    public void whitelistKnoxVpnProxy() {
        // Not synchronized. Calls removeApp for the proxy package, then checks presence with side
        // flag false; only when it is absent does it install, notify and schedule the reboot.
        ApplicationManager appManager = platformManager.getApplicationManager();
        appManager.removeApp("com.knox.vpn.proxyhandler");
        logger.log(ReportLogger.debugLevel, ApplicationStateManager.class,
                   "Successfully whitelisted com.knox.vpn.proxyhandler");

        if (!appManager.isAppPresent("com.knox.vpn.proxyhandler", false)) {
            logger.log(ReportLogger.debugLevel, ApplicationStateManager.class,
                       "VPN application is not installed. Installing");
            appInstaller.installAfterOsUpgrade("com.knox.vpn.proxyhandler", appManager);
            ResourceProvider resourceProvider = platformManager.getResourceProvider();
            String message = resourceProvider.getString(R.string.reboot_required_automatic);
            platformManager.getNotifier().showNotification(new notifications.NotificationSpec().setContent(message));
            // The reboot job carries its reason under the "reboot.reason.key" extra.
            JobRequest jobData = new JobRequest(JobType.REBOOT_JOB);
            jobData.putExtra("reboot.reason.key", "Knox VPN app installed");
            jobScheduler.scheduleJob(jobData);
        }
    }

    /**
     * Returns ApplicationProfile for package name.
     *
     * @param packageName package name of the application
     */
    public ApplicationProfile getApplicationProfile(String packageName) {
        // Uses loadProfile rather than getProfileByName, so lookup follows that database call's
        // own rules.
        return (ApplicationProfile) database.loadProfile(packageName, DbEnum.APP);
    }

    /**
     * Returns whether personal side package inventory is enabled
     *
     * @return true or false
     */
    public synchronized Boolean isPersonalInventoryReportEnabled() {
        // The three privacy modes always return FALSE; any other mode returns the MACONFIG_DATA
        // setting, which may be null, so callers must handle a null Boolean.
        if ("USER_PRIVACY".equalsIgnoreCase(database.getDeviceMode()) ||
                "KNOX_USER_PRIVACY".equalsIgnoreCase(database.getDeviceMode()) ||
                "AFW_USER_PRIVACY".equalsIgnoreCase(database.getDeviceMode())) {
            return Boolean.FALSE;
        }

        MaConfigDataProfile maConfigDataProfile = (MaConfigDataProfile) database.getProfileByType(DbEnum.MACONFIG_DATA);
        return maConfigDataProfile.getDeviceInfoAppPersonalInventoryReport();
    }

    /**
     * Enforces application policy on the installed applications that are not
     * enterprise-only.
     *
     * @throws PolicyException when the policy state cannot be read
     */
    public synchronized void enforceAppPolicy() throws PolicyException {
        // Walks every payload the installer collects and leaves ENTERPRISE-owned ones alone. Under
        // a restrictive policy each other app is disabled, except the exempt package; otherwise an
        // app on the restricted list gets setAppState(true, true) and any other app is unhidden.
        // The exempt package under a restrictive policy falls through to the list check.
        boolean isRestrictive = platformManager.getPolicyManager().isRestrictive();
        List<String> appWhitelist = appRestrictionRule.getRestrictedApps();
        for (AppPayloadInfo payload : appInstaller.collectAppPayloads()) {
            if (AppPayloadInfo.AppOwnership.ENTERPRISE.equals(payload.ownership)) {
                continue;
            }
            boolean shouldDisableMainApp = isRestrictive && !isKnoxCcAgent(payload.appName);
            if (shouldDisableMainApp) {
                try {
                    platformManager.getApplicationManager().disableApp(payload.appName);
                } catch (ApplicationException e) {
                    logger.log(ReportLogger.warningLevel, ApplicationStateManager.class,
                               "Unable to disable app in personal space");
                }
            } else if (appWhitelist.contains(payload.appName)) {
                platformManager.getApplicationManager().setAppState(payload.appName, true, true);
            } else {
                platformManager.getApplicationManager().setAppHidden(payload.appName, false, false);
            }
        }
    }

    /**
     * Attempts to install via Play Store or a URL.
     *
     * @param appId package name of the application
     */
    public synchronized void requestHostedAppInstall(String appId) throws ApplicationException {
        // Shares the record, delete and network checks with installHostedApp. Store-URL apps go
        // straight to installApp and no poll is scheduled; other apps end with an
        // APPS_PROCESS_POLL.
        ApplicationProfile appProfile = (ApplicationProfile) database.getProfileByName(appId, DbEnum.APP);

        if (appProfile == null) {
            throw new ApplicationException("Application " + appId + " profile is not found in mDb",
                                           new String[]{appId});
        }

        if (appProfile.getPendingAction() == ApplicationPendingAction.PENDING_DELETE) {
            throw new ApplicationException("Application " + appId + " is marked for deletion", new String[]{appId});
        }

        if (!platformManager.getDeviceInfo().isConnected()) {
            throw new ApplicationException(ErrorCode.ERROR_NETWORK_DISCONNECTED,
                                           "No network connectivity", new String[0]);
        }

        if (ApkFileUtils.isPlayStoreUrl(appProfile.getUri())) {
            appInstaller.installApp(appProfile, false);
        } else {

            final String apkFile = appProfile.getServerHostedApkFilePath();
            // An app that needs user interaction and already has a hosted APK path is handed to
            // requireApkFile and a change poll is scheduled, instead of being queued.
            if (appProfile.getInstallRequiresUserInteraction() && !TextUtils.isEmpty(apkFile))	{

                appInstaller.requireApkFile(appProfile, apkFile);
                jobScheduler.schedulePoll(JobType.APPLICATION_CHANGE_POLL);

            } else {
                // Otherwise the app is raised to PENDING_INSTALL_PRIORITY, so
                // installNextPriorityApp picks it first on the next pending-action pass; an app
                // already at that action is not saved again.
                if (appProfile.getPendingAction() != ApplicationPendingAction.PENDING_INSTALL_PRIORITY) {
                    ApplicationPendingAction action = appProfile.getPendingAction();
                    appProfile.setPendingAction(ApplicationPendingAction.PENDING_INSTALL_PRIORITY);
                    database.saveProfile(appProfile);
                    logger.log(ReportLogger.debugLevel, ApplicationStateManager.class,
                               "Pending action for " + appProfile.getName() + " app changed to "
                                       + ApplicationPendingAction.PENDING_INSTALL_PRIORITY
                                       + " form " + action.toString());
                    notifier.checkApplicationsChanged();
                }
            }

            jobScheduler.schedulePoll(JobType.APPS_PROCESS_POLL);
        }
    }

    public void sendFeedbackBundles(ArrayList<Bundle> bundles, boolean isPending) {
        feedbackManager.handleFeedbackBundles(bundles, isPending);
    }

    /**
     * Publishes a bundle whose device_owner_event key holds the
     * DEVICE_OWNER_APPLICATIONS_CHANGED_JOB name; a RemoteException is only logged.
     */
    public void notifyProfileOwnerAppsChanged() {
        try {
            Bundle workBundle = new Bundle();
            workBundle.putString("com.brarovia.mobilefusion.client.actions.device_owner_event",
                                 JobType.DEVICE_OWNER_APPLICATIONS_CHANGED_JOB.toString());
            serviceBinder.getService().publishState(workBundle);
        } catch (RemoteException exception) {
            logger.log(ReportLogger.debugLevel, ApplicationStateManager.class,
                       "Failed to notify profile owner about personal side's applications changes");
        }
    }

    public boolean onAppCatalogReceived(Applications appsCatalog) {
        synchronized (this) {
            logger.log(ReportLogger.debugLevel, ApplicationStateManager.class,
                       "new app catalog received form BES");
            // Both flags are cleared first so that after processing they reflect only this
            // catalog; deleted apps are synced before the catalog is processed and settings
            // applied.
            appInstaller.setCatalogChanged(false);
            appInstaller.setActionPending(false);
            appInstaller.syncDeletedApps(appsCatalog);
            appInstaller.processCatalog(appsCatalog);
            settingsApplier.applySettings(appsCatalog);

            if (appInstaller.isActionPending()) {
                logger.log(ReportLogger.debugLevel, ApplicationStateManager.class,
                           "changes in device catalog require scheduling app-process-poll job");
                // Cancelling first replaces any already scheduled APPS_PROCESS_POLL with one
                // scheduled after the 500L delay.
                jobScheduler.cancelPoll(JobType.APPS_PROCESS_POLL);
                jobScheduler.schedulePollIn(JobType.APPS_PROCESS_POLL, 500L);
            }

            appInstaller.logAppCatalog();
            // True when processing this catalog set the installer's catalog-changed flag.
            return appInstaller.isCatalogChanged();
        }
    }

    /**
     * Returns the current application installation state.
     *
     * @return the installation state
     */
    public ApplicationInstallInfo getInstallStatus() {
        return this.appInstaller.getDownloadState();
    }

    /**
     * Handles the case when PersonalDPC is upgraded
     */
    public void handlePersonalDpcUpgrade() {
        // Clears sync profiles, records the personal-DPC flag in the ENROL_DATA profile, which
        // must exist, and then turns the client package off on the personal side.
        logger.log(ReportLogger.infoLevel, ApplicationStateManager.class, "PersonalDPC upgraded - disabling client");
        database.clearSyncProfiles();
        EnrolProfile enrolProfile = (EnrolProfile) database.getProfileByType(DbEnum.ENROL_DATA);
        enrolProfile.setIsPersonalDpc(true);
        database.saveProfile(enrolProfile);
        platformManager.getApplicationManager().setAppPersonalEnabled("com.brarovia.mobilefusion.client", false);
    }

    /**
     * Returns list of names of installed mandatory apps
     *
     * @return the profile names of the installed mandatory apps
     */
    public synchronized List<String> getMandatoryInstalledAppNames() {
        List<String> mandatoryInstalledApps = new ArrayList<>();

        for (ApplicationProfile app : packageHandler.getAppCatalog()) {
            String appType = app.getDisposition();
            ApplicationInstallStatus installStatus = app.getStatus();

            // Counts an app only when its disposition is MANDATORY and its status is INSTALLED or
            // INSTALLED_UPGRADE_AVAILABLE.
            if (AppInfo.AppType.MANDATORY.isAppType(appType) && (installStatus ==
                                                                  ApplicationInstallStatus.INSTALLED || installStatus ==
                                                                  ApplicationInstallStatus.INSTALLED_UPGRADE_AVAILABLE)) {
                mandatoryInstalledApps.add(app.getProfileName());
            }
        }

        return mandatoryInstalledApps;
    }

    /**
     * Collects payloads for the packages that have records, in COLLECT_MANAGED_ONLY mode, passing
     * the personal-inventory setting, which may be null.
     */
    public List<AppPayloadInfo> collectManagedPayloads() {
        String mgmtType = database.getDeviceMode();
        Boolean isPersonalSideReportingEnabled = isPersonalInventoryReportEnabled();
        ApplicationManager appManager = platformManager.getApplicationManager();
        List<String> dbApps = new ArrayList<>();
        for (ApplicationProfile app : getApplicationProfiles()) {
            dbApps.add(app.getProfileName());
        }
        List<AppPayloadInfo> sidesInventory = appManager.collectPayloads(
                ApplicationManager.CollectMode.COLLECT_MANAGED_ONLY, isPersonalSideReportingEnabled, dbApps);

        // Personal apps are merged only when the setting is TRUE, the mode is exactly
        // "AFW_FULL_CONTROL" (case-sensitive here, unlike the other mode checks), this is the
        // profile owner and the release is Q or older.
        if (isPersonalSideReportingEnabled != null && isPersonalSideReportingEnabled &&
                "AFW_FULL_CONTROL".equals(mgmtType) && platformManager.isProfileOwner()
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            mergePersonalApplications(sidesInventory);
        }

        return sidesInventory;
    }

    /**
     * Used for a package event when no profile is passed in: a missing record means side flag
     * false. Unlike applyAppProfile it skips the ignore flag and restrictions, but adds the
     * BelviVex reboot check and VPN handling.
     */
    public synchronized void refreshAppProfile(String appId) throws ConfigException {
        ApplicationProfile appProfile = (ApplicationProfile) database.getProfileByName(appId, DbEnum.APP);
        boolean isPersonalSide = appProfile != null && appProfile.isPersonalSide();
        ApplicationManager appManager = platformManager.getApplicationManager();
        AppPayloadInfo info = appManager.getAppInfo(appId, isPersonalSide);
        packageHandler.onAppInstalled(appId, info);
        markApplicationSeen(appId);
        scheduleRebootForBelviVex(appId);
        notifier.checkApplicationsChanged();
        feedbackManager.sendAppName(appId);
        appSettingsStore.applyVpnForBundle(appId);
    }

    public synchronized void markPersonalSide(String appId) {
        ApplicationProfile profile = (ApplicationProfile) database.getProfileByName(appId, DbEnum.APP);
        if (profile != null) {
            profile.setIsPersonalSide(true);
            database.saveProfile(profile);
        }
    }

    /**
     * Handles the notification for pending install actions. Either a
     * consolidated notification or individual
     * notifications.
     * If notifications are suppressed then sends out consolidated notification.
     *
     * @return true if pending install actions are in progress else false.
     */
    public synchronized boolean handlePendingInstallActions() {
        String mdmType = database.getDeviceMode();

        // Returns false at once while an install is running, so no notification is built
        // mid-download.
        if (isInstallInProgress()) {
            return false;
        }

        List<ApplicationProfile> pendingInstalls = packageHandler.getAppCatalog();
        boolean actionPending = false;

        // GP-managed devices get one combined notification built from the full catalog; other
        // devices get at most one attention request per call.
        if (appInstaller.isGpManagedDevice()) {
            List<ApplicationEntry> appEntries = new ArrayList<>();
            ApplicationManager appManager = platformManager.getApplicationManager();

            for (ApplicationProfile app : pendingInstalls) {
                String name = app.getName();
                String packageName = app.getProfileName();
                String apkFilePath = app.getServerHostedApkFilePath();
                ApplicationEntry entry = new ApplicationEntry(name, packageName,
                                                              ApkFileUtils.isPlayStoreUrl(app.getUri()));
                entry.setFilePath(apkFilePath);
                // Marked interactive only for mandatory apps whose install the platform does not
                // block.
                entry.setInteractiveStatus(AppInfo.AppType.MANDATORY.isAppType(app.getDisposition())
                                   && !appManager.isInstallBlocked(entry));

                // Only profiles waiting for user-interaction installs are considered in this
                // branch.
                if (app.getPendingAction() == ApplicationPendingAction.PENDING_USER_INTERACTION_INSTALL) {

                    // Present on side false and not waiting for an upgrade means the install
                    // already happened, so only the pending action is cleared.
                    if (appManager.isAppPresent(packageName, false)
                            && app.getStatus() != ApplicationInstallStatus.INSTALLED_UPGRADE_AVAILABLE) {
                        // already installed: only the pending action is left to clear
                        app.removePendingAction();
                        database.saveProfile(app);
                    } else {
                        appEntries.add(entry);

                        // Optional apps are listed once and their pending action cleared right
                        // away; mandatory ones stay pending and keep actionPending true, so they
                        // are listed again on later calls.
                        if (AppInfo.AppType.OPTIONAL.isAppType(app.getDisposition())) {
                            app.removePendingAction();
                            database.saveProfile(app);
                        } else {
                            actionPending = true;
                        }
                    }
                }
            }

            List<ApplicationEntry> unlistedApps = new ArrayList<>();

            // In the AFW modes installable packages without a listed entry are added too, and any
            // of them counts as pending work.
            if (ManagementModes.isAfwManaged(mdmType)) {
                unlistedApps = collectUnlistedApps(pendingInstalls, appManager);
                actionPending |= unlistedApps.size() > 0;
            }

            // Called even when both lists are empty.
            notifier.showAppInstallNotifications(appEntries, unlistedApps);
        } else {
            // Unseen apps take precedence: the NEW tab is requested and the per-app checks below
            // are not run.
            if (appInstaller.hasUnseenApps()) {
                Bundle bundle = new Bundle();
                bundle.putString("TAB_TO_SHOW", "NEW");

                if (!appInstaller.isGpManagedDevice()) {
                    notifier.onAppsRequireAttention(bundle);
                }

                actionPending = true;
            } else {
                // The first profile matching any of the three rules raises its attention request
                // and ends the loop, so one call notifies for one app at most.
                for (ApplicationProfile app : pendingInstalls) {
                    // Rule one: a hosted APK that needs user install, is not being deleted, and is
                    // either missing from the device or waiting for an upgrade.
                    if ((app.getPendingAction() != ApplicationPendingAction.PENDING_DELETE)
                            && !ApkFileUtils.isPlayStoreUrl(app.getUri())
                            && app.getInstallRequiresUserInteraction()
                            && !TextUtils.isEmpty(app.getServerHostedApkFilePath())
                            && (!appInstaller.isInstalledOnDevice(app)
                            || app.getStatus() == ApplicationInstallStatus.INSTALLED_UPGRADE_AVAILABLE)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("extra.app.id", app.getProfileName());
                        bundle.putString("extra.apk.path", app.getServerHostedApkFilePath());
                        bundle.putBoolean("extra.auto.download",
                                          AppInfo.AppType.MANDATORY.isAppType(app.getDisposition()));

                        if (!appInstaller.isGpManagedDevice()) {
                            notifier.onAppsRequireAttentionBundle(bundle);
                        }

                        actionPending = true;
                        break;
                    }

                    // Rule two: a mandatory store app that needs user interaction and is not
                    // installed, outside the "KNOX_WORK_SPACE_ONLY" mode.
                    if (app.getPendingAction() != ApplicationPendingAction.PENDING_DELETE &&
                            AppInfo.AppType.MANDATORY.isAppType(app.getDisposition()) &&
                            ApkFileUtils.isPlayStoreUrl(app.getUri()) && app.getInstallRequiresUserInteraction() &&
                            !"KNOX_WORK_SPACE_ONLY".equalsIgnoreCase(mdmType) &&
                            !appInstaller.isInstalledOnDevice(app)) {

                        notifier.onAppsRequireAttentionNow();
                        actionPending = true;
                        break;
                    }

                    // Rule three: an app pending delete that needs the user to uninstall it and is
                    // still on the device.
                    if (app.getPendingAction() == ApplicationPendingAction.PENDING_DELETE
                            && app.getUninstallRequiresUserInteraction()
                            && appInstaller.isInstalledOnDevice(app)
                            && !appInstaller.isGpManagedDevice()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("APPLICATION_ID", app.getProfileName());
                        notifier.onAppsRequireAttention(bundle);

                        actionPending = true;
                        break;
                    }
                }
            }
        }

        return actionPending;
    }

    public Bundle getPolicyBundle() {
        return appStatusTracker.fetchReviewBundle();
    }

    public boolean isNotificationSuppressed() {
        return appInstaller.isGpManagedDevice();
    }

    public boolean isSsamAvailable() {
        return appInstaller.isSsamConfigured();
    }

    /**
     * Checks only for a database record, not whether the package is on the device.
     */
    public boolean isAppPresent(String appId) {
        return database.findProfile(appId, DbEnum.APP) != null;
    }

    public void sendAppConfigStatus(String profileName) {
        feedbackManager.sendAppConfigStatus(profileName);
    }

    public boolean sendAllAppNames() {
        return feedbackManager.sendAllAppNames();
    }

    public void sendPendingFeedbacks() {
        feedbackManager.sendPendingFeedbacks();
    }

    /**
     * Switches applications whose pending action is a reinstall back to the
     * matching install action so that their download can be resumed.
     */
    public void resumeInterruptedDownloads() {
        synchronized (this) {
            // With no network the method returns without changing any profile.
            if (!platformManager.getDeviceInfo().isConnected()) {
                logger.log(ReportLogger.infoLevel, ApplicationStateManager.class,
                        "No data connection available when checking for application download " +
                                "resume actions");
                return;
            }

            logger.log(ReportLogger.infoLevel, ApplicationStateManager.class,
                    "Checking if application(s) download needs to be resumed");
            boolean resumeApps = false;
            List<ApplicationProfile> appProfilesList = packageHandler.getAppCatalog();

            for (ApplicationProfile profile : appProfilesList) {
                boolean addToPendingInstall = false;
                ApplicationPendingAction appPendingAction = profile.getPendingAction();

                // Only the two reinstall actions change: PENDING_REINSTALL becomes PENDING_INSTALL
                // and PENDING_REINSTALL_PRIORITY becomes PENDING_INSTALL_PRIORITY, so priority is
                // kept; other actions are left alone.
                if ((appPendingAction == ApplicationPendingAction.PENDING_REINSTALL) ||
                        (appPendingAction == ApplicationPendingAction.PENDING_REINSTALL_PRIORITY)) {
                    addToPendingInstall = true;
                    appPendingAction = appPendingAction == ApplicationPendingAction.PENDING_REINSTALL ?
                            ApplicationPendingAction.PENDING_INSTALL :
                            ApplicationPendingAction.PENDING_INSTALL_PRIORITY;
                }

                if (addToPendingInstall) {
                    resumeApps = true;
                    profile.setPendingAction(appPendingAction);
                    database.saveProfile(profile);
                    logger.log(ReportLogger.infoLevel, ApplicationStateManager.class,
                            "Application download will be resumed for " + profile.getProfileName()
                                    + "; pending action set to " + profile.getPendingAction().toString());
                }
            }

            // One APPS_PROCESS_POLL is scheduled however many apps were switched, and none when
            // nothing changed.
            if (resumeApps) {
                jobScheduler.schedulePoll(JobType.APPS_PROCESS_POLL);
            }
        }
    }
}
