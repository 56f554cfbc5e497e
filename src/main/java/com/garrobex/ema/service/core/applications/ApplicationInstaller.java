/*
 * Manages the device-side life of catalog apps: processCatalog merges the server catalog into
 * stored profiles and sets pending actions, and syncDeletedApps marks entries dropped by the
 * server as PENDING_DELETE. handlePendingDelete, installNextPriorityApp, installPendingApp and
 * installUserPending each act on the first profile with one pending action and report whether they
 * found one. Non-Play-Store apps are fetched through one shared downloadState that
 * startInstallation, downloadApp, startDownload and finishDownload update in turn, and each update
 * is broadcast to observers. The catalogChanged and actionPending flags and scheduled polls record
 * follow-up work for callers.
 */
package com.garrobex.ema.service.core.applications;

import com.garrobex.emalib.util.EmaUtilException;
import app.device2.NetworkException;
import app.jobs.JobScheduler;
import app.jobs.JobType;
import state.ActivationState;

import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.ema.service.EMAServiceEventObserverReceiver;
import com.garrobex.ema.service.ObserverRegistry;
import com.garrobex.ema.service.core.bdmicommand.config.AppInfo;
import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.AppPermissionsProfile;
import com.garrobex.ema.service.persistence.ApplicationHandlerProfile;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.persistence.MaConfigDataProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.emalib.util.ApplicationInstallStatus;
import com.garrobex.emalib.util.ApplicationPendingAction;
import com.garrobex.emalib.util.CryptoHelper;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.garrobex.emalib.util.ManagementModes;
import com.garrobex.emalib.util.ServerException;
import com.brarovia.mdm.v1.dto.Applications;
import com.brarovia.mdm.v1.dto.CatalogInfo;

import policy.PolicyException;
import scep.ScepManager;
import install.AppInstallRequest;
import appmanager.ApplicationException;
import notifications.NotificationHelper;
import logging.AuditLogger;
import logging.ReportLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Processes application catalog and uninstall applications when required.
 */

public class ApplicationInstaller {

    /**
     * Sentinel returned by parseVersionCode when a version is missing or not numeric; it is a
     * boxed Integer, so comparisons against it use equals rather than ==.
     */
    private static final Integer INVALID_VERSION_CODE = -1;

    /**
     * Source of the stored catalog list and of the management type string that most mode checks
     * here read through getManagementType2.
     */
    private final ApplicationProfileUpdater appCatalog;
    private final PlatformManager platformManager;
    private final ScepManager deviceController;
    private final Db database;
    private final JobScheduler pollTrigger;
    private final MDMInterfaceFactory interfaceFactory;
    private final ObserverRegistry observers;
    private final NotificationHelper notifier;
    private final WorkspaceManager workspaceManager;
    /**
     * Progress of the one non-Play-Store download tracked at a time; null until the first download
     * starts, replaced for each new one, and left in COMPLETE state by finishDownload rather than
     * cleared.
     */
    private ApplicationInstallInfo downloadState;
    /**
     * Raised whenever a catalog entry is processed or marked for deletion; lowered only through
     * setCatalogChanged.
     */
    private boolean catalogChanged;
    /**
     * Raised when processing queues a pending action; lowered only through setActionPending.
     */
    private boolean actionPending;
    private final ReportLogger reportLogger = ReportLogger.getInstance();

    /**
     * Both flags start false and downloadState stays null until a download begins, so
     * isDownloadInProgress reports false at first.
     */
    ApplicationInstaller(ObserverRegistry observers, ApplicationProfileUpdater catalog, PlatformManager platformManager,
                         ScepManager deviceController, Db db, JobScheduler pollTrigger,
                         MDMInterfaceFactory interfaceFactory, NotificationHelper notifier, WorkspaceManager workspaceManager) {
        this.observers = observers;
        this.appCatalog = catalog;
        this.platformManager = platformManager;
        this.deviceController = deviceController;
        this.database = db;
        this.pollTrigger = pollTrigger;
        this.interfaceFactory = interfaceFactory;
        this.notifier = notifier;
        this.catalogChanged = false;
        this.actionPending = false;
        this.workspaceManager = workspaceManager;
    }

    /**
     * Walks the stored catalog and handles every entry whose package is missing from the server
     * list, skipping the BelviVex application id stored in the enrolment profile. Each such entry
     * is marked PENDING_DELETE and saved, and both flags are raised; the uninstall itself happens
     * later in handlePendingDelete. One APPLICATION_CHANGE_POLL is scheduled at the end if any
     * deleted app is still present on its side and needs user interaction to uninstall.
     */
    void syncDeletedApps(Applications applications) {
        boolean atLeastOneUninstallMayRequireUserInteraction = false;
        String firstUninstallRequiresUserInteractionApp = null;
        ApplicationManager appManager = platformManager.getApplicationManager();
        for (ApplicationProfile appProfile : appCatalog.getAppCatalog()) {
            String packageName = appProfile.getProfileName();
            if (!ApplicationCatalogEntry.containsAppVersion(applications, packageName) && !isBelviVexApplication
                    (packageName)) {
                // Drops any notification posted under the package name as tag.
                notifier.cancelByTag(packageName);
                // Only entries without a Play Store URI can have a download running or a priority
                // install queued through this class.
                if (!ApkFileUtils.isPlayStoreUrl(appProfile.getUri())) {
                    // If this package is the download in progress, it is ended as failed and not
                    // retryable: its pending install is removed and the state becomes COMPLETE
                    // with UNKNOWN_ERROR.
                    if (isCurrentHostedApp(appProfile.getProfileName())) {
                        reportLogger.log(ReportLogger.infoLevel, ApplicationInstaller.class,
                                "Notify stop application installation due to deletion from server " +
                                        "for " + packageName + "; " + appProfile.getName());
                        finishDownload(appProfile, false, false);
                    } else {
                        // A priority install that has not started is broadcast as a
                        // HOSTED_APP_INSTALL event for the package; the pending action is then
                        // overwritten with PENDING_DELETE below.
                        if (appProfile.getPendingAction() ==
                                ApplicationPendingAction.PENDING_INSTALL_PRIORITY) {
                            reportLogger.log(ReportLogger.infoLevel, ApplicationInstaller.class,
                                    "Notify prevent future application installation due to " +
                                            "deletion from server for " + packageName);
                            broadcastHostedAppInstall(packageName);
                        }
                    }
                }

                // In AFW modes the app is first unhidden and disabled, and only in
                // AFW_WORK_SPACE_ONLY mode is it uninstalled right away. A failure of either step
                // is logged and processing of this entry goes on.
                if (ManagementModes.isAfwManaged(appCatalog.getManagementType2())) {
                    appManager.setAppHidden(packageName, false, false);
                    try {
                        appManager.disableApp(packageName);
                        if ("AFW_WORK_SPACE_ONLY".equalsIgnoreCase(appCatalog
                                .getManagementType2())) {
                            // Work space only mode: the app deleted from the server is uninstalled
                            appManager.uninstallApp(new AppInstallRequest(
                                            appProfile.getName(), appProfile.getProfileName(),
                                            ApkFileUtils.isPlayStoreUrl(appProfile.getUri())),
                                    false);
                        }
                    } catch (ApplicationException e) {
                        reportLogger.log(ReportLogger.errorLevel, ApplicationInstaller.class,
                                "Unable to disable/uninstall the application " + packageName);
                    }
                }

                // Access is revoked and the entry is saved as PENDING_DELETE even when the AFW
                // steps above failed.
                deviceController.revokeAppAccess(appProfile.getProfileName());
                appProfile.setPendingAction(ApplicationPendingAction.PENDING_DELETE);
                database.saveProfile(appProfile);

                // For good apps in Knox dual or workspace modes, the application manager's
                // installApp is called with the package name.
                if (ManagementModes.isKnoxDualOrWorkSpace(appCatalog.getManagementType2())) {
                    unlistGoodApp(appProfile);
                }

                this.catalogChanged = true;
                this.actionPending = true;

                // Only apps still present on their recorded side count toward the final poll.
                if (appProfile.getUninstallRequiresUserInteraction()) {
                    if (isInstalledOnDevice(appProfile)) {
                        atLeastOneUninstallMayRequireUserInteraction = true;
                        if (firstUninstallRequiresUserInteractionApp == null) {
                            firstUninstallRequiresUserInteractionApp = appProfile.getProfileName();
                        }
                    }
                }
            }
        }

        if (atLeastOneUninstallMayRequireUserInteraction) {
            pollTrigger.schedulePoll(JobType.APPLICATION_CHANGE_POLL);
        }
    }

    /**
     * Recomputes the two interaction flags in memory only; callers save the profile. Installs need
     * user interaction exactly when the platform does not block installs for this request, and
     * uninstalls need it whenever blocking is disabled.
     */
    void updateInstallFlags(ApplicationProfile appProfile) {
        AppInstallRequest request = new AppInstallRequest(appProfile
                .getName(), appProfile.getProfileName(), ApkFileUtils.isPlayStoreUrl
                (appProfile.getUri()));
        ApplicationManager appManager = platformManager.getApplicationManager();
        appProfile.setInstallRequiresUserInteraction(!appManager.isInstallBlocked(request));
        appProfile.setUninstallRequiresUserInteraction(!appManager.isBlockingEnabled());
    }

    void setCatalogChanged(boolean catalogChanged) {
        this.catalogChanged = catalogChanged;
    }

    /**
     * Handles only the first PENDING_DELETE profile in the list and returns true for it even if
     * the uninstall failed; false means none was found, so a caller can repeat the call until it
     * returns false.
     */
    boolean handlePendingDelete(List<ApplicationProfile> appProfiles) {
        for (ApplicationProfile appProfile : appProfiles) {
            if (appProfile.getPendingAction() == ApplicationPendingAction.PENDING_DELETE) {
                // The pending action is cleared and saved before uninstalling so that
                // uninstallApp, through markForUninstall, can put PENDING_USER_INTERACTION_DELETE
                // in its place.
                appProfile.removePendingAction();
                database.saveProfile(appProfile);
                reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class,
                        "Pending action for " + appProfile.getName() + " is removed because it " +
                                "is about to be automatically uninstalled");
                // Uninstall blocking is lifted for this package before the removal attempt.
                platformManager.getApplicationManager().unblockUninstall(appProfile.getProfileName());
                try {
                    uninstallApp(appProfile, false, false);

                    // Entries left waiting for a user-driven uninstall stay in the database; all
                    // others are removed, and listeners are told only when that removal succeeded.
                    if ((appProfile.getPendingAction() !=
                            ApplicationPendingAction.PENDING_USER_INTERACTION_DELETE) &&
                            this.appCatalog.removeFromDatabase(appProfile)) {
                        notifier.checkApplicationsChanged();
                    }
                } catch (ApplicationException e) {
                    // After an uninstall failure the profile stays in the database with its
                    // pending action already cleared.
                    reportLogger.logException(e);
                    reportLogger.log(ReportLogger.warningLevel, ApplicationInstaller.class,
                            "Cannot delete application: " +
                            appProfile.getProfileName());
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the shared state object itself, or null before any download, so the caller sees
     * later updates made to it.
     */
    ApplicationInstallInfo getDownloadState() {
        return downloadState;
    }

    /**
     * Stops at the first stored app profile flagged new; a null or empty list gives false.
     */
    boolean hasUnseenApps() {
        boolean unseen = false;
        List<ApplicationProfile> appProfiles = database.getProfilesOfType(DbEnum.APP);

        if ((appProfiles != null) && (appProfiles.size() != 0)) {
            for (ApplicationProfile app : appProfiles) {
                if (app.getIsNew()) {
                    unseen = true;
                    reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, app
                            .getName() + " app has not been seen.");
                    break;
                }
            }
        }
        return unseen;
    }

    /**
     * Starts only the first PENDING_INSTALL_PRIORITY profile, with false as the reinstall flag,
     * and returns true once one is found whatever the start leads to.
     */
    boolean installNextPriorityApp(List<ApplicationProfile> appProfiles) {
        for (ApplicationProfile appProfile : appProfiles) {
            if (appProfile.getPendingAction() ==
                    ApplicationPendingAction.PENDING_INSTALL_PRIORITY) {
                reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "installing " +
                        "" + "Pending Priority app named " + appProfile.getName());
                startInstallation(appProfile, false, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the downloaded APK of a non-Play-Store app and saves that change first, so the file
     * is gone even when the method returns early. The enabled flag is passed straight to the
     * application manager's uninstall, and lockAppForInstallation forces the direct uninstall path
     * even when blocking is disabled.
     */
    void uninstallApp(ApplicationProfile appProfile, boolean enabled,
                      boolean lockAppForInstallation) throws ApplicationException {
        if (!ApkFileUtils.isPlayStoreUrl(appProfile.getUri())) {
            deleteServerHostedApk(appProfile, true);
        }

        String managementType = database.getManagementType();
        // When the device is Knox managed and container access reports connected, no removal is
        // attempted.
        if (ManagementModes.isKnoxManaged(managementType) && platformManager.getContainerAccess().isConnected()) {
            reportLogger.log(ReportLogger.infoLevel, ApplicationInstaller.class, "Application " +
                    appProfile.getProfileName() + " won't be removed because container has been " +
                    "already removed");
            return;
        }

        ApplicationManager appManager = platformManager.getApplicationManager();
        // The app is unhidden before the presence check.
        appManager.setAppHidden(appProfile.getProfileName(), false, false);
        // Nothing more happens when isAppPresent with false reports the app missing, or for the
        // client's own package.
        if (appManager.isAppPresent(appProfile.getProfileName(), false) &&
                // Never uninstall EMA-C
                (!"com.brarovia.mobilefusion.client".equalsIgnoreCase(appProfile.getProfileName()))) {
            boolean playAppRules = ApkFileUtils.isPlayStoreUrl(appProfile.getUri());
            AppInstallRequest request = new AppInstallRequest(appProfile.getName(),
                    appProfile.getProfileName(), playAppRules);
            // Mandatory apps are flagged as running and personal-side apps as locked; the request
            // never asks for an update.
            request.setRunning(AppInfo.AppType.MANDATORY.isAppType(appProfile.getDisposition()));
            request.setLocked(appProfile.isPersonalSide());
            request.setUpdateRequired(false);

            // With blocking enabled, or when the caller forces it, the uninstall runs directly; an
            // exception is logged at debug level and, in AFW modes only, turns into a
            // user-interaction delete. Otherwise non-AFW devices show an uninstall notification
            // while AFW devices mark the app for a user-interaction delete.
            if (appManager.isBlockingEnabled() || lockAppForInstallation) {
                try {
                    appManager.uninstallApp(request, enabled);
                } catch (Exception ex) {
                    reportLogger.logWithException(ReportLogger.debugLevel, ApplicationInstaller.class,
                            "Exception during uninstall application", ex);
                    if(ManagementModes.isAfwManaged(managementType)) {
                        markForUninstall(appProfile);
                    }
                }
            } else {
                if (!ManagementModes.isAfwManaged(managementType)) {
                    notifier.showUninstallNotification(request, ManagementModes.isKnoxSpace(managementType));
                } else {
                    markForUninstall(appProfile);
                }
            }
            // The audit entry is written whenever the app was present, whichever path ran and even
            // when the direct uninstall threw.
            String message = "Application " + appProfile.getProfileName() + " is uninstalled";
            AuditLogger.getInstance().onFlagCleared(5, true, message);
        }
    }

    /**
     * Reads the size string from the profile: null gives 0, a non-numeric value such as "12MB" is
     * logged and gives 0, and "2048" gives 2048.
     */
    long parseApplicationSize(ApplicationProfile appProfile) {
        String sizeStr = appProfile.getSize();
        long size = 0;

        if (sizeStr != null) {
            try {
                size = Long.parseLong(sizeStr);
            } catch (NumberFormatException e) {
                reportLogger.log(ReportLogger.warningLevel, ApplicationInstaller.class,
                        "Invalid application size: " +
                        sizeStr);
            }
        }
        return size;
    }

    /**
     * Acts on the first PENDING_INSTALL profile only and returns true for it even when the install
     * is skipped; false means none was pending.
     */
    boolean installPendingApp(List<ApplicationProfile> appProfiles) {
        ApplicationManager appManager = platformManager.getApplicationManager();

        for (ApplicationProfile appProfile : appProfiles) {
            if (appProfile.getPendingAction() == ApplicationPendingAction.PENDING_INSTALL) {
                boolean install = true;
                // For the client's own package already present, the installed checksum and the
                // profile version are both parsed as integers and compared; equal values, such as
                // "42" and "42", skip the install. A non-numeric value throws
                // NumberFormatException out of this method.
                if (("com.brarovia.mobilefusion.client".equalsIgnoreCase(appProfile.getProfileName()))
                        && (appManager.isAppPresent(appProfile.getProfileName(),
                        appProfile.isPersonalSide()))) {
                    ApplicationManager.AppPayloadInfo payloadInfo = appManager.getAppInfo(appProfile
                            .getProfileName(), appProfile.isPersonalSide());
                    if (Integer.parseInt(payloadInfo.checksum) ==
                            Integer.parseInt(appProfile.getVersion())) {
                        install = false;
                        reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, appProfile
                                .getProfileName() + " with version " + appProfile.getVersion() + " " +
                                "has already been installed.");
                    }
                }

                if (install) {
                    reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "installing " +
                            "" +
                            "Pending app named " + appProfile.getName());
                    // Passes true as the reinstall flag.
                    startInstallation(appProfile, true, false);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Merges each server catalog entry into its stored profile and decides its pending action. Per
     * entry it reads the old profile, builds or updates the new one through the profile updater,
     * settles any running download, queues mandatory auto-installs and user priority installs,
     * refreshes permissions when their hash changed, saves the profile and raises catalogChanged.
     * A failure in one entry is logged and audited and the loop goes on. Afterward AFW workspaces
     * are re-disabled if needed, and one APPLICATION_CHANGE_POLL is scheduled when a new profile
     * appeared or a Play Store mandatory app needs attention.
     */
    void processCatalog(Applications apps) {
        boolean pollAppList = false;
        String managementType = database.getManagementType();

        // Both profiles are dereferenced without null checks, so they must exist before a catalog
        // is processed.
        EnrolProfile enrolProfile = (EnrolProfile) database.loadProfile(DbEnum.ENROL_DATA);
        DirectBootProfile directBootProfile = (DirectBootProfile) database.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        String userId = enrolProfile.getUserGoogleId();
        String afwDomainType = directBootProfile.getAfwDomainType();

        // AFW managed with neither a Google user id nor an AFW domain type recorded.
        boolean gpManagedDevice = ManagementModes.isAfwManaged(managementType) && TextUtils.isEmpty(userId) && TextUtils
                .isEmpty(afwDomainType);
        // True only when neither the stored GP-managed flag nor the check above holds; it only
        // decides whether parseVersionCode logs empty version codes.
        boolean isFirstTimeSync = !isGpManagedDevice() && !gpManagedDevice;

        boolean catalogUpdated = false;
        ApplicationManager appManager = platformManager.getApplicationManager();

        for (CatalogInfo catalog : apps.getCatalog().getCatalogEntry()) {
            String applicationId = null;

            try {
                ApplicationCatalogEntry app = new ApplicationCatalogEntry(apps, catalog, interfaceFactory);

                applicationId = app.getApplicationVersionId();

                // In AFW modes each catalog app is passed to installExistingApp before its profile
                // is processed.
                if (ManagementModes.isAfwManaged(appCatalog.getManagementType2())) {
                    appManager.installExistingApp(applicationId);
                }

                ApplicationPendingAction pending = ApplicationPendingAction.NO_PENDING_ACTION;
                ApplicationProfile existingAppProfile =
                        (ApplicationProfile) database.getProfileByName(applicationId, DbEnum.APP);
                String existingUri = null;
                // Play Store URIs are dropped so that isAlreadyInstalling only compares download
                // URIs.
                if (existingAppProfile != null) {
                    pending = existingAppProfile.getPendingAction();
                    existingUri = existingAppProfile.getUri();
                    if (ApkFileUtils.isPlayStoreUrl(existingUri)) {
                        existingUri = null;
                    }
                }

                ApplicationProfile oldProfile = (ApplicationProfile) database.getProfileByName(
                        applicationId, DbEnum.APP);
                // Stays -1 for a package seen for the first time, which makes
                // isNewerVersionAvailable false.
                Integer oldVersion = INVALID_VERSION_CODE;
                if (oldProfile != null) {
                    oldVersion = parseVersionCode(oldProfile, isFirstTimeSync);
                }
                // The side of the old profile picks where the installed app info is read from; new
                // packages read the non-personal side.
                boolean oldAppIsPersonalSide = (oldProfile != null) ? oldProfile.isPersonalSide() : false;

                String oldPermissionsHashCode = null;
                if (oldProfile != null) {
                    oldPermissionsHashCode = oldProfile.getPermissionsHashCode();
                }
                ApplicationManager.AppPayloadInfo payloadInfo = appManager.getAppInfo(applicationId, oldAppIsPersonalSide);

                // A profile reported new marks the catalog as updated, which schedules a poll
                // after the loop.
                ApplicationProfile profile = this.appCatalog.getOrCreateProfile(app, payloadInfo, isGpManagedDevice());
                catalogUpdated = catalogUpdated || profile.getIsNew();

                Integer version = parseVersionCode(profile, isFirstTimeSync);
                appManager.removeApp(profile.getProfileName());

                boolean alreadyInstalling, userRequestedInstall, newAvailable;
                // Order matters: isAlreadyInstalling may stop a running download and clear
                // PENDING_DELETE, queueMandatoryAutoInstall relies on its result, and
                // updateInstallFlags must run before isNewerVersionAvailable reads the
                // user-interaction flag.
                alreadyInstalling = isAlreadyInstalling(applicationId, pending, existingUri, profile);
                // A priority install or priority reinstall read from the old profile counts as a
                // user request and is stored as PENDING_INSTALL_PRIORITY below, unless a download
                // of that package is already running.
                userRequestedInstall = pending == ApplicationPendingAction.PENDING_INSTALL_PRIORITY
                        || pending == ApplicationPendingAction.PENDING_REINSTALL_PRIORITY;
                queueMandatoryAutoInstall(applicationId, profile, alreadyInstalling, userRequestedInstall);
                updateInstallFlags(profile);
                newAvailable = isNewerVersionAvailable(oldVersion, profile, version);

                if (!alreadyInstalling && userRequestedInstall) {
                    profile.setPendingAction(ApplicationPendingAction.PENDING_INSTALL_PRIORITY);
                    reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "Pending action for " + profile
                                    .getName() + " set to " + ApplicationPendingAction.PENDING_INSTALL_PRIORITY + "; " +
                                    "app-is-installing=" +
                                    (alreadyInstalling) + "; " + "requested-by=user=" +
                                    userRequestedInstall);
                    this.actionPending = true;
                }

                // A new mandatory app already installed only in the personal space is marked for installation.
                if ((AppInfo.AppType.MANDATORY.name().equals(profile.getDisposition())) &&
                        !isGpManagedDevice() &&
                        isInstalledOnlyInPersonalSpace(profile) && existingAppProfile == null) {
                    reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class,
                            "Application " + profile.getProfileName() + " exists in personal side.");
                    profile.setPendingAction(ApplicationPendingAction.PENDING_INSTALL);
                    this.actionPending = true;
                }

                // Permissions are fetched again only when the hash differs from the old profile's
                // and the device is activated.
                resetPermissionsIfActivated(applicationId, oldPermissionsHashCode, profile.getPermissionsHashCode());
                database.saveProfile(profile);

                // For mandatory Play Store apps needing user interaction, a poll is requested when
                // the app is on neither side, or when a higher version code arrived.
                if (profile.getInstallRequiresUserInteraction() && AppInfo.AppType.MANDATORY.isAppType(profile.getDisposition()) &&
                        ApkFileUtils.isPlayStoreUrl(profile.getUri())) {
                    ApplicationManager applicationManager = platformManager.getApplicationManager();
                    if (!applicationManager.isAppPresent(profile.getProfileName(), true) &&
                            !platformManager.getApplicationManager().isAppPresent(profile.getProfileName(), false)) {
                        pollAppList = true;
                    } else if (newAvailable) {
                        pollAppList = true;
                    }
                }

                // Good apps are blocked in the container on Knox dual or workspace modes, after
                // the profile is saved.
                if (ManagementModes.isKnoxDualOrWorkSpace(appCatalog.getManagementType2())) {
                    hideGoodApp(profile);
                }
                // Raised for every entry processed without an exception, even when nothing in it
                // changed.
                this.catalogChanged = true;
                String message = "Application " + applicationId + " is pending installation";
                AuditLogger.getInstance().onFlagCleared(5, true, message);

            } catch (Exception e) {
                reportLogger.logException(e);
                reportLogger.log(ReportLogger.warningLevel, ApplicationInstaller.class,
                        "Cannot install/update application: " +
                        catalog.getApplicationVersionId());
                String message = "Application " + catalog.getApplicationVersionId() + " fails to install or upgrade";
                AuditLogger.getInstance().onFlagCleared(5, false, message);
            }
        }

        // Runs once after all entries, even when some of them failed.
        disableWorkspaceAfterCatalogUpdate();

        if (pollAppList || catalogUpdated) {
            pollTrigger.schedulePoll(JobType.APPLICATION_CHANGE_POLL);
        }
    }

    /**
     * Checks presence on the side recorded in the profile.
     */
    boolean isInstalledOnDevice(ApplicationProfile appProfile) {
        return platformManager.getApplicationManager().isAppPresent(appProfile.getProfileName(),
                appProfile.isPersonalSide());
    }

    /**
     * Compares package names exactly and gives true at the first mandatory match; appName must not
     * be null when the catalog has entries.
     */
    boolean isMandatoryApp(String appName) {
        for (ApplicationProfile app : appCatalog.getAppCatalog()) {
            String disposition = app.getDisposition();
            if (AppInfo.AppType.MANDATORY.isAppType(disposition) &&
                    (appName.equals(app.getProfileName()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a catalog entry with this package has a Play Store URI; entries without one never
     * match.
     */
    boolean isHostedAppInCatalog(String packageName) {
        for (ApplicationProfile appProfile : appCatalog.getAppCatalog()) {
            if (ApkFileUtils.isPlayStoreUrl(appProfile.getUri()) &&
                    packageName.equals(appProfile.getProfileName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a stored MACONFIG profile with an SSAM URL that is also enabled; installApp uses it to
     * let installs needing user interaction go ahead.
     */
    protected boolean isSsamConfigured() {
        MaConfigDataProfile config = (MaConfigDataProfile)
                database.loadProfile(DbEnum.MACONFIG_DATA);
        return (config != null) && (config.isSSAMUrlExist()) && (config.isSsamEnabled());
    }

    /**
     * True only in AFW_USER_PRIVACY or AFW_FULL_CONTROL mode, for a mandatory app without a Play
     * Store URI, while a Knox license type other than none is stored. The direct boot profile is
     * read without a null check.
     */
    boolean isAfwMandatoryNotHosted(ApplicationProfile app) {
        String managementType = appCatalog.getManagementType2();
        boolean mandatory = AppInfo.AppType.MANDATORY.isAppType(app.getDisposition());
        boolean notHosted = !ApkFileUtils.isPlayStoreUrl(app.getUri());
        DirectBootProfile profile =
                (DirectBootProfile) database.getProfileByType(DbEnum.DIRECT_BOOT_DATA);
        boolean inUPMMode = profile.getKnoxLicenseType() != KnoxLicenseKeyType.none;
        return ("AFW_USER_PRIVACY".equalsIgnoreCase(managementType)
                || "AFW_FULL_CONTROL".equalsIgnoreCase(managementType))
                && mandatory && notHosted && inUPMMode;
    }

    /**
     * Without a Google user id and an AFW domain type, any AFW mode counts, so every mandatory
     * non-Play-Store app qualifies; otherwise only AFW_WORK_SPACE_ONLY does. Missing enrolment or
     * direct boot profiles count as empty values.
     */
    boolean isWorkSpaceMandatory(ApplicationProfile app) {
        String managementType = appCatalog.getManagementType2();
        boolean mandatory = AppInfo.AppType.MANDATORY.isAppType(app.getDisposition());
        boolean notHosted = !ApkFileUtils.isPlayStoreUrl(app.getUri());

        EnrolProfile enrolProfile = (EnrolProfile) database.loadProfile(DbEnum.ENROL_DATA);
        DirectBootProfile directBootProfile =
                (DirectBootProfile) database.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        String userId = (enrolProfile != null) ? enrolProfile.getUserGoogleId() : null;
        String afwDomainType = (directBootProfile != null) ? directBootProfile.getAfwDomainType() : null;
        boolean afwWithoutDomain = (ManagementModes.isAfwManaged(managementType)) && TextUtils.isEmpty(userId) &&
                TextUtils.isEmpty(afwDomainType);

        if (afwWithoutDomain) {
            return mandatory && notHosted;
        } else {
            return "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(managementType) &&
                    mandatory && notHosted;
        }
    }

    /**
     * Writes one debug line per catalog entry between begin and end markers; hosted is printed
     * true for entries without a Play Store URI, and the silent flags are the inverses of the
     * interaction flags.
     */
    void logAppCatalog() {
        reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "App catalog begins" +
                " -->");
        for (ApplicationProfile a : appCatalog.getAppCatalog()) {
            String appName = a.getName();
            ApplicationPendingAction pending = a.getPendingAction();
            String disposition = a.getDisposition();
            boolean hostedApp = !ApkFileUtils.isPlayStoreUrl(a.getUri());
            ApplicationInstallStatus status = a.getStatus();
            boolean enabledByGd = a.isGoodApp();
            boolean silentInstall = !a.getInstallRequiresUserInteraction();
            boolean silentUninstall = !a.getUninstallRequiresUserInteraction();
            reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "APP: " +
                            "<" + appName + ">; pending: " + String.valueOf(pending) + ";" +
                            " disposition: " + disposition + "; " +
                            "hosted: " + hostedApp + "; " +
                            "status: " + String.valueOf(status) + "; " +
                            "GD-app: " + enabledByGd + "; " +
                            "Silent-Install: " + silentInstall + "; " +
                            "Silent-Uninstall: " + silentUninstall);
        }
        reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "App catalog ends" +
                " -->");
    }

    /**
     * Handles an app removed from the device: reads the installed info from the side recorded in
     * the profile, or the non-personal side if there is no profile, and lets the profile updater
     * record the removal. A mandatory app without a Play Store URI is then queued as
     * PENDING_INSTALL and an APPS_PROCESS_POLL is scheduled. Listeners are told at the end in
     * every case.
     */
    void refreshAppInstall(String appName) {
        ApplicationProfile profile = (ApplicationProfile) database.getProfileByName(appName, DbEnum.APP);
        boolean existsInPersonal = profile != null ? profile.isPersonalSide() : false;
        ApplicationManager.AppPayloadInfo appInfo = platformManager.getApplicationManager()
                .getAppInfo(appName, existsInPersonal);
        appCatalog.onAppRemoved(appName, appInfo);
        if (profile != null) {
            if (AppInfo.AppType.MANDATORY.isAppType(profile.getDisposition())) {
                // mandatory hosted app removed, queue it for installation again
                if (!ApkFileUtils.isPlayStoreUrl(profile.getUri())) {
                    // Reloaded, so the NOT_INSTALLED status onAppRemoved saved is kept.
                    profile = (ApplicationProfile) database.getProfileByName(appName, DbEnum.APP);
                    profile.setPendingAction(ApplicationPendingAction.PENDING_INSTALL);
                    database.saveProfile(profile);
                    pollTrigger.schedulePoll(JobType.APPS_PROCESS_POLL);
                }
            }
        }
        notifier.checkApplicationsChanged();
    }

    void setActionPending(boolean actionPending) {
        this.actionPending = actionPending;
    }

    /**
     * Checks the downloaded file exists before it is offered to the user. A missing file clears
     * the pending action and stored path, saves, and throws ERROR_APPLICATION_CANT_FIND; a present
     * file sets PENDING_USER_INTERACTION_INSTALL and saves.
     */
    void requireApkFile(ApplicationProfile app, String filePath) throws ApplicationException {
        File file = new File(filePath);
        if (!file.exists()) {
            app.removePendingAction();
            app.setServerHostedApkFilePath("");
            database.saveProfile(app);
            throw new ApplicationException(ErrorCode.ERROR_APPLICATION_CANT_FIND, "Cannot find apk file", new String[0]);
        } else {
            app.setPendingAction(ApplicationPendingAction
                    .PENDING_USER_INTERACTION_INSTALL);
            database.saveProfile(app);
        }
    }

    /**
     * Downloads a non-Play-Store APK to the given path without installing it; a fresh state object
     * replaces any earlier one. Network errors, server busy and unexpected exceptions end the
     * download with the retry flag set, so PENDING_INSTALL becomes PENDING_REINSTALL and the error
     * code is ERROR_NETWORK_GENERAL; other server errors and EmaUtilException remove the pending
     * install and record UNKNOWN_ERROR.
     */
    void downloadApp(ApplicationProfile app,
                     String apkDownloadPath,
                     boolean fromWipe) {
        String downloadUrl = app.getUri();
        if (ApkFileUtils.isPlayStoreUrl(downloadUrl)) {
            reportLogger.log(ReportLogger.infoLevel, ApplicationInstaller.class, "Application "
                    + app.getName() + " is a market hosted app and cannot be downloaded directly");
            return;
        }

        String appPackage = app.getProfileName();
        String appName = app.getName();
        downloadState = new ApplicationInstallInfo(appPackage, appName);

        // Size and path are filled in only if the new object reports INITIALIZED.
        if (downloadState.state == ApplicationInstallInfo.State.INITIALIZED) {
            long size = parseApplicationSize(app);

            downloadState.size = size;
            downloadState.downloadPath = apkDownloadPath;
            // totalBytes holds a progress percentage, so 0 marks the start.
            downloadState.state = ApplicationInstallInfo.State.DOWNLOAD_IN_PROGRESS;
            downloadState.totalBytes = 0;
        }

        try {
            // fetchHostedAppChunk returns true once the file is complete; on false nothing more is
            // done here.
            if (fetchHostedAppChunk(appName, downloadUrl, fromWipe)) {
                logDownloadCompleted(downloadState.downloadPath, appName);
                // The state is left at DOWNLOAD_IN_PROGRESS with 100, not moved to install or
                // COMPLETE; the caller decides the next step.
                setDownloadState(ApplicationInstallInfo.State.DOWNLOAD_IN_PROGRESS, 100);
            }
        } catch (NetworkException e) {
            reportLogger.logException(e);
            finishDownload(app, false, true);
            reportLogger.log(ReportLogger.infoLevel, ApplicationInstaller.class, "Marked application "
                    + appName + " for later re-install due to a temporary network error");
        } catch (ServerException e) {
            reportLogger.logException(e);
            if (e.reason == ServerException.Reason.SERVER_BUSY) {
                finishDownload(app, false, true);
                reportLogger.log(ReportLogger.infoLevel, ApplicationInstaller.class, "Marked " +
                        "application " + appName + " for later re-install due to server busy error");
            } else {
                finishDownload(app, false, false);
                reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "Stopped application "
                        + appName + " download due to unknown server error");
            }
        } catch (EmaUtilException e) {
            reportLogger.logException(e);
            finishDownload(app, false, false);
            reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "Stopped application "
                    + appName + " download due to ClientException");
        } catch (Exception e) {
            reportLogger.logException(e);
            finishDownload(app, false, true);
            reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "Stopped application "
                    + appName + " download due to exception");
        }
    }

    /**
     * Installs a Play Store app through the platform policy. The pending install is removed first,
     * so the profile leaves the queue even when the method returns early. Apps needing user
     * interaction are skipped unless SSAM is configured or the app is present only in the personal
     * space.
     */
    void installApp(ApplicationProfile app, boolean isReinstallation)
            throws ApplicationException {
        String appName = app.getName();

        resetPendingInstall(app, false);

        if (!isSsamConfigured() && app.getInstallRequiresUserInteraction() && !isInstalledOnlyInPersonalSpace(app)) {
            return;
        }

        AppInstallRequest request = new AppInstallRequest(appName,
                app.getProfileName(), true);
        request.setRunning(AppInfo.AppType.MANDATORY.isAppType(app.getDisposition()));

        if (isReinstallation) {
            request.setReinstall(true);
        }

        request.setLocked(app.isPersonalSide());

        String managementType = database.getManagementType();
        // isForced is read from the new request, which at this point has only its running,
        // reinstall and locked flags set.
        boolean runtimePermissionsNeeded = request.isForced();

        // The policy is skipped only in KNOX_WORK_SPACE_ONLY mode on a device not GP-managed when
        // the request reports forced.
        if (!"KNOX_WORK_SPACE_ONLY".equalsIgnoreCase(managementType) ||
                isGpManagedDevice() ||
                !runtimePermissionsNeeded) {

            platformManager.getApplicationManager().applyPolicy(request);
        }
    }

    /**
     * Reorders the list returned by getAppCatalog in place so entries that install silently come
     * first, each group keeping its order: [A user, B silent, C user, D silent] becomes [B, D, A,
     * C]. A null catalog is returned as null.
     */
    List<ApplicationProfile> sortProfiles() {
        List<ApplicationProfile> catalog = appCatalog.getAppCatalog();
        List<ApplicationProfile> installProfiles;
        List<ApplicationProfile> userProfiles;
        if (catalog != null) {
            installProfiles = new ArrayList<>();
            userProfiles = new ArrayList<>();
            for (ApplicationProfile app : catalog) {
                if (app.getInstallRequiresUserInteraction()) {
                    userProfiles.add(app);
                } else {
                    installProfiles.add(app);
                }
            }

            catalog.clear();
            catalog.addAll(installProfiles);
            catalog.addAll(userProfiles);
        }
        return catalog;
    }

    /**
     * Resumes the download tracked in downloadState, which must not be null, passing its
     * cancelRequested flag on as the reinstall flag. A package no longer in the database ends the
     * download as failed and not retryable and returns false.
     */
    boolean continueInstallation() {
        ApplicationProfile appProfile = (ApplicationProfile)
                database.getProfileByName(downloadState.packageName,
                        DbEnum.APP);

        if (appProfile != null) {
            reportLogger.log(ReportLogger.infoLevel,
                    ApplicationInstaller.class,
                    "Continue application installation for package "
                            + downloadState.packageName);
            startInstallation(appProfile, downloadState.cancelRequested, false);
            return true;
        } else {
            reportLogger.log(ReportLogger.warningLevel,
                    ApplicationInstaller.class,
                    "Cannot continue application installation for package="
                            + downloadState.packageName + "; name=" + downloadState.getDescription());
            // resetPendingInstall ignores the null profile, so only the shared state is updated.
            finishDownload(appProfile, false, false);
            return false;
        }
    }

    /**
     * True only for a stored good app that the application manager reports hidden.
     */
    boolean isGoodAppHidden(String appId) {
        ApplicationProfile appProfile = (ApplicationProfile) database.getProfileByName(appId, DbEnum.APP);
        return appProfile != null && appProfile.isGoodApp()
                && platformManager.getApplicationManager().isAppHidden(appId);
    }

    /**
     * Apps not flagged as good apps are left alone.
     */
    void hideGoodApp(ApplicationProfile appProfile) {
        if (appProfile.isGoodApp()) {
            platformManager.getAppContainer().blockApp(appProfile.getProfileName());
        }
    }

    /**
     * Removes the downloaded APK of a non-Play-Store app and clears its stored path; with
     * saveChangesToDatabase false the caller must save the profile. An empty path does nothing.
     * The path is cleared whatever delete() returns; only an exception leaves it in place, and
     * that is logged using the package name if the app name is empty.
     */
    void deleteServerHostedApk(ApplicationProfile appProfile, boolean saveChangesToDatabase) {
        if (ApkFileUtils.isPlayStoreUrl(appProfile.getUri())) {
            return;
        }
        String appName = appProfile.getName();
        String apkFilePath = appProfile.getServerHostedApkFilePath();
        if (!TextUtils.isEmpty(apkFilePath)) {
            try {
                // Clean up apk file.
                File file = new File(apkFilePath);
                file.delete();
                appProfile.setServerHostedApkFilePath("");
                if (saveChangesToDatabase)
                    database.saveProfile(appProfile);
            } catch (Exception e) {
                if (TextUtils.isEmpty(appName)) {
                    appName = appProfile.getProfileName();
                }
                reportLogger.log(ReportLogger.errorLevel, ApplicationInstaller.class, "Could not " +
                        "delete APK file for " + appName + " application -> " + e.getMessage());
            }
        }
    }


    /**
     * Reapplies policy for a package after an OS upgrade, using the package name as both name and
     * package; a failure is logged, not thrown.
     */
    void installAfterOsUpgrade(String apkName, ApplicationManager applicationManager) {
        try {
            AppInstallRequest request = new AppInstallRequest(apkName, apkName, false);
            request.setOsUpgrade(true);
            applicationManager.applyPolicy(request);
            reportLogger.log(ReportLogger.infoLevel, ApplicationInstaller.class, "Successfully installed " + apkName + " on upgrade.");
        } catch (ApplicationException e) {
            reportLogger.logWithException(ReportLogger.errorLevel, ApplicationInstaller.class, "An exception " +
                    "occurred wile installing " + apkName + "on OS upgrade.", e);
        }
    }


    /**
     * Asks the application manager for payload info limited to the catalog's package names, in
     * DO_NOT_COLLECT mode with the boolean argument true.
     */
    List<ApplicationManager.AppPayloadInfo> collectAppPayloads() {
        List<ApplicationProfile> catalog = appCatalog.getAppCatalog();
        List<String> appCatalogPackageList = new ArrayList<String>();
        for (ApplicationProfile app : catalog) {
            appCatalogPackageList.add(app.getProfileName());
        }
        ApplicationManager applicationManager = this.platformManager.getApplicationManager();
        return applicationManager.collectPayloads(ApplicationManager.CollectMode.DO_NOT_COLLECT,
                Boolean.TRUE, appCatalogPackageList);
    }

    /**
     * One-shot check: if the MISC_DATA profile carries the ignore-package-added flag for this
     * package, the flag is removed and saved and true is returned, so a second call for the same
     * event returns false.
     */
    boolean consumeIgnoreFlag(String packageName) {
        boolean result = false;
        MiscDataProfile miscData = (MiscDataProfile) database.loadProfile(DbEnum.MISC_DATA);
        if (miscData != null) {
            if (miscData.getIgnorePackageAddedNotification(packageName)) {
                // Remove the flag from the database.
                result = true;
                miscData.removeIgnorePackageAddedNotification();
                database.saveProfile(miscData);
                reportLogger.log(ReportLogger.infoLevel, ApplicationInstaller.class, "Found " +
                        "and removed ignore package added event flag in the database for package " +
                        packageName);
            }
        }
        return result;
    }

    /**
     * Installs one profile. Play Store apps go straight to installApp with cancelRequested as the
     * reinstall flag. Other apps go through the shared download state: the APK is fetched and,
     * once complete, startDownload installs it. Failures end the download through finishDownload,
     * retryable for network, server busy and unexpected errors; an ApplicationException also marks
     * the profile NOT_INSTALLABLE, which stops queueMandatoryAutoInstall from queueing it again.
     */
    void startInstallation(ApplicationProfile profile,
                                   boolean cancelRequested, boolean isFromWipe) {
        String downloadUrl = profile.getUri();
        // hostedApp holds the Play Store URL check, so true selects the policy path.
        boolean hostedApp = ApkFileUtils.isPlayStoreUrl(downloadUrl);

        if (hostedApp) {
            try {
                installApp(profile, cancelRequested);
            } catch (ApplicationException e) {
                reportLogger.logException(e);
            }

        } else {
            String appName = profile.getName();
            String appPackage = profile.getProfileName();

            // While another download runs, its state object is reused as is, including its package
            // name and cancel flag.
            if (!isDownloadInProgress()) {
                reportLogger.log(ReportLogger.infoLevel, ApplicationInstaller.class, "Hosted app "
                        + appName + " begins installation...");
                downloadState = new ApplicationInstallInfo(appPackage, appName);
                downloadState.cancelRequested = cancelRequested;
            }

            // Only when the profile updater's isBelviVexApplication accepts the package is it
            // downloaded; any other package ends the download as failed and not retryable.
            if (appCatalog.isBelviVexApplication(appPackage)) {
                // An app already present and not awaiting an upgrade is treated as installed from
                // elsewhere and finished as a success without downloading.
                if ((profile.getStatus() != ApplicationInstallStatus.INSTALLED_UPGRADE_AVAILABLE)
                        && platformManager.getApplicationManager().isAppPresent(appPackage, profile.isPersonalSide())) {
                    reportLogger.log(ReportLogger.infoLevel, ApplicationInstaller.class, "Hosted " +
                            "application " + appName + " has been externally installed");
                    finishDownload(profile, true, false);
                } else {
                    // A resumed download keeps its path and size; a new one gets a cache path
                    // built from package, version and size, and progress starts at 0.
                    if (downloadState.state == ApplicationInstallInfo.State.INITIALIZED) {
                        reportLogger.log(ReportLogger.infoLevel, ApplicationInstaller.class, "Hosted app "
                                + appName + " is downloading ...");
                        long size = parseApplicationSize(profile);

                        downloadState.size = size;
                        downloadState.downloadPath = ApkFileUtils.buildApkFilePath
                                (platformManager.getDeviceInfo().getCacheDir().getPath(), appPackage, profile
                                        .getVersion(), size);

                        setDownloadState(ApplicationInstallInfo.State.DOWNLOAD_IN_PROGRESS, 0);
                    }

                    try {
                        if (fetchHostedAppChunk(appName, downloadUrl, isFromWipe)) {
                            logDownloadCompleted(downloadState.downloadPath, appName);
                            startDownload(profile);
                        }
                    } catch (NetworkException e) {
                        reportLogger.logException(e);
                        finishDownload(profile, false, true);
                        reportLogger.log(ReportLogger.infoLevel, ApplicationInstaller.class, "Marked " +
                                "application " + appName + " for later re-install due to a " +
                                "temporary network error");
                    } catch (ServerException e) {
                        reportLogger.logException(e);
                        if (e.reason == ServerException.Reason.SERVER_BUSY) {
                            finishDownload(profile, false, true);
                            reportLogger.log(ReportLogger.infoLevel, ApplicationInstaller.class, "Marked " +
                                    "application " + appName + " for later re-install due to server " +
                                    "busy error");
                        } else {
                            finishDownload(profile, false, false);
                            reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "Stopped " +
                                    "application " + appName + " download due to unknown server " +
                                    "error");
                        }
                    } catch (ApplicationException e) {
                        reportLogger.logException(e);

                        // The status is written only when it changes.
                        if (profile.getStatus() != ApplicationInstallStatus.NOT_INSTALLABLE) {
                            profile.setStatus(ApplicationInstallStatus.NOT_INSTALLABLE);
                            database.saveProfile(profile);
                            reportLogger.log(ReportLogger.infoLevel, ApplicationInstaller.class, "Application "
                                    + appName + " is marked as not installable");
                        }

                        finishDownload(profile, false, false);
                        reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "Stopped " +
                                "application " + appName + " download due to ApplicationException");
                    } catch (EmaUtilException e) {
                        reportLogger.logException(e);
                        finishDownload(profile, false, false);
                        reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "Stopped " +
                                "application " + appName + " download due to ClientException");
                    } catch (Exception e) {
                        reportLogger.logException(e);
                        finishDownload(profile, false, true);
                        reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "Stopped " +
                                "application " + appName + " download due to exception");
                    }
                }
            } else {
                reportLogger.log(ReportLogger.warningLevel, ApplicationInstaller.class, "Client is not " +
                        "activated when trying to install hosted application " + appName);
                finishDownload(profile, false, false);
            }
        }
    }

    boolean isCatalogChanged() {
        return catalogChanged;
    }

    /**
     * Processes only the first PENDING_USER_INTERACTION_INSTALL profile and returns its result;
     * false when none is found.
     */
    boolean installUserPending(List<ApplicationProfile> appProfiles) {
        for (ApplicationProfile appProfile : appProfiles) {
            if (appProfile.getPendingAction() ==
                    ApplicationPendingAction.PENDING_USER_INTERACTION_INSTALL) {
                return processPendingInstall(appProfile);
            }
        }
        return false;
    }

    boolean isActionPending() {

        return actionPending;
    }

    /**
     * The first catalog entry with the same package decides: any pending action other than
     * PENDING_USER_INTERACTION_DELETE gives false, and that delete with uninstall needing user
     * interaction gives true. An entry with that delete but no interaction needed is passed over
     * and scanning goes on; no match, an empty package name or an empty catalog gives true.
     */
    boolean canInstallPackage(String packageName, List<ApplicationProfile> catalog) {
        // Do not install EMA Client or device agent itself.
        if ("com.brarovia.mobilefusion.client".equals(packageName) || "com.google.android.apps.work.clouddpc".equals(packageName)) {
            return false;
        }
        // Do not reinstall deleted app.
        if (!TextUtils.isEmpty(packageName) && (catalog != null) && (catalog.size() > 0)) {
            for (ApplicationProfile appProfile : catalog) {
                if (packageName.equals(appProfile.getProfileName()) &&
                        (appProfile.getPendingAction() != ApplicationPendingAction.PENDING_USER_INTERACTION_DELETE)) {
                    return false;
                } else if (packageName.equals(appProfile.getProfileName()) &&
                        appProfile.getUninstallRequiresUserInteraction() &&
                        appProfile.getPendingAction() == ApplicationPendingAction.PENDING_USER_INTERACTION_DELETE) {
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Null before any download; afterward any state other than COMPLETE counts as running,
     * including INITIALIZED.
     */
    boolean isDownloadInProgress() {
        return downloadState != null &&
                downloadState.getState() != ApplicationInstallInfo.State.COMPLETE;
    }

    /**
     * Reads the stored APP_HANDLER profile on each call; it must exist.
     */
    boolean isGpManagedDevice() {
        return ((ApplicationHandlerProfile)
                database.getProfileByType(DbEnum.APP_HANDLER)).isGpManaged();

    }

    /**
     * Sends a HOSTED_APP_INSTALL event whose bundle holds only the package name under
     * HostedAppPackageNameTag.
     */
    private void broadcastHostedAppInstall(String packageName) {
        Bundle bundle = new Bundle(1);
        bundle.putString("HostedAppPackageNameTag", packageName);

        observers.dispatch(
                EMAServiceEventObserverReceiver.EventType.HOSTED_APP_INSTALL,
                bundle);
    }

    /**
     * Logs the SHA-512 hash, size and path of the finished file at debug level; if CryptoHelper
     * returns null, only an error line is written.
     */
    private void logDownloadCompleted(String appFilePath, String appName) {
        CryptoHelper crypto = new CryptoHelper();
        String hash = crypto.computeSha512(appFilePath);

        if (hash == null) {
            reportLogger.log(ReportLogger.errorLevel, ApplicationInstaller.class, "failed to " +
                    "calculate SHA-512 hash for " + appName);
        } else {
            long fileSize = new File(appFilePath).length();
            reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "Download " +
                    "completed for app " + appName + ";");
            reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "SHA-512 hash is" +
                    ": " + hash + ";");
            reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "size=" +
                    fileSize + ";");
            reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "file path " +
                    "is: " + appFilePath);
        }
    }

    /**
     * Mandatory apps get their cache cleared, optional apps are unhidden, and any other
     * disposition is left alone.
     */
    private void clearCacheByType(String applicationId, String applicationType) {
        if (AppInfo.AppType.MANDATORY.isAppType(applicationType)) {
            platformManager.getApplicationManager().clearCache(applicationId);
        } else if (AppInfo.AppType.OPTIONAL.isAppType(applicationType)) {
            platformManager.getApplicationManager().setAppHidden(applicationId, false, false);
        }
    }

    /**
     * For good apps only, calls the application manager's installApp with the package name.
     */
    private void unlistGoodApp(ApplicationProfile applicationProfile) {
        if (applicationProfile.isGoodApp()) {
            platformManager.getApplicationManager().installApp(applicationProfile.getProfileName());
        }
    }

    /**
     * Marks the app for an uninstall that needs the user, saves it and schedules an
     * APPLICATION_CHANGE_POLL; handlePendingDelete and canInstallPackage look for this pending
     * action.
     */
    private void markForUninstall(ApplicationProfile applicationProfile) {
        applicationProfile.setPendingAction(
                ApplicationPendingAction.PENDING_USER_INTERACTION_DELETE);
        applicationProfile.setUninstallRequiresUserInteraction(true);
        database.saveProfile(applicationProfile);
        pollTrigger.schedulePoll(JobType.APPLICATION_CHANGE_POLL);
    }

    /**
     * Fetches the app's permissions through the server interface, saves them to its permissions
     * profile, then reports them to the application manager with the device's default permission
     * policy, or 0 if that policy cannot be read. Server and network errors are logged and stop
     * the update before reporting.
     */
    private void updateAppPermissions(String appId) {
        try {
            AppPermissionsProfile profile = (AppPermissionsProfile) database
                    .getProfile(appId, DbEnum.APP_PERMISSIONS_PROFILE);
            profile.setPermissions(interfaceFactory.getInterface().getPermissions(appId));
            database.saveProfile(profile);
            int defaultPermissionPolicy = 0;

            try {
                defaultPermissionPolicy = platformManager.getPolicyManager().
                        getPermissionPolicy();
                reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class,
                        "Default permission policy: " + defaultPermissionPolicy);
            } catch (PolicyException e) {
                reportLogger.log(ReportLogger.warningLevel, ApplicationInstaller.class,
                        "Cannot get default permission policy: " + e.getMessage());
            }

            platformManager.getApplicationManager().reportAppInfo(
                    appId, profile.getPermissions(), defaultPermissionPolicy);
        } catch (ServerException | NetworkException e) {
            reportLogger.logException(e);
            reportLogger.log(ReportLogger.warningLevel, ApplicationInstaller.class,
                    "Cannot set/update applicationPermissions: " + appId);
        }
    }

    /**
     * Only PENDING_INSTALL and PENDING_INSTALL_PRIORITY are touched: with setPriority true
     * PENDING_INSTALL becomes PENDING_REINSTALL and PENDING_INSTALL_PRIORITY becomes
     * PENDING_REINSTALL_PRIORITY, otherwise the action is removed. A null profile or any other
     * action is left as is and not saved.
     */
    private void resetPendingInstall(ApplicationProfile appProfile, boolean setPriority) {
        if (appProfile != null) {
            ApplicationPendingAction pending = appProfile.getPendingAction();
            if (pending == ApplicationPendingAction.PENDING_INSTALL ||
                    pending == ApplicationPendingAction.PENDING_INSTALL_PRIORITY) {
                if (setPriority) {
                    pending = (pending == ApplicationPendingAction.PENDING_INSTALL) ?
                            ApplicationPendingAction.PENDING_REINSTALL :
                            ApplicationPendingAction.PENDING_REINSTALL_PRIORITY;
                    appProfile.setPendingAction(pending);
                } else {
                    appProfile.removePendingAction();
                }
                database.saveProfile(appProfile);
            }
        }
    }

    /**
     * Installs the APK just downloaded to downloadState.downloadPath and records that path on the
     * profile. Progress moves to download 100, then install 0. Apps needing user interaction lose
     * their pending action and, unless installs are blocked, wait as
     * PENDING_USER_INTERACTION_INSTALL; other apps are installed through policy when installs are
     * blocked, or wait for the user otherwise. The profile is saved once and the download is
     * finished as a success at the end, or earlier for the client's own package.
     */
    private void startDownload(ApplicationProfile appProfile)
            throws ApplicationException {
        ApplicationInstallInfo.State hostedAppDownload =
                ApplicationInstallInfo.State.DOWNLOAD_IN_PROGRESS;
        ApplicationInstallInfo.State hostedAppInstall =
                ApplicationInstallInfo.State.INSTALL_IN_PROGRESS;
        setDownloadState(hostedAppDownload, 100);
        setDownloadState(hostedAppInstall, 0);
        boolean stateUpdate = false;
        AppInstallRequest request = new AppInstallRequest(appProfile.getName(),
                appProfile.getProfileName(), false);
        request.setRunning(AppInfo.AppType.MANDATORY.isAppType(appProfile.getDisposition()));
        request.setFilePath(downloadState.downloadPath);
        request.setSelected(false);
        request.setLocked(appProfile.isPersonalSide());

        // A download flagged cancelRequested is installed as a reinstall.
        if (downloadState.cancelRequested) {
            request.setReinstall(true);
        }

        // For the client's own package the download is finished before the install step, so the
        // shared state is already COMPLETE while the rest runs.
        if ("com.brarovia.mobilefusion.client".equals(appProfile.getProfileName())) {
            setDownloadState(hostedAppInstall, 100);
            finishDownload(appProfile, true, false);
            reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "Pending action " +
                    "for " + appProfile.getName() + " will be removed (client)");
        }

        // The previous APK file is removed without saving before the new path is recorded, unless
        // it is the file just downloaded (a retry of the same version finds it complete). The
        // profile is saved once further down.
        if (!request.getFilePath().equals(appProfile.getServerHostedApkFilePath())) {
            deleteServerHostedApk(appProfile, false);
        }
        appProfile.setServerHostedApkFilePath(request.getFilePath());

        // stateUpdate makes listeners hear of the change after the save.
        if (appProfile.getInstallRequiresUserInteraction()) {
            stateUpdate = true;
            appProfile.removePendingAction();
            reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "Pending action " +
                    "for " + appProfile.getName() + " is removed because its download completed");
            ApplicationManager appManager = platformManager.getApplicationManager();
            if(!appManager.isInstallBlocked(request)) {
                requireApkFile(appProfile, request.getFilePath());
            }
            // The poll is scheduled whether or not the file check ran.
            pollTrigger.schedulePoll(JobType.APPLICATION_CHANGE_POLL);
        } else {

            ApplicationManager appManager = platformManager.getApplicationManager();

            // When installs are blocked, the install runs through policy with a waiting notice
            // shown and then cancelled; an ApplicationException skips the cancel and the save
            // below and is handled in startInstallation.
            if (appManager.isInstallBlocked(request) == true) {
                notifier.onInstallingWait(appProfile.getName());
                appManager.applyPolicy(request);
                notifier.cancelInstallStatus();

            } else {
                requireApkFile(appProfile, request.getFilePath());
                pollTrigger.schedulePoll(JobType.APPLICATION_CHANGE_POLL);
            }

            // On Knox modes listeners are told before the profile is saved.
            if (ManagementModes.isKnoxManaged(appCatalog.getManagementType2())) {
                notifier.checkApplicationsChanged();
            }
        }

        database.saveProfile(appProfile);

        if (stateUpdate) {
            notifier.checkApplicationsChanged();
        }

        // Every other package is finished as a success after the save, so listeners see COMPLETE
        // with no error code.
        if (!"com.brarovia.mobilefusion.client".equals(appProfile.getProfileName())) {
            setDownloadState(hostedAppInstall, 100);
            finishDownload(appProfile, true, false);
            reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "Pending action " +
                    "for " + appProfile.getName() + " will be removed. (not client)");
        }
    }

    /**
     * Values outside 0 to 100 are ignored. The percentage is stored in totalBytes and sent with
     * the progress notification.
     */
    private void reportDownloadProgress(String packageName, int percentDone) {
        if ((percentDone >= 0) && (percentDone <= 100)) {
            setDownloadState(
                    ApplicationInstallInfo.State.DOWNLOAD_IN_PROGRESS, percentDone);
            notifier.onProgressUpdate(
                    packageName, downloadState.totalBytes);
        }
    }

    /**
     * True only on Knox-managed devices where the app is present with the personal flag and absent
     * without it; any exception is logged and gives false.
     */
    private boolean isInstalledOnlyInPersonalSpace(ApplicationProfile app) {
        try {
            boolean installedOnlyInPersonal = false;
            if (ManagementModes.isKnoxManaged(appCatalog.getManagementType2())) {
                if (platformManager.getApplicationManager().isAppPresent(app.getProfileName(),
                        true)) {
                    installedOnlyInPersonal = !platformManager.getApplicationManager()
                            .isAppPresent(app.getProfileName(), false);
                }
            }
            return installedOnlyInPersonal;
        } catch (Exception e) {
            reportLogger.log(ReportLogger.infoLevel, ApplicationInstaller.class,
                    "Can't retrieve knoxActivationAndAppInstalledOnPersonalSpaceOnly: " +
                            e.getMessage());
            return false;
        }
    }

    /**
     * Only a non-Play-Store old URI and a matching running download qualify: the same URI gives
     * true, while a changed URI ends that download as failed and gives false. Separately, a
     * PENDING_DELETE read from the old profile is removed from the profile in memory, so a package
     * back on the server is not uninstalled.
     */
    private boolean isAlreadyInstalling(String proposedPackageName, ApplicationPendingAction action,
                                        String existingUri, ApplicationProfile appProfile) {
        boolean result = false;
        if (!TextUtils.isEmpty(existingUri) && isCurrentHostedApp(proposedPackageName)) {
            if (!existingUri.equalsIgnoreCase(appProfile.getUri())) {
                reportLogger.log(ReportLogger.infoLevel, ApplicationInstaller.class,
                        "Installing hosted application " + proposedPackageName +
                                "; " + appProfile.getName() +
                                " has an updated server URI (probably new app version)." +
                                "Notify stop app installation.");
                finishDownload(appProfile, false, false);
            } else {
                result = true;
            }
        }
        if (action == ApplicationPendingAction.PENDING_DELETE) {
            appProfile.removePendingAction();
        }
        return result;
    }

    /**
     * Case-insensitive match against the package of the running download; false for an empty name
     * or when none runs.
     */
    private boolean isCurrentHostedApp(String appPackage) {
        return !TextUtils.isEmpty(appPackage) && isDownloadInProgress()
                ? downloadState.packageName.equalsIgnoreCase(appPackage) : false;
    }

    /**
     * downloadState must not be null. Every call broadcasts an event; callers pass percentages
     * such as 0 and 100 as totalBytes.
     */
    private void setDownloadState(ApplicationInstallInfo.State newState, int totalBytes) {
        downloadState.state = newState;
        downloadState.totalBytes = totalBytes;
        broadcastHostedAppInstall(downloadState.packageName);
    }

    /**
     * The pending install is reset with isFromWipe as the priority flag, then the state is set to
     * COMPLETE and broadcast; downloadState must exist.
     */
    private void finishDownload(ApplicationProfile appProfile,
                                boolean success, boolean isFromWipe) {
        resetPendingInstall(appProfile, isFromWipe);
        downloadState.state = ApplicationInstallInfo.State.COMPLETE;
        // downloadedBytes is 0 on success and 1 on failure. The error code is set only on
        // failure: ERROR_NETWORK_GENERAL for retryable failures, UNKNOWN_ERROR otherwise.
        downloadState.downloadedBytes = success ? 0 : 1;

        if (!success) {
            downloadState.errorCode = isFromWipe ? ErrorCode.ERROR_NETWORK_GENERAL : ErrorCode.UNKNOWN_ERROR;
        }
        broadcastHostedAppInstall(downloadState.packageName);
    }

    /**
     * Sends a progress update with the current value, then downloads to downloadState.downloadPath
     * with the expected size, routing each percentage reported by ApkFileUtils through
     * reportDownloadProgress. Callers treat a true result as a finished file.
     */
    private boolean fetchHostedAppChunk(String packageName, String serverUri,
                                        boolean isFromWipe)
            throws EmaUtilException, NetworkException, ServerException, ApplicationException {
        reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "requesting " +
                "data chunk for app " + packageName);
        notifier.onProgressUpdate(packageName, downloadState.totalBytes);
        return ApkFileUtils.downloadApk(
                downloadState.downloadPath,
                packageName,
                downloadState.size,
                serverUri, isFromWipe, percent -> reportDownloadProgress(packageName, percent));
    }

    /**
     * Queues PENDING_INSTALL for a mandatory app that shouldAutoInstall accepts, unless it is
     * already downloading or the user requested it. Apps marked NOT_INSTALLABLE or with a Play
     * Store URI are not queued and a message is logged instead.
     */
    private void queueMandatoryAutoInstall(String proposedPackageName, ApplicationProfile
            appProfile, boolean alreadyInstalling, boolean userRequestedInstall) {
        if (shouldAutoInstall(appProfile) && (!alreadyInstalling) && !userRequestedInstall) {
            if ((appProfile.getStatus() != ApplicationInstallStatus.NOT_INSTALLABLE)
                    && !ApkFileUtils.isPlayStoreUrl(appProfile.getUri())) {
                appProfile.setPendingAction(ApplicationPendingAction.PENDING_INSTALL);
                this.actionPending = true;
            } else {
                reportLogger.log(ReportLogger.infoLevel, ApplicationInstaller.class,
                        "Prevent auto-install for mandatory hosted application " + proposedPackageName + " " +
                                "due to the unchanged invalid apk file status");
            }
        }
    }

    /**
     * True only when both versions are valid and the new one is higher: old 3 and new 5 give true,
     * while old -1 or new -1 gives false. For apps needing user interaction that already have a
     * downloaded file, false clears the pending action, and true deletes the old file of a
     * mandatory app and clears its path so it is downloaded again.
     */
    private boolean isNewerVersionAvailable(Integer oldVersion,
                                            ApplicationProfile appProfile, Integer version) {
        boolean result = !version.equals(INVALID_VERSION_CODE) &&
                !oldVersion.equals(INVALID_VERSION_CODE) && version.intValue() > oldVersion.intValue();
        if (appProfile.getInstallRequiresUserInteraction() &&
                !TextUtils.isEmpty(appProfile.getServerHostedApkFilePath())) {
            if (!result) {
                appProfile.removePendingAction();
                reportLogger.log(ReportLogger.debugLevel, ApplicationInstaller.class, "Pending " +
                        "action for " + appProfile.getName() + " is removed because it was already" +
                        " downloaded before");

            } else {
                if (AppInfo.AppType.MANDATORY.name().equals(appProfile.getDisposition())) {
                    // The file is deleted without saving; processCatalog saves the profile
                    // afterward.
                    deleteServerHostedApk(appProfile, false);
                    appProfile.setServerHostedApkFilePath("");
                }

            }
        }
        return result;
    }

    /**
     * Runs only in AFW modes; any failure is logged so catalog processing still finishes.
     */
    private void disableWorkspaceAfterCatalogUpdate() {
        String managementType = appCatalog.getManagementType2();
        if (ManagementModes.isAfwManaged(managementType)) {
            try {
                workspaceManager.redisableIfAppsChanged();
            } catch (Exception e) {
                reportLogger.logException(e);
                reportLogger.log(ReportLogger.warningLevel, ApplicationInstaller.class, "Unable to " +
                        "disableWorkspace after updating app catalog");
            }
        }
    }

    /**
     * "12" gives 12, "1.2" is logged as corrupt and gives -1, and an empty version gives -1,
     * logged only when isFirstTimeSync is true.
     */
    private Integer parseVersionCode(ApplicationProfile appProfile, boolean isFirstTimeSync) {
        String version = appProfile.getVersion();

        if (!TextUtils.isEmpty(version)) {
            try {
                return Integer.parseInt(version);
            } catch (NumberFormatException e) {
                reportLogger.log(ReportLogger.errorLevel,ApplicationInstaller.class, "Application "
                        + appProfile.getName() + " has corrupt version code=" + version);
            }
        } else if (isFirstTimeSync) {
            reportLogger.log(ReportLogger.errorLevel, ApplicationInstaller.class, "Application "
                    + appProfile.getName() + " has empty version code=" + version);
        }
        return INVALID_VERSION_CODE;
    }

    /**
     * Refreshes permissions only when the new hash is present, differs from the old one ignoring
     * case (a null old hash counts as different), and the device is ACTIVATED. The direct boot
     * profile must exist.
     */
    private void resetPermissionsIfActivated(String applicationName,
                                             String oldPermissionsHashCode,
                                             String newPermissionsHashCode) {
        DirectBootProfile directBootProfile = (DirectBootProfile) database
                .getProfileByType(DbEnum.DIRECT_BOOT_DATA);
        if (newPermissionsHashCode != null &&
                !newPermissionsHashCode.equalsIgnoreCase(oldPermissionsHashCode) &&
                directBootProfile.getActivationStatus().equals(ActivationState.ACTIVATED)) {
            updateAppPermissions(applicationName);
        }
    }

    /**
     * An app already present on the non-personal side and not awaiting an upgrade, or any AFW app
     * failing both AFW mandatory checks, has its cache cleared or is unhidden and gives false.
     * Workspace-only modes skip Play Store apps and GP-managed devices skip mandatory Play Store
     * apps; anything left gives true exactly when it is mandatory.
     */
    private boolean shouldAutoInstall(ApplicationProfile app) {
        String profileName = app.getProfileName();
        String disposition = app.getDisposition();
        boolean mandatory = AppInfo.AppType.MANDATORY.isAppType(disposition);
        boolean dataAppNotHosted = ApkFileUtils.isPlayStoreUrl(app.getUri());
        boolean gpManagedDevice = isGpManagedDevice();
        String mngmType = appCatalog.getManagementType2();
        EnrolProfile enrolProfile = (EnrolProfile) database.loadProfile(DbEnum.ENROL_DATA);
        DirectBootProfile directBootProfile = (DirectBootProfile) database.loadProfile(DbEnum
                .DIRECT_BOOT_DATA);

        boolean gpManaged = ManagementModes.isAfwManaged(mngmType) && TextUtils.isEmpty(enrolProfile
                .getUserGoogleId()) && TextUtils.isEmpty(directBootProfile.getAfwDomainType());

        // && binds tighter than ||, so presence with status forms one condition and the AFW checks
        // the other.
        if (platformManager.getApplicationManager().isAppPresent(profileName,
                false) && app.getStatus() != ApplicationInstallStatus.INSTALLED_UPGRADE_AVAILABLE ||
                (ManagementModes.isAfwManaged(mngmType) && !isWorkSpaceMandatory(
                        app) && !isAfwMandatoryNotHosted(app))) {
            clearCacheByType(profileName, disposition);
            return false;
        } else if ((ManagementModes.isWorkSpaceOnly(mngmType) && dataAppNotHosted)
                || (ManagementModes.isAfwManaged(mngmType) && !isWorkSpaceMandatory(app) && !isAfwMandatoryNotHosted
                (app))) {
            return false;
        } else if ((gpManagedDevice || gpManaged) && dataAppNotHosted && mandatory) {
            return false;
        } else {
            return mandatory;
        }
    }

    /**
     * Compares against the application id stored in the enrolment profile, which must exist;
     * syncDeletedApps uses it to keep that app.
     */
    private boolean isBelviVexApplication(String packageName) {
        EnrolProfile enrolProfile = (EnrolProfile) database.loadProfile(DbEnum.ENROL_DATA);
        return packageName.equals(enrolProfile.getBelviVexApplicationId());
    }

    /**
     * With a stored path the policy is applied, and an app still absent afterward drops its
     * pending action. A policy failure is logged, listeners are told and false is returned; every
     * other path returns true.
     */
    private boolean processPendingInstall(ApplicationProfile appProfile) {
        String name = appProfile.getName();
        String packageName = appProfile.getProfileName();
        String filePath = appProfile.getServerHostedApkFilePath();
        if (!TextUtils.isEmpty(filePath)) {
            AppInstallRequest request = new AppInstallRequest(name, packageName, false);
            request.setFilePath(filePath);
            try {
                platformManager.getApplicationManager().applyPolicy(request);
                if (!platformManager.getApplicationManager().isAppPresent(packageName, appProfile.isPersonalSide())) {
                    appProfile.removePendingAction();
                    database.saveProfile(appProfile);
                    notifier.checkApplicationsChanged();
                }
            } catch (ApplicationException e) {
                reportLogger.log(ReportLogger.errorLevel, ApplicationInstaller.class, "Cannot install " +
                        "application: " + name);
                reportLogger.logException(e);
                notifier.checkApplicationsChanged();
                return false;
            }
        }
        // Runs after a policy install too, so an app that did install also leaves the pending
        // queue.
        if (platformManager.getApplicationManager().isAppPresent(packageName, appProfile.isPersonalSide())) {
            appProfile.removePendingAction();
            database.saveProfile(appProfile);
            notifier.checkApplicationsChanged();
        }
        return true;
    }
}
