/*
 * Turns the work space off and on by keeping a list of disable-reason strings in the
 * WORKSPACE_APP_DATA profile. disableWorkspace records which restricted apps the package disabler
 * reports as disabled, stores the reason and notifies the user. removeDisableReason drops a
 * reason; once none remain, it hands the recorded apps back to the package disabler and clears the
 * notice. Both methods schedule a DEVICE_INFO_POLL job. requireBisReauthentication disables with
 * BIS and prompts the user, while enableWorkspace clears that flag and removes BIS, so the work
 * space returns only if no other reason is left.
 */
package com.garrobex.ema.service.core.applications;

import app.jobs.JobRequest;
import app.jobs.JobScheduler;
import app.jobs.JobType;

import android.content.Intent;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.persistence.WorkspaceAppsDataProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.ui.bis.BisConfirmWorkspaceCredentialsActivity;
import com.brarovia.mobilefusion.client.R;

import notifications.NotificationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import app.config.ActivityLauncher;

import compliance.AppRestrictionRule;

import z.EmaException;

import logging.ReportLogger;

/**
 * This class is responsible for enabling/disabling workspace
 */
public class WorkspaceManager {
    private final ReportLogger logger = ReportLogger.getInstance();
    private final Db db;
    private final PlatformManager platformManager;
    private final AppRestrictionRule appRestrictionRule;
    private final NotificationHelper notificationHelper;
    private final JobScheduler jobScheduler;

    public WorkspaceManager(Db db, PlatformManager platformManager, AppRestrictionRule appRestrictionRule, NotificationHelper notificationHelper, JobScheduler jobScheduler) {
        this.db = db;
        this.platformManager = platformManager;
        this.appRestrictionRule = appRestrictionRule;
        this.notificationHelper = notificationHelper;
        this.jobScheduler = jobScheduler;
    }

    /**
     * Compares against the stored reasonName case-sensitively, e.g. "bis" matches BIS but "BIS"
     * does not.
     */
    private static boolean matchesReason(DisableReason reason, String otherReason) {
        return otherReason.equals(reason.reasonName);
    }

    /**
     * Maps a stored reason string to its notification text resource. A string matching no
     * DisableReason makes requireNonNull throw NullPointerException.
     */
    private static Integer getReasonStringId(String reasonString) {
        return Objects.requireNonNull(DisableReason.valueOfReason(reasonString)).reasonDescriptionStringId;
    }

    private boolean hasWorkspaceState(WorkspaceAppsDataProfile profile) {
        return !profile.getWorkspaceState().isEmpty();
    }

    /**
     * Returns "" when no profile exists. Otherwise it joins the reasons with commas, e.g. ["uem",
     * "bis"] gives "uem,bis".
     */
    public String getWorkspaceStateString() {
        WorkspaceAppsDataProfile profile = (WorkspaceAppsDataProfile) db.getProfile(DbEnum.WORKSPACE_APP_DATA);
        if (profile == null) {
            return "";
        }
        return String.join(",", profile.getWorkspaceState());
    }

    public void enableWorkspace() throws EmaException {
        platformManager.getNotifier().cancelNotification(null, 23);
        final MiscDataProfile miscDataProfile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
        // The flag is cleared before the BIS reason is removed. If ADMIN or COMPLIANCE is still
        // stored, the work space stays disabled.
        miscDataProfile.setBisUserReAuthenticationRequired(false);
        db.saveProfile(miscDataProfile);
        removeDisableReason(DisableReason.BIS);
    }

    public void notifyIfDisabled() {
        WorkspaceAppsDataProfile profile = (WorkspaceAppsDataProfile) db.getProfile(DbEnum.WORKSPACE_APP_DATA);
        if (profile == null) {
            logger.log(ReportLogger.debugLevel, WorkspaceManager.class, "There is no Workspace db profile, do not show notification");
            return;
        }
        // Each stored reason string becomes its resource id, and an unknown string throws at this
        // step.
        final List<Integer> reasonStringIds = profile.getWorkspaceState()
                .stream()
                .map(WorkspaceManager::getReasonStringId)
                .collect(Collectors.toList());
        // An empty list means no reason is stored and the work space is enabled, so no
        // notification is shown.
        if (reasonStringIds.isEmpty() || reasonStringIds.contains(0)) {
            logger.log(ReportLogger.debugLevel, WorkspaceManager.class, "Workspace is not disabled, there are no disabling reasons, so do not show notification");
            return;
        }
        notificationHelper.showDisableWorkspaceNotification(reasonStringIds);
    }

    public void removeDisableReason(DisableReason reason) throws EmaException {
        WorkspaceAppsDataProfile profile = (WorkspaceAppsDataProfile) db.loadProfile(DbEnum.WORKSPACE_APP_DATA);
        final List<String> workspaceReasons = profile.getWorkspaceState();
        // removeIf drops every entry equal to the reason's name, duplicates included. A reason
        // that is not in the list leaves the list unchanged.
        workspaceReasons.removeIf(currentReason -> matchesReason(reason, currentReason));
        profile.setWorkspaceState(workspaceReasons);
        // Apps are handed back only when the last reason goes. The recorded list is then emptied,
        // so a later re-enable does not pass the same apps again.
        if (workspaceReasons.isEmpty()) {
            platformManager.getPackageDisabler().updateDisabledApps(profile.getDisabledApplications(), appRestrictionRule.getRestrictedApps());
            profile.setDisabledApplications(new ArrayList<>());
            notificationHelper.clearDisableWorkspaceNotice();
            logger.log(ReportLogger.infoLevel, WorkspaceManager.class, "Enable workspace");
        } else {
            logger.log(ReportLogger.debugLevel, WorkspaceManager.class, "Workspace is not enabled, remaining reasons: " + Arrays.toString(workspaceReasons.toArray()));
        }
        // The poll is scheduled whether or not the work space became enabled, and the profile is
        // saved after it.
        jobScheduler.scheduleJob(new JobRequest(JobType.DEVICE_INFO_POLL));
        db.saveProfile(profile);
    }

    public void disableWorkspace(DisableReason reason) throws EmaException {
        // Taken before the state changes: the restricted apps that the package disabler reports as
        // disabled.
        final List<String> workspaceDisabledApplications = platformManager.getPackageDisabler().getDisabledApplications(appRestrictionRule.getRestrictedApps());
        WorkspaceAppsDataProfile appDataProfile = (WorkspaceAppsDataProfile) db.loadProfile(DbEnum.WORKSPACE_APP_DATA);
        appDataProfile.setDisabledApplications(workspaceDisabledApplications);
        appDataProfile.setWorkspaceState(reason.reasonName);
        db.saveProfile(appDataProfile);
        logger.log(ReportLogger.infoLevel, WorkspaceManager.class, "Disable workspace, reason: " + reason);
        // notifyIfDisabled lists every stored reason in the notification, not only this one.
        notifyIfDisabled();
        jobScheduler.scheduleJob(new JobRequest(JobType.DEVICE_INFO_POLL));
    }

    /**
     * Does nothing while no reason is stored. Otherwise it refreshes the recorded list of disabled
     * restricted apps that removeDisableReason later hands back.
     */
    void redisableIfAppsChanged() throws EmaException {
        WorkspaceAppsDataProfile profile = (WorkspaceAppsDataProfile) db.loadProfile(DbEnum.WORKSPACE_APP_DATA);
        if (!hasWorkspaceState(profile)) {
            return;
        }
        final List<String> workspaceDisabledApplications = platformManager.getPackageDisabler().getDisabledApplications(appRestrictionRule.getRestrictedApps());
        profile.setDisabledApplications(workspaceDisabledApplications);
        db.saveProfile(profile);
        logger.log(ReportLogger.infoLevel, WorkspaceManager.class, "Re-Disable workspace as apps were changed");
    }

    public void requireBisReauthentication() throws EmaException {
        disableWorkspace(DisableReason.BIS);
        final MiscDataProfile miscDataProfile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
        miscDataProfile.setBisUserReAuthenticationRequired(true);
        db.saveProfile(miscDataProfile);
        final String activationType = db.getActivationType();

        // The activation type is compared ignoring case. A work-space-only activation opens the
        // credentials screen directly, and any other type gets a notification instead.
        if ("AFW_WORK_SPACE_ONLY".equalsIgnoreCase(activationType)) {
            final ActivityLauncher activityLauncher = platformManager.getActivityLauncher();
            Intent intent = activityLauncher.createIntent(BisConfirmWorkspaceCredentialsActivity.class);
            intent.putExtra("activationType", activationType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityLauncher.startOrDeferActivity(intent, false);
        } else {
            notificationHelper.showBisReauthNotification(activationType);
        }
    }

    public enum DisableReason {
        COMPLIANCE("client-compliance", R.string.disable_workspace_compliance_reason_notification),
        ADMIN("uem", R.string.disable_workspace_admin_reason_notification),
        BIS("bis", R.string.disable_workspace_bis_reason_notification);
        public final String reasonName;
        public final int reasonDescriptionStringId;

        DisableReason(String reasonName, int reasonDescriptionStringId) {
            this.reasonName = reasonName;
            this.reasonDescriptionStringId = reasonDescriptionStringId;
        }

        /**
         * Matches reasonName exactly and case-sensitively, and returns null when nothing matches.
         */
        static DisableReason valueOfReason(String reason) {
            for (DisableReason disableReason : values()) {
                if (disableReason.reasonName.equals(reason)) {
                    return disableReason;
                }
            }

            return null;
        }
    }
}
