/*
 * Runs one cycle of a repeating device info poll. In both AFW modes a cycle first saves the policy
 * version; a device owner in full control mode ends the cycle there. It then uploads device status
 * and the other info types. On success it updates a workspace lock flag, and without an FCM
 * registration id it schedules a command poll. Most paths then refresh Wi-Fi, sync accounts,
 * location, tokens, profiles, security logs and notifications. The cycle returns false only on an
 * UNAUTHORIZED or GONE response; every other path returns true.
 */
package app.jobs;

import activation.PasswordTokenHandler;

import app.ServiceContainer;
import app.device2.ServiceException;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.garrobex.emalib.util.ManagementModes;

import deviceinfo.DeviceReporter.InfoType;
import deviceinfo.DeviceInfoManager;
import deviceinfo.DeviceInfoResult;

import logging.ReportLogger;

import java.util.Arrays;
import java.util.Collections;

/**
 * Periodically uploads device info to the server.
 */
public class DeviceInfoPollJob extends PollJob {
    private final ReportLogger jobLogger;
    private final Db db;
    /**
     * Uploads lists of info types and merges their results. It is used only by sendDeviceInfo.
     */
    private final DeviceInfoManager sender;

    public DeviceInfoPollJob(Context context, Db db, DeviceInfoManager sender,
                             Job.CompletionHandler completionHandler, JobPriority priority) {
        super(JobType.DEVICE_INFO_POLL, completionHandler, priority);
        this.jobLogger = ReportLogger.getInstance();
        this.db = db;
        this.sender = sender;
    }

    /**
     * Success needs both the Boolean flag and a SUCCESS result code. A true flag with any other
     * code counts as a failure.
     */
    private boolean isUploadSuccessful(Pair<Boolean, DeviceInfoResult> result) {
        return result.first && result.second.getResultCode() == DeviceInfoResult.ResultCode.SUCCESS;
    }

    private boolean pollDeviceInfo() {
        final String managementMode = db.getManagementMode();

        // Both AFW modes save the current policy version to the session store first.
        if ("AFW_FULL_CONTROL".equalsIgnoreCase(managementMode)
                || "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(managementMode)) {
            final int policyVersion = ServiceContainer.getInstance().getSettings().getPolicyVersion();
            ServiceContainer.getInstance().getSessionStore().savePolicyVersion(policyVersion);

            if ("AFW_FULL_CONTROL".equalsIgnoreCase(managementMode)) {
                // A device owner in full control mode ends the cycle here with true, skipping
                // permissions, upload and every refresh step.
                if (ServiceContainer.getInstance().getPlatformManager().isDeviceOwner()) {
                    return true;
                }
            }
        }

        // Reached in all other modes, in work-space-only mode, and in full control mode when not
        // device owner.
        ServiceContainer.getInstance().getPermissionRequester().refreshPermissions();

        if (!ServiceContainer.getInstance().getPlatformManager().getDeviceInfo().isConnected()) {
            // skip the upload without network connectivity
            return true;
        }

        PasswordTokenHandler handler = null;
        try {
            handler = ServiceContainer.getInstance().getAuthHelper();
            // A ServiceException from token generation is only logged, and the cycle still goes on
            // to the upload.
            handler.ensureTokens();
        } catch (ServiceException e) {
            logger.log(ReportLogger.warningLevel, DeviceInfoPollJob.class,
                    "Error occurred generating the password reset token: " + e.getMessage());
        }

        final Pair<Boolean, DeviceInfoResult> deviceStatusResult = sendDeviceInfo();
        if (isUploadSuccessful(deviceStatusResult)) {
            jobLogger.log(ReportLogger.debugLevel, DeviceInfoPollJob.class,
                    "device info server upload complete, scheduling command request poll");
            // The lock flag check runs only after a successful upload.
            applyWorkspaceLockCap();

            // command requests are polled if no FCM registration id is available
            final EnrolProfile profile = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);
            // Without an FCM registration id, command requests are pulled instead, scheduled after
            // 4 * 60 = 240 seconds. With an id present, no command poll is
            // scheduled here.
            if (TextUtils.isEmpty(profile.getFCMRegistrationId())) {
                jobScheduler.schedulePollIn(JobType.COMMAND_POLL, 4 * 60 * 1000L);
            }
        } else if ((deviceStatusResult.second.getResultCode() == DeviceInfoResult.ResultCode.UNAUTHORIZED)
                || (deviceStatusResult.second.getResultCode() == DeviceInfoResult.ResultCode.GONE)) {

            jobLogger.log(ReportLogger.warningLevel, DeviceInfoPollJob.class,
                    "recognized server unauthorized response - polling stopped");

            // On this path one command poll is still scheduled, and all refresh steps below are
            // skipped by returning false.
            jobScheduler.schedulePoll(JobType.COMMAND_POLL);

            return false;

        } else {
            // Any other result code is logged at debug level and then falls through to the same
            // refresh steps as a success.
            jobLogger.log(ReportLogger.debugLevel, DeviceInfoPollJob.class,
                    "no device info to upload, processing complete");
        }

        // From here on, the steps run after a successful upload, after a non-auth failure, and
        // after the early return when offline is not taken.
        ServiceContainer.getInstance().getWifiProfileManager().checkChangedProfiles();

        ServiceContainer.getInstance().getPimProfileApplier().reapplyAllActiveSyncAccounts(false);

        ServiceContainer.getInstance().getLocationTracker().refreshIfPermitted();

        // Resume paused app downloads.
        jobScheduler.schedulePoll(JobType.APPS_RESUMEDOWNLOAD_JOB);

        // Reuses the auth helper fetched before the upload.
        handler.saveTokensIfStorageUnsupported();
        handler.syncTokenStatusFlags();

        ServiceContainer.getInstance().getProfileRegistry().reloadProfiles();
        ServiceContainer.getInstance().getSecurityLogForwarder().sendSecurityLogs();
        ServiceContainer.getInstance().getLocationTracker().sendLocationHistory();

        ServiceContainer.getInstance().getNotificationHelper().onProfilesChanged();
        ServiceContainer.getInstance().getNotificationHelper().checkApplicationsChanged();
        return true;
    }

    /**
     * Uploads in two batches: DEVICE_STATUS alone, then five other info types. Token status flags
     * are synced right after a successful status upload, before the second batch is sent. The
     * merged pair is what the caller branches on, so the second batch also affects the outcome.
     */
    private Pair<Boolean, DeviceInfoResult> sendDeviceInfo() {
        Pair<Boolean, DeviceInfoResult> deviceStatusResult = sender.sendInfo(Collections.singletonList(InfoType.DEVICE_STATUS));

        if (isUploadSuccessful(deviceStatusResult)) {
            ServiceContainer.getInstance().getAuthHelper().syncTokenStatusFlags();
        }

        Pair<Boolean, DeviceInfoResult> serverDeviceInfoResult = sender.sendInfo(Arrays.asList(
                InfoType.APPLICATION_INFO,
                InfoType.DEVICE_CAPABILITIES,
                InfoType.NOTIFICATION_REGISTRATION,
                InfoType.SOFTWARE_INFO,
                InfoType.HARDWARE_INFO));

        final Pair<Boolean, DeviceInfoResult> mergedResult = sender.mergeResults((Pair) deviceStatusResult, (Pair) serverDeviceInfoResult);
        jobLogger.log(ReportLogger.debugLevel, DeviceInfoPollJob.class,
                "device info upload result: " + mergedResult.second);

        return mergedResult;
    }

    /**
     * Moves the legacy lock status from UNLOCKED to UNLOCKED_NEW_CAP_SENT and saves it. This
     * happens only when all four hold: AFW management, a premium license type, server hard-lock
     * support, and a status still at UNLOCKED. Repeat calls change nothing while the status stays
     * at the new value.
     */
    private void applyWorkspaceLockCap() {
        DirectBootProfile profile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        ServerCapabilitiesProfile serverCapabilitiesProfile = (ServerCapabilitiesProfile) db.getProfile(DbEnum.SERVER_CAPABILITIES);
        MiscDataProfile miscDataProfile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);

        if (ManagementModes.isAfwManaged(db.getManagementMode()) &&
                KnoxLicenseKeyType.isPremium(profile.getKnoxLicenseType()) &&
                serverCapabilitiesProfile.isKnoxWorkspaceHardLockSupported() &&
                (miscDataProfile.getLegacyWorkspaceLockStatus() == MiscDataProfile.WorkspaceLockState.UNLOCKED)) {

            miscDataProfile.setLegacyWorkspaceLockStatus(MiscDataProfile.WorkspaceLockState.UNLOCKED_NEW_CAP_SENT);

            db.saveProfile(miscDataProfile);
        }
    }

    @Override
    protected boolean shouldContinue() {
        try {
            // The gate is closed before the cycle and reopened in finally, so an exception in
            // pollDeviceInfo cannot leave it closed.
            jobGate.close();
            return pollDeviceInfo();
        } finally {
            jobGate.open();
        }
    }

    @Override
    protected boolean isModeAllowed() {
        // Allowed in every management mode, because mode-specific handling happens inside
        // pollDeviceInfo.
        return true;
    }

    @Override
    protected String getJobName() {
        return "DeviceInfoPollJob";
    }

    @Override
    protected long getPollIntervalMillis() {
        final DirectBootProfile profile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        // The period in seconds is converted to milliseconds. The long cast comes before the
        // multiply so large second counts cannot overflow int.
        final long millis = ((long) profile.getCommandPollCyclePeriodSeconds()) * 1000L;

        // Capped at 900000 ms, which is 15 minutes. Example: 600 s gives 600000 ms, while 3600 s
        // gives 3600000 ms, which is capped to 900000.
        return millis > 900000L ? 900000L : millis;
    }
}
