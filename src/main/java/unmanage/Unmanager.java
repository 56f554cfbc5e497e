/*
 * Runs one device unenrollment per public call, choosing between a short path and a long path by
 * the stored management type. The public entry points copy their arguments into instance fields,
 * and unenrollDevice and its helpers then read those fields, so each call overwrites what the
 * previous call left. The short path, for AFW-managed devices or workspace-only ones under
 * container removal, stops listeners, resets activation and database features, clears job queues
 * and signals exit. The long path also removes profiles, certificates and apps, marks the platform
 * deactivated, may send an unenroll broadcast, disables the admin service component and restarts
 * the service. Any exception escaping the sequence becomes a false result.
 */
package unmanage;

import app.ServiceAccess;

import app.jobs.Job;
import app.jobs.JobExecutor;
import app.jobs.JobScheduler;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import app.device2.ActivationChecker;
import app.device2.Utils;

import com.garrobex.ema.event.receiver.ReceiverManager;
import com.garrobex.ema.service.EMADeviceAdminService;
import com.garrobex.ema.service.core.applications.ApkFileUtils;
import com.garrobex.ema.service.core.applications.ApplicationStateManager;
import com.garrobex.ema.service.core.bdmicommand.config.OrganizationInfoProcessor;
import com.garrobex.ema.service.core.config.ConfigTaskIdEnum;
import com.garrobex.ema.service.core.utils.UnmanageMessage;
import com.garrobex.ema.service.core.utils.UnmanageReason;
import com.garrobex.ema.service.persistence.BulkProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import com.brarovia.mobilefusion.client.R;

import state.ActivationState;

import notifications.NotificationHelper;

import misabex.MisaBexApplier;

import app.audit.AuditLogManager2;
import app.audit.SmsCallLogSync;

import app.upgrade.EmaServiceInitializer;

import app.credentials.CertAccessManager;
import app.credentials.CertificateInstaller;

import activation.DataSaverModeListener;
import activation.PimProfileApplier;
import activation.SecurityLogForwarder;
import activation.ConsentBannerManager;
import activation.VpnProfileManager;
import activation.WallpaperManager2;
import activation.WifiProfileManager;
import activation.GoodDynamicsActivation;

import geolocation.LocationService;

import features.DatabaseReset;
import features.UnmanageTracker;

import app.container.ContainerException;
import z.ContainerOperations;
import z.EmaException;

import legacy.LegacyCleaner;

import app.otp.Bb2faOtpManager;

import removal.RemovalContext;

import logging.AuditLogger;
import logging.ReportLogger;

import scep.ScepManager;

import java.io.File;
import java.util.Objects;

import app.config.PermissionDeclinedException;

/**
 * The Unmanager class performs EMA Service unmanaging, cleans and removes all data from persistent storage.
 */
public class Unmanager {

    private final ServiceAccess profileManager;
    /**
     * Not final: unenrollDevice replaces it with a fresh Db from profileManager after the reset
     * steps, and later writes go through the new one.
     */
    private Db database;
    private final SmsCallLogSync enrollmentState;
    private final AuditLogManager2 sideHelper;
    private final DataSaverModeListener storageCleaner;
    private final PlatformManager platformManager;
    private final PimProfileApplier pimProfileApplier;
    private final ApplicationStateManager appStateManager;
    private final CertificateInstaller certificateInstaller;
    private final VpnProfileManager vpnProfileManager;
    private final ScepManager scepManager;
    private final CertAccessManager certAccessManager;
    private final LocationService locationCollector;
    private final GoodDynamicsActivation goodActivation;
    private final WifiProfileManager wifiProfileManager;
    private final Bb2faOtpManager otpManager;
    private final EmaServiceInitializer initializer;
    private final JobScheduler cacheManager;
    private final WallpaperManager2 wallpaperManager;
    private final ConsentBannerManager consentBannerManager;
    private final NotificationHelper notificationHelper;
    private final ReceiverManager receiverManager;
    private final RemovalContext removalContext;
    private final MisaBexApplier misaBexApplier;
    private final SecurityLogForwarder notifier;
    /**
     * Set per call and possibly null; releaseCallback finishes it with false only on the short
     * path, or on the long path when pendingCleanup or needsReboot is set.
     */
    private Job.CompletionHandler completionHandler;
    private UnmanageReason removalSource;
    private final ReportLogger log = ReportLogger.getInstance();
    /**
     * True only when the reason equals KNOX_CONTAINER_REMOVAL. It sends workspace-only enrollments
     * down the short path, and on the long path it triggers container destruction.
     */
    private boolean knoxContainerRemoval = false;
    private boolean fullUnmanage = false;
    /**
     * On the long path, UnmanageTracker.record runs only when both this and checkCertificates are
     * false; the short path records regardless.
     */
    private boolean skipFeatures = false;
    /**
     * When true, the long path stops early if the credential store is LOCKED or its state lookup
     * throws. That early return is normal, so unmanageDetailed still reports true.
     */
    private boolean checkCertificates = false;
    /**
     * Holds the result of clearGdData, forced to false for NON_MDM_BB2FA; it blocks onUnmanage and
     * makes the long path release the callback.
     */
    private boolean pendingCleanup = false;
    /**
     * Assigned inside removeManagedComponents only if clearLocationProfile succeeds, so otherwise
     * it keeps whatever an earlier call left.
     */
    private boolean needsReboot = false;
    private UnmanageMessage unmanageMessage;
    private String unmanageReason;

    /**
     * Stores every collaborator as given with no null checks; scepManager is the only one later
     * tested for null.
     */
    public Unmanager(ServiceAccess profileManager,
                     Db database,
                     SmsCallLogSync enrollmentState,
                     AuditLogManager2 sideHelper,
                     DataSaverModeListener storageCleaner,
                     PlatformManager platformManager,
                     PimProfileApplier pimProfileApplier,
                     ApplicationStateManager appStateManager,
                     CertificateInstaller certificateInstaller,
                     VpnProfileManager vpnProfileManager,
                     ScepManager scepManager,
                     CertAccessManager certAccessManager,
                     LocationService locationCollector,
                     GoodDynamicsActivation goodActivation,
                     WifiProfileManager wifiProfileManager,
                     Bb2faOtpManager otpManager,
                     EmaServiceInitializer initializer,
                     JobScheduler cacheManager,
                     WallpaperManager2 wallpaperManager,
                     ConsentBannerManager consentBannerManager,
                     NotificationHelper notificationHelper,
                     ReceiverManager receiverManager,
                     RemovalContext removalContext,
                     MisaBexApplier misaBexApplier,
                     SecurityLogForwarder notifier) {
        this.profileManager = profileManager;
        this.database = database;
        this.enrollmentState = enrollmentState;
        this.sideHelper = sideHelper;
        this.storageCleaner = storageCleaner;
        this.platformManager = platformManager;
        this.pimProfileApplier = pimProfileApplier;
        this.appStateManager = appStateManager;
        this.certificateInstaller = certificateInstaller;
        this.vpnProfileManager = vpnProfileManager;
        this.scepManager = scepManager;
        this.certAccessManager = certAccessManager;
        this.locationCollector = locationCollector;
        this.goodActivation = goodActivation;
        this.wifiProfileManager = wifiProfileManager;
        this.otpManager = otpManager;
        this.initializer = initializer;
        this.cacheManager = cacheManager;
        this.wallpaperManager = wallpaperManager;
        this.consentBannerManager = consentBannerManager;
        this.notificationHelper = notificationHelper;
        this.receiverManager = receiverManager;
        this.removalContext = removalContext;
        this.misaBexApplier = misaBexApplier;
        this.notifier = notifier;
    }

    /**
     * Used on the short path, and on the long path when cleanup is pending or a reboot is needed,
     * after releaseCallback so the job finishes first.
     */
    private void raiseExitEvent() {
        log.logEvent(ReportLogger.debugLevel, Unmanager.class, "Raise unmanage exit event as needed");
        notificationHelper.onUnmanageExitRequired();
    }


    private void unenrollDevice() throws EmaException, ContainerException {
        // The management type is read once, before any cleanup, and drives every branch below and
        // in resetActivation and completeUnmanage.
        String enrollmentType = this.database.getDirectBootManagementType();
        AuditLogger.getInstance().onFlagCleared(5, true, "Device un-enrollment starts");
        ContainerOperations credentialSession = null;
        Intent knoxUnenroll = null;
        // Logs are flushed and the unenroll intent is built before anything is cleared, because
        // buildUnenrollIntent reads BULK_DATA from the database.
        if (initializer.isNormalModeDone()) {
            enrollmentState.sendLogItems();
            notifier.sendSecurityLogs();
            knoxUnenroll = buildUnenrollIntent();
        }
        // Short path: for example an AFW_WORK_SPACE_ONLY type with knoxContainerRemoval false
        // takes this branch only if isAfwManaged accepts it; a workspace-only type always
        // qualifies once knoxContainerRemoval is true.
        if (com.garrobex.emalib.util.ManagementModes.isAfwManaged(enrollmentType)
                || (com.garrobex.emalib.util.ManagementModes.isWorkSpaceOnly(enrollmentType) && this.knoxContainerRemoval)) {
            if ("AFW_FULL_CONTROL".equalsIgnoreCase(enrollmentType) || "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(enrollmentType)) {
                // Audit sync runs only for the two exact AFW type strings and only when audit
                // logging is enabled.
                if (misaBexApplier.isAuditLogEnabled()) this.sideHelper.runAuditSync(false, 0);
            }
            resetActivation(enrollmentType);
            UnmanageTracker.record(this.removalSource);
            clearManagedData();
            applyFeatureUpdate(initializer.isNormalModeDone(), resolveMessage(unmanageReason, unmanageMessage));
            JobExecutor.getInstance().clearQueues();
            releaseCallback();
            raiseExitEvent();
            // Returning here skips profile removal, the unenroll broadcast, component disabling
            // and the service restart.
            return;
        }
        if (this.checkCertificates) {
            try {
                if (this.platformManager.getCredentialStore().getState(false) == CredentialStore.State.LOCKED) {
                    this.log.logEvent(ReportLogger.warningLevel, Unmanager.class, "Certificate store is not ready and cannot be cleared at the moment. Unmanaging canceled.");
                    // Aborts before anything is removed, leaving the device managed.
                    return;
                }
            } catch (Exception exception) {
                this.log.logEvent(ReportLogger.warningLevel, Unmanager.class, "An exception occurred when attempting to get certificate storage state. Unmanaging canceled.");
                return;
            }
        }
        // A restriction manager is obtained only for Knox-space types on blacklisted devices; if
        // that fails, credentialSession stays null and no restart is scheduled below.
        if (com.garrobex.emalib.util.ManagementModes.isKnoxSpace(enrollmentType) && Utils.isBlacklistedDevice()) {
            try {
                credentialSession = this.platformManager.getRestrictionManager();
            } catch (EmaException e) {
                this.log.logEvent(ReportLogger.warningLevel, Unmanager.class, "Cannot get command manager");
                this.log.logException(e);
            }
        }
        if (this.knoxContainerRemoval) {
            // The container id is deleted and saved before the container is destroyed, so the
            // stored profile no longer points at it.
            DirectBootProfile directBootData = (DirectBootProfile) this.database.getProfile(DbEnum.DIRECT_BOOT_DATA);
            directBootData.deleteKnoxContainerId();
            this.database.saveProfile(directBootData);
            this.platformManager.getContainerAccess().destroy();
            this.platformManager.resetCertificateManager();
        }
        // Listeners and observers are stopped before components are removed. An exception from
        // clearManagedData or resetActivation propagates, and unmanageDetailed then returns false.
        clearManagedData();
        removeManagedComponents();
        resetActivation(enrollmentType);
        if (!this.skipFeatures && !this.checkCertificates) {
            UnmanageTracker.record(this.removalSource);
        }
        // isNormalModeDone is passed as the full-unmanage flag, not the fullUnmanage field, which
        // only completeUnmanage reads.
        applyFeatureUpdate(initializer.isNormalModeDone(), resolveMessage(unmanageReason, unmanageMessage));
        completeUnmanage(enrollmentType);
        // Non-null only when normal mode was done and a bulk secret existed when the intent was
        // built.
        if (knoxUnenroll != null) {
            this.platformManager.getActivityLauncher().sendBroadcast(knoxUnenroll);
            this.log.logEvent(ReportLogger.infoLevel, Unmanager.class, "deactivation: ACTION_UNENROLL broadcast sent");
        }
        this.database = this.profileManager.getDb();
        if (credentialSession != null) {
            // Uses loadProfile on the refreshed database and marks that a restart follows
            // deactivation, before handing the reboot message to credentialSession.
            MiscDataProfile miscData = (MiscDataProfile) this.database.loadProfile(DbEnum.MISC_DATA);
            miscData.setRestartAfterDeactivation(true);
            this.database.saveProfile(miscData);
            credentialSession.setAttestationKey("Rebooting due to device unmanage command");
        }
        // Disabling the admin service component happens after all cleanup, and the restart that
        // follows still runs in every long-path case.
        this.platformManager.getComponentToggler().setComponentEnabled(false, EMADeviceAdminService.class);
        if (this.pendingCleanup || this.needsReboot) {
            releaseCallback();
            raiseExitEvent();
        }
        this.profileManager.restart();
    }

    /**
     * A non-empty reason always wins. For example reason "Lost device" returns "Lost device"
     * whatever the message holds. Otherwise the message title selects a resource string, and a
     * null message, null title or unlisted title gives null.
     */
    private String resolveMessage(String reason, UnmanageMessage unmanageMessage) {
        String msg = null;
        if (!TextUtils.isEmpty(reason)) {
            return reason;
        }
        if (unmanageMessage == null) {
            return msg;
        }
        String key = unmanageMessage.getTitle();
        // Needed because a switch on a null String throws NullPointerException.
        if (key == null) {
            return msg;
        }

        switch (key){
            case "compliance.enforcement.action": {
                msg = this.resolveComplianceMessage(unmanageMessage.getMessage());
                break;
            }
            // The message details are returned verbatim and may themselves be null.
            case "admin.console.wipe.work.data":
                msg = unmanageMessage.getDetails();
                break;
            // Two titles share one string by falling through; the work-data pair below works the
            // same way.
            case "directory.sync.delete.corp.full.data" :
            case "afw.delete.device" : {
                msg = this.platformManager.getResourceProvider().getString(R.string.unmanage_message_delete_full_data);
                break;
            }
            case "directory.sync.delete.work.data":
            case "afw.delete.work.data": {
                msg = this.platformManager.getResourceProvider().getString(R.string.unmanage_message_delete_only_work_data);
                break;
            }
        }

        return msg;
    }

    /**
     * Maps a compliance key to a localized string. Matching is exact and case-sensitive, so
     * "hwRestriction" must keep its camel case, and a null or unknown key returns null.
     */
    private String resolveComplianceMessage(String key) {
        String result = null;
        if (key == null) {
            return result;
        }

        switch (key) {
                case "blacklistedappsinstalled": {
                    result = this.platformManager.getResourceProvider().getString(R.string.unmanage_message_blacklisted_appsinstalled);
                    break;
                }
                case "requiredsecuritypatchlevel": {
                    result = this.platformManager.getResourceProvider().getString(R.string.unmanage_message_required_security_patch_level);
                    break;
                }
                case "requiredapplication": {
                    result = this.platformManager.getResourceProvider().getString(R.string.unmanage_message_required_application);
                    break;
                }
                case "safetynetattestationfailed": {
                    // getProfile may return null here, which the check below treats as not
                    // triggered.
                    DirectBootProfile directBootData = (DirectBootProfile) this.database.getProfile(DbEnum.DIRECT_BOOT_DATA);
                    boolean isSafetynet = (
                        directBootData != null &&
                            directBootData.getSafetyNetAttestationTriggered());
                    // The safety-net text is used only when the stored flag is set; otherwise the
                    // play-integrity text is shown.
                    result = isSafetynet ?
                            this.platformManager.getResourceProvider().getString(R.string.unmanage_message_safetynet_attestation_failed) :
                            this.platformManager.getResourceProvider().getString(R.string.unmanage_message_playintegrity_attestation_failed);
                    break;
                }
                case "jailbroken": {
                    result = this.platformManager.getResourceProvider().getString(R.string.unmanage_message_jailbroken);
                    break;
                }
                case "lastcontacttime": {
                    result = this.platformManager.getResourceProvider().getString(R.string.unmanage_message_last_contact_time);
                    break;
                }
                case "restrictedosversion": {
                    result = this.platformManager.getResourceProvider().getString(R.string.unmanage_message_restricted_os_version);
                    break;
                }
                case "password": {
                    result = this.platformManager.getResourceProvider().getString(R.string.unmanage_message_required_password);
                    break;
                }
                case "nonassignedapplication": {
                    result = this.platformManager.getResourceProvider().getString(R.string.unmanage_message_non_assigned_application);
                    break;
                }
                case "hwRestriction": {
                    result = this.platformManager.getResourceProvider().getString(R.string.unmanage_message_hw_restriction);
                    break;
                }
            }
        return result;
    }

    /**
     * Returns null unless the device is a bulk enrollment with a non-empty UMC secret, and a null
     * result means no broadcast is sent later.
     */
    private Intent buildUnenrollIntent() {
        Intent msg = null;
        String umcSecret = null;
        BulkProfile bulkData = (BulkProfile) this.database.getProfileByType(DbEnum.BULK_DATA);
        if (bulkData != null && bulkData.isBulkEnrollment()) {
            umcSecret = bulkData.getUMCSecret();
        }
        if (!TextUtils.isEmpty(umcSecret)) {
            msg = new Intent("com.sec.enterprise.knox.intent.action.UNENROLL");
            msg.putExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET", umcSecret);
            Bundle extras = new Bundle();
            try {
                String deviceId = this.platformManager.getDeviceInfo().getDeviceId();
                msg.putExtra("com.sec.enterprise.knox.intent.extra.DEVICE_ID", deviceId);
            } catch (SecurityException e) {
                this.log.logEvent(ReportLogger.infoLevel, Unmanager.class, "during bulk-unenrollment: lacks permission to get device info");
                msg.putExtra("com.sec.enterprise.knox.intent.extra.DEVICE_ID", "");
            }
            extras.putString("com.sec.enterprise.knox.intent.extra.APP_SECRET", umcSecret);
        }
        return msg;
    }

    /**
     * Shared by both paths. None of these calls is guarded, so a throw aborts the whole
     * unenrollment with a false result.
     */
    private void clearManagedData() {
        this.cacheManager.cancelAllPolls();
        this.storageCleaner.unregisterListener();
        this.enrollmentState.stopCallLogObserver();
        this.enrollmentState.stopSmsObserver();
        this.receiverManager.stop();
    }

    /**
     * Most steps have their own catch so one failure does not stop the rest. releaseResources,
     * removeLegacyCertificates, clearAliases and clearEnterpriseWallpaper have none, and a throw
     * from them propagates to the caller.
     */
    private void removeManagedComponents() {
        try {
            this.pimProfileApplier.removeActiveSyncProfiles(false);
        } catch (Exception exception) {
            this.log.logException(exception);
        }
        this.notificationHelper.releaseResources();
        try {
            this.appStateManager.removeAssignedApps(true);
        } catch (RuntimeException exception) {
            this.log.logEventWithCause(ReportLogger.warningLevel, Unmanager.class, "Couldn't remove assigned applications", exception);
        }
        try {
            this.vpnProfileManager.removeAllVpnProfiles();
        } catch (RuntimeException err) {
            this.log.logEventWithCause(ReportLogger.warningLevel, Unmanager.class, "Couldn't remove vpn profiles", err);
        }
        this.certificateInstaller.removeLegacyCertificates();
        // scepManager may be null when injected; the missing manager is logged, and the remaining
        // steps still run.
        if (this.scepManager != null) {
            try {
                this.scepManager.deleteAllProfiles();
            } catch (Exception e) {
                this.log.logException(e);
            }
        } else {
            this.log.logEvent(ReportLogger.warningLevel, Unmanager.class, "Couldn't delete SCEP CA profiles");
        }
        this.certAccessManager.clearAliases();
        this.wallpaperManager.clearEnterpriseWallpaper();
        // These steps share one catch. A failure in any of them skips every step after it,
        // including the database clears and the commit. If clearLocationProfile throws, needsReboot
        // keeps its previous value.
        try {
            this.locationCollector.clearLocationProfile();
            this.needsReboot = this.goodActivation.isDynamicsActivated();
            this.wifiProfileManager.deleteAllWifiProfiles();
            this.otpManager.removeProfile();
            this.consentBannerManager.removeConsentBanner();
            this.removalContext.reset();
            OrganizationInfoProcessor organizationInfoProcessor = new OrganizationInfoProcessor(this.database, ConfigTaskIdEnum.CONFIG_ORGANIZATION_INFO_TASK_ID);
            organizationInfoProcessor.deleteAllProfiles();
            new LegacyCleaner().run();
            this.database.clearProfiles(DbEnum.KIOSK_MODE);
            this.log.logEvent(ReportLogger.infoLevel, Unmanager.class, "KioskMode profile successfully deleted.");
            this.database.clearProfiles(DbEnum.EMAIL);
            this.log.logEvent(ReportLogger.infoLevel, Unmanager.class, "Email profile successfully deleted.");
            this.database.clearSyncProfiles();
            this.enrollmentState.stopCallLogObserver();
            this.database.getLogAccess().deleteLogsByApp("phone");
            this.database.getLogAccess().clearMiscProperties();
        } catch (Exception exception) {
            this.log.logException(exception);
        }
    }

    /**
     * The folder lives under the device cache directory.
     */
    private void deleteApkFolder() {
        File apkFolder = ApkFileUtils.getDownloadFolder(this.platformManager.getDeviceInfo().getCacheDir().getPath());
        // A null folder throws NullPointerException, which escapes completeUnmanage after
        // setActivated(false) and makes unmanageDetailed return false.
        Objects.requireNonNull(apkFolder);
        if (apkFolder.exists()) {
            // The delete result is only logged, so a partial delete does not stop the
            // unenrollment.
            boolean result = Utils.deleteRecursively(apkFolder);
            if (result) {
                this.log.logEvent(ReportLogger.infoLevel, Unmanager.class, "Successfully deleted apk download folder");
            } else {
                this.log.logEvent(ReportLogger.warningLevel, Unmanager.class, "Cannot delete apk download folder");
            }
        }
    }

    /**
     * Finishes the pending job with false, and does nothing when no handler was passed, as through
     * unmanage or unmanageQuick.
     */
    private void releaseCallback() {
        if (this.completionHandler != null) {
            this.initializer.finishJob(this.completionHandler, false);
        }
    }

    /**
     * Database reset failures are logged and swallowed, so the steps after it still run.
     */
    private void applyFeatureUpdate(boolean isFullUnmanage, String compMessage) {
        try {
            DatabaseReset.clearDatabase(isFullUnmanage, compMessage);
        } catch (Exception exception) {
            this.log.logException(exception);
        }
    }

    /**
     * Called only on the long path, after profiles are removed and activation is reset.
     */
    private void completeUnmanage(String enrollmentType) {
        this.platformManager.setActivated(false);
        deleteApkFolder();
        // clearGdData reports whether cleanup remains pending; NON_MDM_BB2FA always counts as none
        // pending.
        this.pendingCleanup = this.platformManager.clearGdData();
        if ("NON_MDM_BB2FA".equalsIgnoreCase(enrollmentType)) {
            this.pendingCleanup = false;
        }
        // onUnmanage is called only for a full unmanage with no pending cleanup on a device that
        // is not AFW_USER_PRIVACY.
        boolean allowDeviceCount = (!this.pendingCleanup && this.fullUnmanage && !"AFW_USER_PRIVACY".equalsIgnoreCase(enrollmentType));
        if (allowDeviceCount) {
            this.notificationHelper.onUnmanage();
        }
        this.log.logEvent(ReportLogger.infoLevel, Unmanager.class, "Unmanage is done");
    }

    /**
     * The string becomes the reason with no UnmanageMessage, so a non-empty value is used as the
     * message text as is.
     */
    public boolean unmanage(boolean isFullUnmanage, boolean skipFeatures, boolean checkCertificates, UnmanageReason unmanageType, String unmanageMessage) {
        return unmanageDetailed(isFullUnmanage, skipFeatures, checkCertificates, unmanageType, null, unmanageMessage, null);
    }

    /**
     * Overwrites every per-call field before starting, so nothing leaks from the previous call
     * except needsReboot and pendingCleanup.
     */
    public boolean unmanageDetailed(boolean isFullUnmanage, boolean skipFeatures, boolean checkCertificates, UnmanageReason unmanageType, UnmanageMessage message,
                            String reason, Job.CompletionHandler completionHandler) {
        // equals on the enum; a null reason simply yields false.
        this.knoxContainerRemoval = (unmanageType != null && unmanageType.equals(UnmanageReason.KNOX_CONTAINER_REMOVAL));
        this.fullUnmanage = isFullUnmanage;
        this.skipFeatures = skipFeatures;
        this.checkCertificates = checkCertificates;
        this.removalSource = unmanageType;
        this.unmanageMessage = message;
        this.unmanageReason = reason;
        this.completionHandler = completionHandler;
        // Returns true whenever unenrollDevice returns normally, including the early returns for
        // the certificate-store check; any Exception, runtime ones included, yields false.
        try {
            unenrollDevice();
            return true;
        } catch (Exception err) {
            return false;
        }
    }

    /**
     * Passes a null reason and, through unmanage, a null message, so resolveMessage yields null.
     */
    public boolean unmanageQuick(boolean isFullUnmanage, boolean skipFeatures, boolean checkCertificates, UnmanageReason unmanageType) {
        return unmanage(isFullUnmanage, skipFeatures, checkCertificates, unmanageType, null);
    }

    /**
     * Public and also called from both unenroll paths. For AFW_FULL_CONTROL below Android 11 (API
     * R), it calls the remote service's getDefaults instead of writing local state, and a
     * RemoteException is only logged.
     */
    public void resetActivation(String enrollmentType) {
        if ("AFW_FULL_CONTROL".equalsIgnoreCase(enrollmentType) && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            try {
                this.profileManager.getServiceConnection().getService().getDefaults();
            } catch (RemoteException e) {
                this.log.logEventWithCause(ReportLogger.warningLevel, Unmanager.class, "Failed to remove activation state from personal side", e);
            }
        } else {
            // loadProfile's result is used without a null check. The stored status and the
            // ActivationChecker singleton are both set to not activated so they agree.
            DirectBootProfile directBootData = (DirectBootProfile) this.database.loadProfile(DbEnum.DIRECT_BOOT_DATA);
            directBootData.setActivationStatus(ActivationState.NOT_ACTIVATED);
            this.database.saveProfile(directBootData);
            ActivationChecker.getInstance().setActivated(false);
        }
    }
}
