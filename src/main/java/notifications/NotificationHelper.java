/*
 * Builds the client's status-bar notifications from string resources and fixed numeric ids, and
 * cancels them by id, by tag, or all at once. Nearly every show path ends in postNotification.
 * That method posts through the platform notifier when isNotificationAllowed() holds and the
 * default channel is enabled. Otherwise, while the app is in the foreground, it fires the notice's
 * content intent or opens DialogInfoActivity. Several entry points first hand an action string to
 * the notifier and post their own notice only when that call returns false. Show and clear methods
 * pair up through shared ids (1 compliance, 11 smart credentials, 20 install progress), and the
 * BB2FA path schedules a job to remove its notice after a timeout.
 */
package notifications;

import app.jobs.JobScheduler;
import app.jobs.JobType;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.applications.AppManagerActivity;
import com.garrobex.ema.service.platform.knox.applications.AppKnoxManagerActivity;
import com.garrobex.ema.ui.DialogInfoActivity;
import com.garrobex.ema.ui.ObsoleteUpgradeActivity;
import com.garrobex.ema.ui.SplashScreenActivity;
import com.garrobex.ema.ui.applications.ApplicationsActivity;
import com.garrobex.ema.ui.applications.SSAMActivity;
import com.garrobex.ema.ui.bb2fa.BB2faAuthActivity;
import com.garrobex.ema.ui.bis.BisConfirmWorkspaceCredentialsActivity;
import com.garrobex.ema.ui.certificate_password.CertificatePasswordActivity;
import com.garrobex.ema.ui.entrust.SmartCredentialListActivity;
import com.garrobex.ema.ui.notifications.ComplianceFakeActivity;
import com.garrobex.ema.ui.notifications.GoodNotificationActivity;
import com.garrobex.ema.ui.notifications.LocationNotificationActivity;
import com.garrobex.ema.ui.notifications.PlayServicesUpdateNotificationActivity;
import com.garrobex.ema.ui.notifications.PlayStoreUpdateNotificationActivity;
import com.garrobex.ema.ui.permissions.PermissionProcessActivity;
import com.garrobex.emalib.util.ErrorCode;
import com.brarovia.mobilefusion.client.R;

import appmanager.ApplicationEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Creates and cancels the client's notifications, falling back to in-app dialogs when notifications cannot be
 * posted.
 */
public class NotificationHelper
{
    /**
     * Read only for the activation type, which isNotificationAllowed and
     * showAppsAssignedNotification compare case-insensitively against fixed strings.
     */
    private final Db db;
    private final PlatformManager platformManager;
    /**
     * Used solely by onBB2faAuthRequest to schedule the job that removes the BB2FA notice once its
     * timeout passes.
     */
    private final JobScheduler scheduler;

    public NotificationHelper(final Db db, final PlatformManager platformManager, final JobScheduler scheduler)
    {
        this.db = db;
        this.platformManager = platformManager;
        this.scheduler = scheduler;
    }

    /**
     * Sends the action, with the bundle as extras, as a broadcast through the notifier. Callers
     * treat a true result as the action being handled elsewhere and then post nothing themselves.
     */
    private boolean hasPendingActionInternal(final String action, final Bundle extra)
    {
        return platformManager.getNotifier().sendBroadcast(action, extra);
    }
    
    /**
     * This overload does not broadcast; it asks the notifier whether the channel named by the
     * action string is blocked. Callers skip their own notice when it returns true.
     */
    private boolean hasPendingActionInternal(final String action)
    {
        return platformManager.getNotifier().isChannelBlocked(action);
    }

    /**
     * The bundle chooses the check: a null bundle uses the channel-blocked query, while a non-null
     * bundle is broadcast with the action. In both cases a false result posts the applications
     * notice. onAppsRequireAttentionNow reaches this with null; the three bundle-taking entry
     * points pass their bundle through unchanged.
     */
    private void showAppsRequireAttentionIfNeeded(final Bundle bundle)
    {
        final boolean needed;

        if (bundle == null)
        {
            needed = !hasPendingActionInternal("ACTION.APPS.REQUIRE.ATTENTION");
        }
        else
        {
            needed = !hasPendingActionInternal("ACTION.APPS.REQUIRE.ATTENTION", bundle);
        }

        if (needed)
        {
            showApplicationsNotification(bundle);
        }
    }

    private void showCertInstallNotification(final PendingIntent pendingIntent)
    {
        // Posted under id 6, which clearPendingCertificateNotice cancels together with id 17. The
        // content intent is whatever the caller of onCertInstallNotification supplied.
        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext().getString(R.string.app_name))
                .setContent(platformManager.getContext().getString(R.string.cert_install_notification_bar_message))
                .setTicker(platformManager.getContext().getString(R.string.cert_install_notification_bar_title))
                .setNotificationId(6)
                .setContentIntent(pendingIntent);

        postNotification(builder);
    }

    private void showApplicationsNotification(final Bundle bundle)
    {
        // CLEAR_TOP brings an existing ApplicationsActivity forward instead of stacking another.
        // The optional bundle rides along as extras. The PendingIntent uses request code 0 with
        // FLAG_UPDATE_CURRENT, and the notice goes out under id 8 as non-ongoing.
        final Intent applicationIntent = platformManager.getActivityLauncher().createIntent(ApplicationsActivity.class);
        applicationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (bundle != null)
        {
            applicationIntent.putExtras(bundle);
        }

        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext().getString(R.string.app_name))
                .setContent(platformManager.getContext().getString(R.string.app_action_notification_bar_message))
                .setTicker(platformManager.getContext().getString(R.string.app_action_notification_bar_title))
                .setNotificationId(8)
                .setContentIntent(platformManager.getActivityLauncher()
                        .createActivityPendingIntent(0, applicationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing2(false);

        postNotification(builder);
    }

    private void showGoodNotification(final Bundle bundle)
    {
        // Posted under id 4. The bundle's extras reach GoodNotificationActivity through
        // pendingIntentFor; the no-argument onGoodChanged passes Bundle.EMPTY, so that path adds
        // no extras.
        final String text = platformManager.getContext().getString(R.string.good_notification_bar_message);

        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext().getString(R.string.app_name))
                .setContent(text)
                .setTicker(platformManager.getContext().getString(R.string.good_notification_bar_title))
                .setNotificationId(4)
                .setContentIntent(pendingIntentFor(GoodNotificationActivity.class, bundle));

        postNotification(builder);
    }

    private void showWorkProfileDisabledNotification()
    {
        // Id 12 has no content intent, so when notifications are not allowed the foreground
        // fallback is the plain dialog. onWorkProfileChanged(true) removes this notice by
        // cancelling id 12.
        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext().getString(R.string.work_profile_disabled_notification_title))
                .setContent(platformManager.getContext().getString(R.string.work_profile_disabled_notification_message))
                .setTicker(platformManager.getContext().getString(R.string.work_profile_disabled_notification_message))
                .setNotificationId(12);

        postNotification(builder);
    }

    private void showDynamicsMigrationNotification()
    {
        // Id 22, which clearDynamicsMigrationNotice cancels; tapping it opens
        // SplashScreenActivity.
        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext().getString(R.string.app_name))
                .setContent(platformManager.getContext().getString(R.string.open_client_for_dynamics_migration))
                .setTicker(platformManager.getContext().getString(R.string.open_client_for_dynamics_migration))
                .setNotificationId(22)
                .setContentIntent(pendingIntentFor(SplashScreenActivity.class));

        postNotification(builder);
    }

    private void showUnmanageToast()
    {

        // Despite the toast in the name, this goes through postNotification as an ordinary notice
        // with id 5 and no content intent.
        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext().getString(R.string.app_name))
                .setContent(platformManager.getContext().getString(R.string.unmanage_toast_title))
                .setTicker(platformManager.getContext().getString(R.string.enforcement_notification))
                .setNotificationId(5);

        postNotification(builder);
    }

    private void showPlayStoreOutdatedNotification()
    {
        // Id 26; tapping opens PlayStoreUpdateNotificationActivity, and the same activity is
        // launched directly by the foreground fallback.
        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext()
                        .getString(R.string.play_store_outdated_notification_title))
                .setContent(platformManager.getContext()
                        .getString(R.string.play_store_outdated_notification_text))
                .setTicker(platformManager.getContext()
                        .getString(R.string.play_store_outdated_notification_text))
                .setNotificationId(26)
                .setContentIntent(pendingIntentFor(PlayStoreUpdateNotificationActivity.class));

        postNotification(builder);
    }

    private void reportError(ErrorCode code)
    {
        // Error display is left entirely to the notifier; this class adds no notification of its
        // own for error codes.
        platformManager.getNotifier().showError(code);
    }

    private void showPlayServicesOutdatedNotification()
    {
        // Id 10; structured like the Play Store notice but pointing at
        // PlayServicesUpdateNotificationActivity.
        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext()
                        .getString(R.string.play_services_outdated_notification_title))
                .setContent(platformManager.getContext()
                        .getString(R.string.play_services_outdated_notification_text))
                .setTicker(platformManager.getContext()
                        .getString(R.string.play_services_outdated_notification_text))
                .setNotificationId(10)
                .setContentIntent(pendingIntentFor(PlayServicesUpdateNotificationActivity.class));

        postNotification(builder);
    }

    /**
     * Worked cases: notificationNumber 3 or 5 takes the snooze branch, while 6 or more takes the
     * plain one. Both branches use id 15. The no-snooze branch goes through postNotification,
     * which can open a dialog in the foreground; the snooze branch uses
     * showRebootSnoozeNotification, which has its own gate and fallback.
     */
    private void showRebootRequiredNotification(final int notificationNumber, final int limit, final String reason)
    {
        //Snooze button is showing up to user 5 times
        if (notificationNumber <= 5)
        {
            // The spec is built but not posted here; showRebootSnoozeNotification attaches the
            // snooze action before posting it.
            NotificationSpec builder = new NotificationSpec();
            builder
                    .setSubtitle(platformManager.getContext().getString(R.string.reboot_required_notification_title))
                    .setContent(platformManager.getContext().getString(R.string.reboot_required_notification_text_snooze))
                    .setTicker(platformManager.getContext().getString(R.string.reboot_required_notification_text_snooze))
                    .setNotificationId(15);

            showRebootSnoozeNotification(builder, notificationNumber, limit, reason);
        }
        //No snooze button after that.
        else
        {
            postNotification(new NotificationSpec()
                    .setSubtitle(platformManager.getContext().getString(R.string.reboot_required_notification_title))
                    .setContent(platformManager.getContext().getString(R.string.reboot_required_notification_text_no_snooze))
                    .setTicker(platformManager.getContext().getString(R.string.reboot_required_notification_text_no_snooze))
                    .setNotificationId(15));
        }
    }

    /**
     * Copies the bundle's extras into the intent before wrapping it. The wrap uses request code 0
     * and FLAG_CANCEL_CURRENT, the same request code and flag as the overload without extras.
     */
    private PendingIntent pendingIntentFor(final Class<?> clazz, final Bundle bundle)
    {
        final Intent intent = platformManager.getActivityLauncher().createIntent(clazz);
        intent.putExtras(bundle);
        return platformManager.getActivityLauncher().createActivityPendingIntent(0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Same wrapping as the bundle overload, for targets that need no extras.
     */
    private PendingIntent pendingIntentFor(final Class<?> clazz)
    {
        final Intent intent = platformManager.getActivityLauncher().createIntent(clazz);
        return platformManager.getActivityLauncher().createActivityPendingIntent(0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void clearCertPasswordNotice()
    {
        // Cancels id 12 with a null tag, the id under which showWorkProfileDisabledNotification
        // posts; onWorkProfileChanged(true) is the caller.
        platformManager.getNotifier().cancelNotification(null, 12);
    }

    private void showPasswordForCertInstallNotification()
    {
        // Id 25 with no content intent, so it cannot open anything when tapped;
        // onCertInstallPasswordCleared cancels it.
        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext().getString(R.string.app_name))
                .setContent(platformManager.getContext()
                                    .getString(R.string.password_for_cert_install_notification_bar_message))
                .setTicker(platformManager.getContext()
                                   .getString(R.string.password_for_cert_install_notification_bar_title))
                .setNotificationId(25);
        postNotification(builder);
    }

    private void showComplianceNotification(final String message, final String type, final String tag)
    {
        // The message and compliance type travel as extras to ComplianceFakeActivity, and the tag
        // is stored as the notice title. Id 1 is shared with showPasswordComplianceNotice.
        // clearComplianceNotice cancels id 1 with a null tag, and clearPasswordComplianceNotice
        // cancels it with the password tag.
        final Intent intent = platformManager.getActivityLauncher().createIntent(ComplianceFakeActivity.class);
        final Bundle data = new Bundle();

        data.putString("NOTIFICATION_MESSAGE", message);
        data.putString("COMPLIANCE_TYPE", type);
        intent.putExtras(data);

        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext().getString(R.string.app_name))
                .setContent(platformManager.getContext().getString(R.string.device_is_not_compliant))
                .setTicker(platformManager.getContext().getString(R.string.enforcement_notification))
                .setNotificationId(1)
                .setTitle(tag)
                .setContentIntent(platformManager.getActivityLauncher()
                                          .createActivityPendingIntent(0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        postNotification(builder);
    }

    private void showSmartCredentialImportError()
    {
        // Shares id 11 with the not-activated notice; both open SmartCredentialListActivity, and
        // clearSmartCredentialNotice cancels that id.
        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext()
                                     .getString(R.string.smart_credentials_import_error_notification_bar_title))
                .setContent(platformManager.getContext()
                                    .getString(R.string.smart_credentials_import_error_notification_bar_message))
                .setTicker(platformManager.getContext()
                                   .getString(R.string.smart_credentials_import_error_notification_bar_message))
                .setNotificationId(11)
                .setContentIntent(pendingIntentFor(SmartCredentialListActivity.class));

        postNotification(builder);
    }

    private void showSmartCredentialNotActivated()
    {
        // Same id 11 and target as the import-error notice; only the strings differ.
        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext()
                                     .getString(R.string.smart_credentials_are_not_activated_notification_bar_title))
                .setContent(platformManager.getContext()
                                    .getString(R.string.smart_credentials_are_not_activated_notification_bar_message))
                .setTicker(platformManager.getContext()
                                   .getString(R.string.smart_credentials_are_not_activated_notification_bar_message))
                .setNotificationId(11)
                .setContentIntent(pendingIntentFor(SmartCredentialListActivity.class));

        postNotification(builder);
    }

    private void showCertValidationError()
    {
        // Id 7, with no content intent; in the foreground fallback it appears as a dialog.
        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext().getString(R.string.app_name))
                .setContent(platformManager.getContext().getString(R.string.certificate_validation_error))
                .setTicker(platformManager.getContext().getString(R.string.certificate_validation_error))
                .setNotificationId(7);

        postNotification(builder);
    }

    private void showGoogleReauthError()
    {
        // Id 18, with no content intent, so the fallback shows the error text in
        // DialogInfoActivity.
        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext().getString(R.string.app_name))
                .setContent(platformManager.getContext().getString(R.string.reauth_google_account_error))
                .setTicker(platformManager.getContext().getString(R.string.reauth_google_account_error))
                .setNotificationId(18);

        postNotification(builder);
    }

    private void showCertInstallPasswordNotification()
    {
        // Reuses the id 6 notice's strings but posts under id 17 and opens
        // CertificatePasswordActivity. clearPendingCertificateNotice removes both.
        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext().getString(R.string.app_name))
                .setContent(platformManager.getContext().getString(R.string.cert_install_notification_bar_message))
                .setTicker(platformManager.getContext().getString(R.string.cert_install_notification_bar_title))
                .setNotificationId(17)
                .setContentIntent(pendingIntentFor(CertificatePasswordActivity.class));

        postNotification(builder);
    }

    private void showLocationNotification()
    {
        // Id 3; opens LocationNotificationActivity.
        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext().getString(R.string.app_name))
                .setContent(platformManager.getContext().getString(R.string.geolocation_notification_bar_message))
                .setTicker(platformManager.getContext().getString(R.string.geolocation_notification_bar_message))
                .setNotificationId(3)
                .setContentIntent(pendingIntentFor(LocationNotificationActivity.class));

        postNotification(builder);
    }

    private void appendContentWithAppendices(StringBuilder content, Integer appendice)
    {
        // The Integer is unboxed to a resource id, so a null element in the list would throw
        // NullPointerException here. Each entry's text is followed by a newline.
        content.append(platformManager.getContext().getString(appendice));
        content.append("\n");
    }

    private void showRebootSnoozeNotification(NotificationSpec builder, int notificationNumber, int limit, String reason)
    {
        // Same gate as postNotification. When notifications are blocked, the snooze action has no
        // place to live, so control moves to the dialog branch.
        if(isNotificationAllowed() && platformManager.getNotifier().isChannelEnabled("UEM.NOTIFICATION.CHANNEL.ID.DEFAULT"))
        {
            // The count, limit and reason ride on the broadcast so that the snooze receiver gets
            // them back when the button is pressed.
            Intent snoozeIntent = new Intent("com.garrobex.ema.event.receiver.action.ACTION.REBOOT_SNOOZE");
            snoozeIntent.putExtra("reboot.notification.number.key", notificationNumber);
            snoozeIntent.putExtra("reboot.number.key", limit);
            snoozeIntent.putExtra("reboot.reason.key", reason);
            // A broadcast PendingIntent, unlike the activity intents elsewhere, so pressing snooze
            // does not open a screen.
            PendingIntent intent = platformManager.getActivityLauncher().createBroadcastPendingIntent(0, snoozeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            // The action is built with a null icon and the localized snooze label.
            final Notification.Action snoozeAction = new Notification.Action.Builder(null,platformManager.getContext()
                    .getString(R.string.reboot_required_notification_snooze_button), intent).build();
            builder.setAction(snoozeAction);
            platformManager.getNotifier().showNotification(builder);
        }
        //Without notifications the snooze dialog is shown while in foreground.
        else if(platformManager.getActivityLauncher().isForeground())
        {
            // If the app is in neither state (notifications blocked and app not in the
            // foreground), this call shows nothing at all. The dialog bundle sets the
            // snooze-button flag so DialogInfoActivity can offer the same choice as the
            // notification.
            Bundle data = new Bundle();
            data.putString("NotificationTitleBundleKey", builder.getSubtitle());
            data.putString("NotificationTextBundleKey", builder.getContent());
            data.putBoolean("NotificationSnoozeButtonKey", true);
            data.putInt("reboot.notification.number.key", notificationNumber);
            data.putString("reboot.reason.key", reason);
            platformManager.getActivityLauncher().launchActivityWithFlags(DialogInfoActivity.class,
                                0,
                                data,
                                false);
        }
    }

    /**
     * Uses three tiers in order. First it posts when allowed and the default channel is enabled.
     * If not, and the app is in the foreground, it fires the content intent when there is one, or
     * else shows a dialog. A background app with notifications blocked gets nothing.
     */
    private void postNotification(final NotificationSpec notification)
    {
        if(isNotificationAllowed() && platformManager.getNotifier().isChannelEnabled("UEM.NOTIFICATION.CHANNEL.ID.DEFAULT"))
        {
            platformManager.getNotifier().showNotification(notification);
        }
        else if(notification.getContentIntent() != null && platformManager.getActivityLauncher().isForeground())
        {
            // Firing the content intent opens the same screen a tap on the notice would, so the
            // user still reaches the action.
            platformManager.getActivityLauncher().sendPendingIntent(notification.getContentIntent());
        }
        else if (platformManager.getActivityLauncher().isForeground())
        {
            // Last resort for notices without a content intent. The subtitle becomes the dialog
            // title and the content becomes its text.
            Bundle data = new Bundle();
            data.putString("NotificationTitleBundleKey",notification.getSubtitle());
            data.putString("NotificationTextBundleKey",notification.getContent());
            platformManager.getActivityLauncher().launchActivityWithFlags(DialogInfoActivity.class,
                                     0,
                                     data,
                                     false);
        }
    }

    public void clearSmartCredentialNotice()
    {
        // Id 11 with a null tag covers both smart credential notices, since they share that id.
        platformManager.getNotifier().cancelNotification(null, 11);
    }

    public void hideNotifications()
    {
        // Nothing to do.
    }

    /**
     * Removes the pending certificate notices: install (id 6) and password (id 17).
     */
    public void clearPendingCertificateNotice()
    {
        platformManager.getNotifier().cancelNotification(6);
        platformManager.getNotifier().cancelNotification(17);
    }

    public void cancelInstallStatus()
    {
        // Id 20 is shared by onProgressUpdate and onInstallingWait, so this clears either one.
        platformManager.getNotifier().cancelNotification(20);
    }

    public void showBisReauthNotification(final String activationType)
    {
        // setFlags replaces any flags on the intent with NEW_TASK. The activation type travels as
        // an extra, the PendingIntent uses FLAG_UPDATE_CURRENT, and the notice goes out ongoing
        // under id 23.
        final Intent intent = platformManager.getActivityLauncher().createIntent(BisConfirmWorkspaceCredentialsActivity.class);
        intent.putExtra("activationType", activationType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext().getString(R.string.app_name))
                .setContent(platformManager.getContext().getString(R.string.bis_reauthenticate_to_unlock_workspace_notification_description_text))
                .setTicker(platformManager.getContext().getString(R.string.app_name))
                .setNotificationId(23)
                .setContentIntent(platformManager.getActivityLauncher()
                                          .createActivityPendingIntent(0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing2(true);

        postNotification(builder);
    }

    public void showDisableWorkspaceNotification(List<Integer> appendices)
    {
        // The text is the header, a newline, each appendix string with its own newline, then the
        // footer. Two appendices A and B give "header\nA\nB\nfooter"; an empty list gives
        // "header\nfooter". The notice is ongoing under id 24.
        StringBuilder content = new StringBuilder();
        content.append(platformManager.getContext().getString(R.string.disable_workspace_content_header_notification));
        content.append("\n");
        appendices.forEach(appendice -> appendContentWithAppendices(content, appendice));

        content.append(platformManager.getContext().getString(R.string.disable_workspace_content_footer_notification));
        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext().getString(R.string.app_name))
                .setContent(content.toString())
                .setTicker(platformManager.getContext().getString(R.string.enforcement_notification))
                .setNotificationId(24)
                .setOngoing2(true);
        postNotification(builder);
    }

    public boolean isNotificationAllowed()
    {
        // A null activation type makes equalsIgnoreCase return false, so the check falls through
        // to the later tests.
        if("KNOX_WORK_SPACE_ONLY".equalsIgnoreCase(db.getActivationType()))
        {
            //Don't post notifications in workspace if the activation type is WORKSPACE ONLY
            return false;
        }
        if (!platformManager.getNotifier().areNotificationsEnabled())
        {
            return false;
        }
        // With notifications enabled and no workspace-only activation, the result is true when
        // either platform check holds and false otherwise.
        return platformManager.isNotDeviceOrProfileOwner()
                || platformManager.isDeviceOwner();
    }

    public void showAppsAssignedNotification(final Bundle bundle)
    {
        // Compared case-insensitively, so "android_management" also returns early without posting.
        if("ANDROID_MANAGEMENT".equalsIgnoreCase(db.getActivationType()))
        {
            return;
        }
        // CLEAR_TOP, the optional extras and FLAG_UPDATE_CURRENT mirror
        // showApplicationsNotification, but the target is SSAMActivity and the id is 14.
        final Intent applicationIntent = platformManager.getActivityLauncher().createIntent(SSAMActivity.class);
        applicationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (bundle != null)
        {
            applicationIntent.putExtras(bundle);
        }

        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext().getString(R.string.app_name))
                .setContent(platformManager.getContext().getString(R.string.notification_applications_assigned))
                .setTicker(platformManager.getContext().getString(R.string.app_action_notification_bar_title))
                .setNotificationId(14)
                .setContentIntent(platformManager.getActivityLauncher()
                        .createActivityPendingIntent(0, applicationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing2(false);

        postNotification(builder);
    }

    public void onGoodChanged()
    {
        // Uses the channel-blocked overload and then passes Bundle.EMPTY, so the resulting notice
        // carries no extras.
        final boolean hasAction = hasPendingActionInternal("ACTION.GOOD_CHANGED");

        if (!hasAction)
        {
            showGoodNotification(Bundle.EMPTY);
        }
    }

    public void showPermissionsNotification(List<String> permissionsList)
    {
        final String text = platformManager.getContext().getString(R.string.persission_notification_message);
        final Bundle bundle = new Bundle();
        // The list is copied into a String array held in an inner bundle.
        bundle.putStringArray("Permission", permissionsList.toArray(new String[0]));

        final Intent intent = platformManager.getActivityLauncher().createIntent(PermissionProcessActivity.class);
        // The whole inner bundle is stored as one extra under "Permission".
        // PermissionProcessActivity must unwrap it before reading the array under the same key.
        intent.putExtra("Permission", bundle);

        // The message comes first, then each permission on its own line. For ["A", "B"] the
        // content has three lines; an empty list leaves just the message.
        final StringBuilder content = new StringBuilder(text);
        for (String message : permissionsList)
        {
            content.append(System.lineSeparator());
            content.append(message);
        }

        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext().getString(R.string.app_name))
                .setContent(content.toString())
                .setTicker(platformManager.getContext().getString(R.string.persission_notification_message))
                .setNotificationId(16)
                .setContentIntent(platformManager.getActivityLauncher().
                                          createActivityPendingIntent(0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOnlyAlertOnce2(true);

        postNotification(builder);
    }

    public void showAppInstallNotifications(List<ApplicationEntry> appsToInstall, List<ApplicationEntry> appsToUnInstall)
    {
        // Collects one item per app from both lists; the group is then posted once, or each item's
        // intent is fired in turn.
        List<NotificationItem> actions = new ArrayList<>();

        if (appsToInstall != null && appsToInstall.size() > 0)
        {
            for (ApplicationEntry app : appsToInstall)
            {
                // Market apps get a different message resource; all other install entries use the
                // ready-to-install text.
                int id = R.string.notification_applications_ready_install;

                if (app.isMarketApplication())
                {
                    id = R.string.notification_market_applications_install;
                }

                Intent intent = platformManager.getActivityLauncher().createIntent(AppManagerActivity.class);
                // addFlags keeps any existing flags and adds CLEAR_TOP.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("ApplicationName", app.getApplicationName());
                intent.putExtra("IsMarketApplication", app.isMarketApplication());
                intent.putExtra("ApplicationInteractiveStatus", app.isInteractiveStatus());
                intent.putExtra("Action", "install_action");
                intent.putExtra("ApplicationID", app.getApplicationId());
                intent.putExtra("FilePath", app.getFilePath());

                // The application id's hashCode serves as the request code and the item id. Each
                // app id therefore gets its own PendingIntent rather than all sharing request code
                // 0.
                PendingIntent pendingIntent = platformManager.getActivityLauncher().createActivityPendingIntent(
                        app.getApplicationId().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationItem action = new NotificationItem(R.string.app_action_notification_bar_title,
                        app.getApplicationName(), id, pendingIntent, app.getApplicationId().hashCode());
                actions.add(action);
            }
        }

        if (appsToUnInstall != null && appsToUnInstall.size() > 0)
        {
            for (ApplicationEntry app : appsToUnInstall)
            {
                int id = R.string.notification_applications_must_be_uninstalled;

                Intent intent = platformManager.getActivityLauncher().createIntent(AppManagerActivity.class);
                // setFlags leaves NEW_TASK as the only flag, so uninstall intents differ from
                // install intents, which add CLEAR_TOP.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ApplicationID", app.getApplicationId());
                intent.putExtra("ApplicationName", app.getApplicationName());
                intent.putExtra("Action", "uninstall_action");

                PendingIntent pendingIntent = platformManager.getActivityLauncher().createActivityPendingIntent(
                        app.getApplicationId().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                NotificationItem action = new NotificationItem(R.string.app_action_notification_bar_title,
                        app.getApplicationName(), id, pendingIntent, app.getApplicationId().hashCode());
                actions.add(action);
            }
        }

        // Null or empty lists on both sides leave this empty, and the method returns without
        // posting anything.
        if (actions.size() > 0)
        {
            if(isNotificationAllowed() && platformManager.getNotifier().isChannelEnabled("UEM.NOTIFICATION.CHANNEL.ID.DEFAULT"))
            {
                // Posted as one group under the application-management group key, with the
                // work-apps string resource.
                platformManager.getNotifier()
                        .postNotificationGroup(actions, "com.android.example.APPLICATION_MANAGEMENT", R.string.work_apps);
            }
            else if(platformManager.getActivityLauncher().isForeground())
            {
                // Fallback in the foreground: each app's intent is fired in list order, install
                // entries before uninstall entries.
                for(NotificationItem action : actions)
                {
                    platformManager.getActivityLauncher().sendPendingIntent(action.getPendingIntent());
                }
            }
        }
    }

    public void onAppsRequireAttention(Bundle bundle)
    {
        showAppsRequireAttentionIfNeeded(bundle);
    }

    public void onPasswordForCertInstall()
    {
        showPasswordForCertInstallNotification();
    }

    public void onComplianceChanged()
    {
        // The boolean result is discarded; the call's effect on the notifier is all that this
        // method uses.
        hasPendingActionInternal("ACTION.COMPLIANCE");
    }

    public void onCertValidationError()
    {
        showCertValidationError();
    }

    public void onPasswordComplianceChanged(String message)
    {
        // The tag becomes the notice title; clearPasswordComplianceNotice cancels id 1 using this
        // same string.
        showComplianceNotification(message, "PASSWORD", "TAG.PASSWORD_COMPLIANCE");
    }

    public void onCertInstallPasswordCleared()
    {
        // Cancels id 25, the notice posted by onPasswordForCertInstall.
        platformManager.getNotifier().cancelNotification(25);
    }

    public void onGoogleReauthError()
    {
        showGoogleReauthError();
    }

    public void onComplianceMessage(String message)
    {
        // Empty compliance type and null title, so this notice carries no tag;
        // clearComplianceNotice cancels id 1 with a null tag.
        showComplianceNotification(message, "", null);
    }

    /**
     * A progress value of 0 shows the notice only if id 20 is not yet active. Values from 1 to 99
     * update it only while it is active, and 100 cancels it. Traced: 0 when inactive shows it; 50
     * when inactive does nothing; 0 when already active matches neither branch and does nothing.
     */
    public void onProgressUpdate(String value, int progress)
    {
        if ((progress == 0 && !platformManager.getNotifier().isNotificationActive(20))
                || (progress != 0 && progress != 100 && platformManager.getNotifier().isNotificationActive(20)))
        {
            platformManager.getNotifier().showProgressNotification(20, value, progress);
        }
        else if (progress == 100)
        {
            platformManager.getNotifier().cancelNotification(20);
        }
    }

    public void onUnmanage()
    {
        // Everything is cancelled before the unmanage action is handed to the notifier; the
        // check's result is ignored.
        platformManager.getNotifier().cancelAllNotifications();
        hasPendingActionInternal("ACTION.UNMANAGE");
    }

    public void showUninstallNotification(ApplicationEntry appInfoModel, boolean isEnterpriseApp)
    {
        Intent uninstallIntent;
        if(isEnterpriseApp)
        {
            // Enterprise apps go to the Knox manager activity; others go to AppManagerActivity.
            uninstallIntent = platformManager.getActivityLauncher().createIntent(AppKnoxManagerActivity.class);
        }
        else
        {
            uninstallIntent = platformManager.getActivityLauncher().createIntent(AppManagerActivity.class);
        }

        // setFlags leaves NEW_TASK as the only flag.
        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        uninstallIntent.putExtra("ApplicationID", appInfoModel.getApplicationId());
        uninstallIntent.putExtra("ApplicationName", appInfoModel.getApplicationName());
        uninstallIntent.putExtra("Action", "uninstall_action");
        // The notification id and request code both come from the application id's hashCode. Each
        // app therefore gets its own uninstall notice, and a repeat for the same id reuses that
        // number.
        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(appInfoModel.getApplicationName())
                .setContent(platformManager.getContext().getString(R.string.notification_applications_must_be_uninstalled))
                .setTicker(platformManager.getContext().getString(R.string.app_action_notification_bar_title))
                .setNotificationId(appInfoModel.getApplicationId().hashCode())
                .setContentIntent(platformManager.getActivityLauncher().createActivityPendingIntent(appInfoModel.getApplicationId().hashCode(), uninstallIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        postNotification(builder);
    }

    public void onSmartCredentialImportError()
    {
        showSmartCredentialImportError();
    }

    public void clearDisableWorkspaceNotice()
    {
        // Id 24, the ongoing disable-workspace notice.
        platformManager.getNotifier().cancelNotification(24);
    }

    public void clearComplianceNotice()
    {
        // Null tag with id 1, the untagged compliance notice posted by onComplianceMessage.
        platformManager.getNotifier().cancelNotification(null, 1);
    }

    public void onAppsRequireAttentionBundle(Bundle bundle)
    {
        showAppsRequireAttentionIfNeeded(bundle);
    }

    public void onUnmanageExitRequired()
    {
        // Result ignored; nothing is posted from this class on either outcome.
        hasPendingActionInternal("ACTION.UNMANAGE_EXIT_REQUIRED");
    }

    public void clearDynamicsMigrationNotice()
    {
        // Id 22, posted by showDynamicsMigrationNotification.
        platformManager.getNotifier().cancelNotification(22);
    }

    public void showPhoneLoggingNotification()
    {
        // Id 13, with no content intent; the fallback shows a dialog.
        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext().getString(R.string.app_name))
                .setContent(platformManager.getContext().getString(R.string.phone_logging_notification_text))
                .setTicker(platformManager.getContext().getString(R.string.phone_logging_notification_ticker_text))
                .setNotificationId(13);

        postNotification(builder);
    }

    /**
     * Displays android status bar notification that device is not compliant with the password requirements.
     *
     * @param message Text passed to the compliance screen; a default prompt is used when empty
     */
    public void showPasswordComplianceNotice(String message)
    {
        // TextUtils.isEmpty treats null and "" alike, so both fall back to the default password
        // prompt.
        String notice = TextUtils.isEmpty(message)
                        ? platformManager.getContext().getString(R.string.compliance_password_prompt)
                        : message;
        final Intent intent = platformManager.getActivityLauncher().createIntent(ComplianceFakeActivity.class);
        final Bundle data = new Bundle();
        data.putString("NOTIFICATION_MESSAGE", notice);
        data.putString("COMPLIANCE_TYPE", "PASSWORD");
        intent.putExtras(data);

        // Same id 1 and same tag title as onPasswordComplianceChanged, so
        // clearPasswordComplianceNotice removes either.
        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext().getString(R.string.app_name))
                .setContent(platformManager.getContext().getString(R.string.device_is_not_compliant))
                .setTicker(platformManager.getContext().getString(R.string.enforcement_notification))
                .setNotificationId(1)
                .setTitle("TAG.PASSWORD_COMPLIANCE")
                .setContentIntent(platformManager.getActivityLauncher()
                                          .createActivityPendingIntent(0, intent, PendingIntent.FLAG_CANCEL_CURRENT));

        postNotification(builder);
    }

    public void showObsoleteUpgradeNotification()
    {
        // Id 21, non-ongoing; the PendingIntent uses request code 0 with FLAG_CANCEL_CURRENT.
        final Intent obsoleteIntent = platformManager.getActivityLauncher().createIntent(ObsoleteUpgradeActivity.class);
        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext().getString(R.string.obsolete_version_upgrade_ticker_text))
                .setContent(platformManager.getContext().getString(R.string.obsolete_version_upgrade_notification_text))
                .setTicker(platformManager.getContext().getString(R.string.obsolete_version_upgrade_ticker_text))
                .setNotificationId(21)
                .setContentIntent(platformManager.getActivityLauncher()
                                          .createActivityPendingIntent(0, obsoleteIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setOngoing2(false);

        postNotification(builder);
    }

    public void showReauthNotification(final PendingIntent pendingIntent)
    {
        // Id 9. The tap target is whatever PendingIntent the caller built, which the foreground
        // fallback fires directly.
        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext().getString(R.string.app_name))
                .setContent(platformManager.getContext().getString(R.string.reauthenticate_notification_description_text))
                .setTicker(platformManager.getContext().getString(R.string.app_name))
                .setNotificationId(9)
                .setContentIntent(pendingIntent)
                .setOngoing2(false);
        postNotification(builder);
    }

    public void checkApplicationsChanged()
    {
        // Result ignored; the notifier's handling of the action is the whole effect.
        hasPendingActionInternal("ACTION.APPLICATIONS_CHANGED");
    }

    public void onAppsRequireAttentionNow()
    {
        // Null selects the channel-blocked check, and the applications notice then carries no
        // extras.
        showAppsRequireAttentionIfNeeded(null);
    }

    public void clearPasswordComplianceNotice()
    {
        // Cancels id 1 only under the password tag, leaving an untagged id 1 notice to
        // clearComplianceNotice.
        platformManager.getNotifier().cancelNotification("TAG.PASSWORD_COMPLIANCE", 1);
    }

    public void onLocationNotification()
    {
        showLocationNotification();
    }

    public void onCertInstallPassword()
    {
        showCertInstallPasswordNotification();
    }

    public void onCertInstallNotification(PendingIntent pendingIntent)
    {
        // Uses the channel-blocked overload; the caller's PendingIntent is posted only when that
        // check returns false.
        boolean hasAction = hasPendingActionInternal("ACTION.INSTALL.CERTS");

        if (!hasAction)
        {
            showCertInstallNotification(pendingIntent);
        }
    }

    public void onInstallingWait(String appName)
    {
        // Content is null; the subtitle joins the title and app name with a space, as in
        // "Installing MyApp". Id 20 is shared with the progress notice and cancelInstallStatus.
        final NotificationSpec builder = new NotificationSpec()
                .setSubtitle(platformManager.getContext().getString(R.string.installing_wait_dialog_title) + " " + appName)
                .setContent(null)
                .setTicker(platformManager.getContext().getString(R.string.installing_wait_dialog_title))
                .setNotificationId(20);
        postNotification(builder);
    }

    public void releaseResources()
    {
        // Cancels everything, including ongoing notices such as ids 23 and 24.
        platformManager.getNotifier().cancelAllNotifications();
    }

    public void onError(ErrorCode code)
    {
        reportError(code);
    }

    public void cancelByTag(String tag)
    {
        // Null or empty tags are ignored. Otherwise the tag's hashCode is the id, so the tag "A"
        // cancels id 65 with a null tag.
        if (!TextUtils.isEmpty(tag))
        {
            platformManager.getNotifier().cancelNotification(null, tag.hashCode());
        }
    }

    public void onAppsRequireAttentionNotice(Bundle bundle)
    {
        showAppsRequireAttentionIfNeeded(bundle);
    }

    public void onBB2faAuthRequest(Bundle extras)
    {
        // Checks the high-priority channel instead of the default one, so its enabled state is
        // independent of the default channel.
        if(isNotificationAllowed() && platformManager.getNotifier().isChannelEnabled("UEM.NOTIFICATION.CHANNEL.ID.HIGH"))
        {
            final Intent intent = platformManager.getActivityLauncher().createIntent(BB2faAuthActivity.class);
            intent.putExtras(extras);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Current epoch milliseconds at the moment the notice is built, carried as the "delay"
            // extra.
            intent.putExtra("delay", new Date().getTime());

            PendingIntent pendingIntent = platformManager.getActivityLauncher().createActivityPendingIntent(0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // The "to" extra is read as a decimal string. A missing or non-numeric value makes
            // parseInt throw NumberFormatException before anything is shown or scheduled.
            int timeout = Integer.parseInt(extras.getString("to"));
            // Id 2, with the svc and msg extras as text and the open string paired with the
            // PendingIntent.
            platformManager.getNotifier().showHighPriorityNotification(2, extras.getString("svc"),
                    extras.getString("msg"), R.string.open, pendingIntent);
            // Remove the notification once the timeout (in seconds) has passed
            scheduler.schedulePollIn(JobType.REMOVE_BB2FA_NOTIFICATION, timeout * 1000L);
        }
        else if (platformManager.getActivityLauncher().isForeground())
        {
            // In the foreground fallback, the auth activity is opened directly with the same
            // extras; no removal job is scheduled on this path.
            platformManager.getActivityLauncher().launchActivity(BB2faAuthActivity.class, false, extras, false);
        }
    }

    public void onGoodChanged(Bundle bundle)
    {
        // Broadcasts with the bundle; the notice, carrying the same bundle as extras, is posted
        // only when the broadcast returns false.
        boolean hasAction = hasPendingActionInternal("ACTION.GOOD_CHANGED", bundle);

        if (!hasAction)
        {
            showGoodNotification(bundle);
        }
    }

    public void onProfilesChanged()
    {
        hasPendingActionInternal("ACTION.PROFILES_CHANGED");
    }

    /**
     * Both outcomes use id 12: enabling cancels it, and disabling posts the work-profile-disabled
     * notice under it.
     */
    public void onWorkProfileChanged(final boolean workProfileEnabled)
    {
        if (workProfileEnabled)
        {
            //Clear the work profile disabled notification when the work profile is enabled
            clearCertPasswordNotice();
        }
        else
        {
            showWorkProfileDisabledNotification();
        }
    }

    public void onPlayStoreOutdated()
    {
        showPlayStoreOutdatedNotification();
    }

    public void onPlayServicesOutdated()
    {
        showPlayServicesOutdatedNotification();
    }

    public void onSmartCredentialsNotActivated()
    {
        showSmartCredentialNotActivated();
    }

    public void onDynamicsMigration()
    {
        showDynamicsMigrationNotification();
    }

    public void onUnmanageToast()
    {
        showUnmanageToast();
    }

    /**
     * rebootNumber becomes the limit that rides on the snooze broadcast.
     */
    public void onRebootRequired(final int notificationNumber, final int rebootNumber, final String rebootReason)
    {
        showRebootRequiredNotification(notificationNumber, rebootNumber, rebootReason);
    }
}
