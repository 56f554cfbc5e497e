/*
 * Turns incoming work requests into ready-to-run Job objects: a poll-type string goes through
 * JobType.fromString into createPollJob, and a broadcast Intent's action goes through
 * JobAction.fromString into createIntentJob. Each branch of the two switches builds one concrete
 * job with the caller's completion handler and a JobPriority constant. Where a job needs
 * collaborators, they are fetched from the shared ServiceContainer or the stored Context when the
 * job is built. A few branches go through private builder methods because the intent first needs
 * an extra read, checked or added. Any value that no case handles ends in a
 * ServiceFailureException.
 */
package jobs;

import app.device2.ServiceException;
import app.device2.ServiceFailureException;
import app.ServiceContainer;

import util.PlatformCompat;

import audit.AuditLogReportPollJob;
import audit.AuditLogResultJob;
import audit.AuditLogRetrievePollJob;
import audit.RetrieveEventsPhoneJob;
import audit.RetrieveEventsSmsJob;
import audit.StartMonitoringForEventsJob;
import audit.StopMonitoringForEventsJob;

import scep.ReconcileTrigger;

import app.jobs.activation.ActivationInsideContainerJob;
import app.jobs.activation.InitialPhaseActivationJob;

import com.garrobex.ema.service.components.jobs.base.admin.SetAdminSupportMessagesJob;
import apn.ApnManagementPersonalJob;
import bugreport.CreateBugReportJob;
import ccmode.EnableCcModeJob;
import consent.SetConsentBannerJob;
import serial.jobs.GetSerialNumberJob;
import logging.jobs.RemoveDeviceLoggingEventJob;
import logging.jobs.RequestDeviceLoggingEventJob;
import enrollment.CompletePersonalEnrollmentJob;
import app.factoryreset.SetFactoryResetProtectionJob;
import app.policy.jobs.EnforceDeviceMfaJob;
import app.policy.jobs.GetSupportedItPoliciesJob;
import app.policy.jobs.ResetPersonalMisaBexJob;
import app.policy.jobs.SetPersonalMisaBexJob;
import app.policy.jobs.SetScreenTimeoutJob;
import location.RequestDeviceLocationJob;
import app.jobs.restrictions.SetPersonalRestrictedAppsListJob;
import jobs.restriction.SetPersonalSrRestrictionJob;
import wifi.GetWifiMacAddressJob;

import app.jobs.AcceptLocationJob;
import app.jobs.AccountReAuthRequiredJob;
import app.jobs.ActivationJob;
import app.jobs.AppBeginInstallJob;
import app.jobs.AppReviewsJob;
import app.jobs.ApplicationCatalogJob;
import app.jobs.ApplicationCatalogReviewJob;
import app.jobs.ApplicationDetailsJob;
import app.jobs.ApplicationNotificationPollJob;
import app.jobs.ApplicationSeenStatusUpdateJob;
import app.jobs.AppsProcessPollJob;
import app.jobs.AppsResumeDownloadJob;
import app.jobs.AppCatalogInfoJob;
import app.jobs.AttestationTriggerJob;
import app.jobs.ActivationTimeoutJob;
import app.jobs.ApplyKioskModeJob;
import app.jobs.Bb2faAuthResponseJob;
import app.jobs.Bb2faFcmPokeJob;
import app.jobs.Bb2faGenerateOtpJob;
import app.jobs.Bb2faOtpSeedRequestJob;
import app.jobs.Bb2faPreAuthRequestJob;
import app.jobs.Bb2faQuickAuthRequestJob;
import app.jobs.BisUnlockWorkspaceJob;
import app.jobs.BootUpJob;
import app.jobs.BugReportResponseJob;
import app.jobs.BulkLaunchJob;
import app.jobs.BulkUnenrollJob;
import app.jobs.AppCatalogCleanupJob;
import app.jobs.CertificateStatusCheckJob;
import app.jobs.CertInstallNagPollJob;
import app.jobs.CertsInstallJob;
import app.jobs.CertStoreStatePollJob;
import app.jobs.CheckCompliancePollJob;
import app.jobs.CleanUpPollJob;
import app.jobs.ClientUpgradeJob;
import app.jobs.CommandPollJob;
import app.jobs.DataSaverModeChangedJob;
import app.jobs.DeactivateSmartCredentialJob;
import app.jobs.DeliverGoodSdkInfoJob;
import app.jobs.DeviceInfoPollJob;
import app.jobs.DeviceTimeChangedJob;
import app.jobs.DeviceActivePasswordSufficientCheckJob;
import app.jobs.DirectBootUpJob;
import app.jobs.DisableGooglePlayCrossProfileIntentsJob;
import app.jobs.DisablePersonalSideClientJob;
import app.jobs.EnableGooglePlayCrossProfileIntentsJob;
import app.jobs.EnforcePasswordJob;
import app.jobs.EnforcingMisaBexPollJob;
import app.jobs.ExecuteBisActionsJob;
import app.jobs.FcmPokeJob;
import app.jobs.FcmRegisterPollJob;
import app.jobs.FcmShowNewAssignedAppNotificationJob;
import app.jobs.GdSmartCredentialProfileJob;
import app.jobs.GetCertificateAliasJob;
import app.jobs.GetDataForBBAppstoreJob;
import app.jobs.RetrieveGoodActivationCredentialsForAppJob;
import app.jobs.GetStateJob;
import app.jobs.GoodProfileKnoxConfigJob;
import app.jobs.GoogleAccountReAuthResultJob;
import app.jobs.ImportSmartCredentialCertJob;
import app.jobs.ImportSmartCredentialJob;
import app.jobs.KnoxContainerRemovalJob;
import app.jobs.KnoxPimEventJob;
import app.jobs.LocaleChangedJob;
import app.jobs.LocationProvidersChangedJob;
import app.jobs.ManagedProfileAddedJob;
import app.jobs.NotifyUserForDynamicsMigrationPollJob;
import app.jobs.PackageAddedJob;
import app.jobs.PackageRemovedJob;
import app.jobs.PackageReplacedJob;
import app.jobs.PermissionGrantedJob;
import app.jobs.PollJob;
import app.jobs.PlayServicesUpdateNaggingPollJob;
import app.jobs.RestartForDynamicsMigrationJob;
import app.jobs.SendAppRestrictionsChangedPollJob;
import app.jobs.PlayStoreUpdateNaggingPollJob;
import app.jobs.SendBugReportJob;
import app.jobs.PreActivationCheckJob;
import app.jobs.SendCsrForPoJob;
import app.jobs.PrepareCsrJob;
import app.jobs.SendGpsPollJob;
import app.jobs.SendGoodDeviceIdJob;
import app.jobs.SendImmediateAppFeedbackJob;
import app.jobs.SendAppFeedbackPollJob;
import app.jobs.SimChangeEventJob;
import app.jobs.ProfileRemovedJob;
import app.jobs.ProfileStateChangedJob;
import app.jobs.ReapplyCertificateGrantsJob;
import app.jobs.ReapplyMisaBexJob;
import app.jobs.ReAuthGoogleAccountPollJob;
import app.jobs.RebootJob;
import app.jobs.RebootNotificationJob;
import app.jobs.RebootSnoozeJob;
import app.jobs.RecoveryJob;
import app.jobs.RemoveBB2FANotificationJob;
import app.jobs.RequestGoodCredentialsJob;
import app.jobs.RetrieveSecurityLogsJob;
import app.jobs.RetrieveSecurityLogsPollJob;
import app.jobs.SaveLocationJob;
import app.jobs.SaveStateJob;
import app.jobs.ScepReconciliationJob;
import app.jobs.StartServiceForegroundJob;
import app.jobs.StoreAppFeedbackJob;
import app.jobs.StoreGoodCertAndInitJob;
import app.jobs.UnmanageJob;
import app.jobs.UpdateGoodActivationStateJob;
import app.jobs.UpgradeKnoxLicenseToKpeJob;
import app.jobs.UserAppReviewJob;
import app.jobs.UserPresentJob;
import app.jobs.UserRefreshJob;
import app.jobs.UserInitiatedUnmanageJob;
import app.jobs.VerifyAndInstallCertificatesWithPasswordJob;
import app.jobs.VerifySsamUrlJob;
import app.jobs.WipeDeviceJob;
import app.jobs.Job;
import app.jobs.Job.CompletionHandler;
import app.jobs.JobAction;
import app.jobs.JobType;

import static app.jobs.JobPriority.HIGH;
import static app.jobs.JobPriority.LOW;
import static app.jobs.JobPriority.NORMAL;
import static app.jobs.JobPriority.URGENT;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import app.jobs.DisablePersonalApplicationsJob;
import app.jobs.RequestPersonalApplicationsJob;
import app.jobs.SetPersonalApplicationsHiddenJob;


/**
 * Holds only the two references given to the constructor and keeps no per-call state, so every
 * create call builds a new job object and repeated calls with the same input never share an
 * instance.
 */
@SuppressWarnings("UnusedReturnValue")
public class JobFactory {
  /**
   * Used directly by CleanUpPollJob and DeviceInfoPollJob, and by BootUpJob through its
   * application context's package name.
   */
  private final Context context;
  /**
   * Source of collaborators such as the database, platform manager, command executor and Good
   * Dynamics activation; the accessors are called each time a job is built, so each job gets
   * whatever the container returns at that moment.
   */
  private final ServiceContainer container;

  /**
   * Stores both references without checks; a null argument only shows up later, as a
   * NullPointerException in whichever branch dereferences it.
   */
  public JobFactory(final Context context, final ServiceContainer container) {
    this.context = context;
    this.container = container;
  }

  /**
   * Creates the BB2FA poke job when the extras carry a non-empty "srvr" value,
   * otherwise the plain FCM poke job.
   */
  private Job buildFcmPokeJob(final Intent intent, final CompletionHandler jobCallback) {
    final Bundle bundle = intent.getExtras();
    // The null test must come first so getExtras() returning null never reaches isEmpty or
    // getString; for example, extras holding "srvr" as an empty string still give the plain
    // FcmPokeJob, and only a non-empty value such as any host text selects Bb2faFcmPokeJob, both
    // at NORMAL priority.
    if (bundle == null || bundle.isEmpty() || TextUtils.isEmpty(bundle.getString("srvr"))) {
      return new FcmPokeJob(intent, jobCallback, NORMAL);
    }
    return new Bb2faFcmPokeJob(intent, jobCallback, NORMAL);
  }

  /**
   * Serves the SCEP_RECONCILIATION action; only the "TRIGGER" extra is taken from the intent, so
   * the job itself never sees the rest of the intent.
   */
  private ScepReconciliationJob buildScepReconciliationJob(final Intent intent,
                                                           final CompletionHandler jobCallback) {
    // The class-typed getSerializableExtra overload exists only from API 33 (TIRAMISU), and
    // calling it on an older device fails with NoSuchMethodError, so older versions go through
    // PlatformCompat. On API 33 and above, a missing or wrongly typed "TRIGGER" extra yields null,
    // null passes the cast, and the job then receives a null trigger.
    final var trigger = (ReconcileTrigger) (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? intent.getSerializableExtra("TRIGGER", ReconcileTrigger.class)
        : PlatformCompat.getSerializableExtra(intent, "TRIGGER"));
    // Reconciliation always runs at NORMAL priority, whatever trigger came in.
    return new ScepReconciliationJob(trigger, jobCallback, NORMAL);
  }

  /**
   * Serves MY_PACKAGE_REPLACED; the PACKAGE_REPLACED action builds the same job type but passes
   * its intent through untouched, so this extra is what lets the job tell the two cases apart.
   */
  private PackageReplacedJob buildMyPackageReplacedJob(final Intent intent, final CompletionHandler jobCallback) {
    // This writes into the caller's Intent object itself, so the flag stays on that intent after
    // this method returns.
    intent.putExtra("bes.client.application", true);
    return new PackageReplacedJob(intent, jobCallback, NORMAL);
  }

  /**
   * Reads the same "ResultReceiver" extra as the disable builder, with the same API 33 split
   * between the class-typed call and PlatformCompat.
   */
  private EnableGooglePlayCrossProfileIntentsJob buildEnableCrossProfileJob(final Intent intent, final CompletionHandler jobCallback) {
    // Read the ResultReceiver extra
    final var resultReceiver = (ResultReceiver) (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? intent.getParcelableExtra("ResultReceiver", ResultReceiver.class)
        : PlatformCompat.getParcelableExtra(intent, "ResultReceiver"));

    // Only the receiver reaches this job, not the intent; a missing extra leaves a null receiver
    // for the job to handle, and the job runs at HIGH priority.
    return new EnableGooglePlayCrossProfileIntentsJob(resultReceiver, jobCallback, HIGH);
  }

  /**
   * Reads the receiver like the enable builder, but this job is also handed the intent.
   */
  private DisableGooglePlayCrossProfileIntentsJob buildDisableCrossProfileJob(final Intent intent,
                                                                              final CompletionHandler jobCallback) {
    // Read the ResultReceiver extra
    final var resultReceiver = (ResultReceiver) (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ? intent.getParcelableExtra("ResultReceiver", ResultReceiver.class)
        : PlatformCompat.getParcelableExtra(intent, "ResultReceiver"));

    // Unlike the enable job, the full intent is passed along with the receiver, still at HIGH
    // priority.
    return new DisableGooglePlayCrossProfileIntentsJob(resultReceiver, intent, jobCallback, HIGH);
  }

  /**
   * A thin wrapper that fixes APP_INSTALL at HIGH priority, above the NORMAL used by most other
   * catalog jobs.
   */
  private AppBeginInstallJob buildAppInstallJob(final Intent intent, final CompletionHandler jobCallback) {
    return new AppBeginInstallJob(intent, jobCallback, HIGH);
  }

  /**
   * Create a job class to handle specific polling events.
   */
  @SuppressWarnings("OverlyLongMethod")
  public PollJob createPollJob(final String pollType, final CompletionHandler jobCallback)
      throws ServiceException {
    // The raw string is kept in pollType so the failure message at the end can quote exactly what
    // the caller sent.
    final var jobType = JobType.fromString(pollType);
    // Switching on an enum throws NullPointerException if jobType is null, so a null result from
    // fromString would never reach the ServiceFailureException below.
    switch(jobType) {
      // Poll jobs default to NORMAL priority; the one exception in this switch is
      // SEND_APP_FEEDBACK_POLL, which uses LOW.
      case APPS_PROCESS_POLL:
        return new AppsProcessPollJob(jobCallback, NORMAL);
      case ATTESTATION_TRIGGER_POLL:
        return new AttestationTriggerJob(jobCallback, NORMAL);
      case CERT_INSTALL_NAG_POLL:
        return new CertInstallNagPollJob(jobCallback, NORMAL);
      case BIS_EVENT_POLL:
        // BisPollJob is written with its package name instead of an import.
        return new jobs.BisPollJob(jobCallback, NORMAL);
      case CERT_STORE_STATE_POLL:
        return new CertStoreStatePollJob(jobCallback, NORMAL);
      case CHECK_FOR_COMPLIANCE_POLL:
        // The compliance check is the only poll job here given the container's command helper.
        return new CheckCompliancePollJob(container.getCommandHelper(), jobCallback, NORMAL);
      case CLEAN_UP_POLL:
        return new CleanUpPollJob(context, jobCallback, NORMAL);
      case COMMAND_POLL:
        // The device info is read from the platform manager now, while the job is being built, and
        // handed to the job along with the database and command executor.
        return new CommandPollJob(container.getDb(), container.getPlatformManager().getDeviceInfo(),
                container.getCommandExecutor(), jobCallback, NORMAL);
      case SEND_GPS_POLL:
        // GPS polling needs both the database and the location tracker from the container.
        return new SendGpsPollJob(container.getDb(), container.getLocationTracker(), jobCallback, NORMAL);
      case DEVICE_INFO_POLL:
        // Device info polling gets the Context as well as the database and the sender that
        // transmits the collected info.
        return new DeviceInfoPollJob(
            context, container.getDb(), container.getDeviceInfoSender(), jobCallback, NORMAL
        );
      case IT_POLICY_REGULATION_NAG_POLL:
        return new EnforcingMisaBexPollJob(jobCallback, NORMAL);
      case AUDIT_LOG_REPORT_POLL:
        // Audit log reporting is given both the policy applier and the audit log manager, while
        // the retrieve poll below takes only the callback and priority.
        return new AuditLogReportPollJob(
            container.getPolicyApplier(), container.getAuditLogManager(), jobCallback, NORMAL
        );
      case AUDIT_LOG_RETRIEVE_POLL:
        return new AuditLogRetrievePollJob(jobCallback, NORMAL);
      case APPLICATION_CHANGE_POLL:
        return new ApplicationNotificationPollJob(container.getDb(), jobCallback, NORMAL);
      case PLAY_SERVICES_UPDATE_NAG_POLL:
        return new PlayServicesUpdateNaggingPollJob(jobCallback, NORMAL);
      case PLAY_STORE_UPDATE_NAG_POLL:
        return new PlayStoreUpdateNaggingPollJob(jobCallback, NORMAL);
      case FCM_REGISTER_POLL:
        return new FcmRegisterPollJob(jobCallback, NORMAL);
      case RE_AUTH_GOOGLE_ACCOUNT_POLL:
        return new ReAuthGoogleAccountPollJob(jobCallback, NORMAL);
      case RETRIEVE_SECURITY_LOGS_POLL:
        return new RetrieveSecurityLogsPollJob(jobCallback, NORMAL);
      case SEND_APP_FEEDBACK_POLL:
        // LOW here lets feedback upload yield to NORMAL work where the scheduler orders by
        // priority.
        return new SendAppFeedbackPollJob(jobCallback, LOW);
      case SEND_APP_RESTRICTIONS_CHANGED_POLL:
        return new SendAppRestrictionsChangedPollJob(jobCallback, NORMAL);
      case NOTIFY_USER_FOR_DYNAMICS_MIGRATION_POLL:
        return new NotifyUserForDynamicsMigrationPollJob(jobCallback, NORMAL);
    }
    // Reached for any JobType value with no case above, for example a constant added to the enum
    // without a matching branch, and the message quotes the original string.
    throw new ServiceFailureException("No EmaJob found for pollType: " + pollType);
  }

  /**
   * Create a job class to handle specific broadcast intents.
   */
  @SuppressWarnings("OverlyLongMethod")
  public Job createIntentJob(final Intent intent, final CompletionHandler jobCallback)
      throws ServiceException {
    // getAction() may return null for an intent built without an action; how that is mapped
    // depends on JobAction.fromString, and a null result would fail at the switch with
    // NullPointerException.
    final var jobAction = JobAction.fromString(intent.getAction());
    switch(jobAction) {
      // Intent jobs mostly take the intent itself so they can read their own extras; branches that
      // omit it, such as ApplyKioskModeJob or CertsInstallJob, act only on the action.
      case ACCEPT_LOCATION:
        return new AcceptLocationJob(intent, jobCallback, NORMAL);
      case ACCOUNT_REAUTH_REQUIRED:
        // URGENT is used for account re-authentication, password-sufficiency checks, client
        // upgrade, disabling the personal client, app store data, Knox container removal, reboot
        // snooze, sending the Good device ID, unmanage and wipe.
        return new AccountReAuthRequiredJob(intent, jobCallback, URGENT);
      case ACTIVATION:
        return new ActivationJob(intent, jobCallback, NORMAL);
      case ACTIVATION_INSIDE_CONTAINER:
        return new ActivationInsideContainerJob(intent, jobCallback, NORMAL);
      case ACTIVATION_TIMEOUT:
        // The argument order differs from the other jobs here: callback and priority come first,
        // then the database and platform manager, and the intent is not passed.
        return new ActivationTimeoutJob(jobCallback, HIGH, container.getDb(), container.getPlatformManager());
      case DEVICE_PASSWORD_SUFFICIENT_CHECK:
        return new DeviceActivePasswordSufficientCheckJob(intent, jobCallback, URGENT);
      case ADMIN_SUPPORT_MESSAGES:
        return new SetAdminSupportMessagesJob(intent, jobCallback, NORMAL);
      case APN_MANAGEMENT_PERSONAL:
        return new ApnManagementPersonalJob(intent, jobCallback, NORMAL);
      case APP_DETAILS:
        return new ApplicationDetailsJob(intent, jobCallback, NORMAL);
      case APP_INSTALL:
        return buildAppInstallJob(intent, jobCallback);
      case APPLY_KIOSK_MODE:
        return new ApplyKioskModeJob(jobCallback, HIGH);
      case APPS_RESUME_DOWNLOAD:
        return new AppsResumeDownloadJob(jobCallback, NORMAL);
      case APPS_REVIEWS_INFO:
        return new AppCatalogInfoJob(intent, jobCallback, NORMAL);
      case APP_CATALOG:
        return new ApplicationCatalogJob(intent, jobCallback, NORMAL);
      case APP_CATALOG_SEEN_UPDATE:
        return new ApplicationSeenStatusUpdateJob(intent, jobCallback, NORMAL);
      case APP_CATALOG_REVIEW:
        return new ApplicationCatalogReviewJob(intent, jobCallback, NORMAL);
      // Both audit-log result actions share one job class; the untouched intent still carries its
      // action, so the job can tell which one it received.
      case AUDIT_LOG_RESULT: // fall through.
      case AUDIT_LOG_RESULT_R_PLUS:
        return new AuditLogResultJob(intent, jobCallback, NORMAL);
      case BB2FA_AUTH_RESPONSE:
        return new Bb2faAuthResponseJob(intent, jobCallback, NORMAL);
      case BB2FA_PRE_AUTH_REQUEST:
        return new Bb2faPreAuthRequestJob(intent, jobCallback, NORMAL);
      case BB2FA_QUICK_AUTH_REQUEST:
        return new Bb2faQuickAuthRequestJob(intent, jobCallback, NORMAL);
      case BB2FA_OTP_SEED_REQUEST:
        return new Bb2faOtpSeedRequestJob(intent, jobCallback, NORMAL);
      case BB2FA_GENERATE_OTP:
        return new Bb2faGenerateOtpJob(intent, jobCallback, NORMAL);
      case BIS_TRACKING_JOB:
        // Besides the intent, the tracking job is given the container's platform bridge.
        return new jobs.BisTrackingJob(intent, container.getPlatformBridge(), jobCallback, NORMAL);
      case BIS_UNLOCK_WORKSPACE:
        return new BisUnlockWorkspaceJob(jobCallback, NORMAL);
      case BOOTUP:
        // The package name comes from the application context rather than from the intent.
        return new BootUpJob(jobCallback, context.getApplicationContext().getPackageName(), NORMAL);
      case BUG_REPORT_RESPONSE:
        return new BugReportResponseJob(intent, jobCallback, NORMAL);
      case CHECK_LOCATION_PROVIDER_STATUS:
        return new jobs.CheckLocationProviderStatusJob(intent, jobCallback, NORMAL);
      case CHECK_PERSONAL_RESET_PASSWORD_TOKEN:
        // This action builds ShowConfirmPersonalCredentialsDialog, which is a different class from
        // the ShowConfirmPersonalCredentialsDialogJob built for
        // SHOW_PERSONAL_CONFIRM_CREDENTIALS_DIALOG further down.
        return new ShowConfirmPersonalCredentialsDialog(intent, jobCallback, NORMAL);
      case CHECK_SHARED_LOCATION_DISALLOWED_STATUS:
        return new location.CheckSharedLocationDisallowedStatusJob(intent, jobCallback, NORMAL);
      case CLEAR_PERSONAL_RESET_PASSWORD_TOKEN:
        return new ClearPersonalPasswordTokenJob(intent, jobCallback, NORMAL);
      case CLIENT_UPGRADE:
        return new ClientUpgradeJob(jobCallback, URGENT);
      case CONSENT_BANNER:
        return new SetConsentBannerJob(intent, jobCallback, NORMAL);
      case DISABLE_PERSONAL_APPLICATIONS:
        // Jobs acting on personal-side applications, here and in the hidden, changed and app-list
        // branches, all get the application manager from the platform manager.
        return new DisablePersonalApplicationsJob(container.getPlatformManager().getApplicationManager(), intent, jobCallback, NORMAL);
      case DISABLE_PERSONAL_CLIENT:
        // This job is handed the whole container instead of chosen collaborators, as are the
        // profile-state and CSR-for-PO jobs.
        return new DisablePersonalSideClientJob(container, jobCallback, URGENT);
      case BULK_LAUNCH_APP:
        return new BulkLaunchJob(intent, jobCallback, NORMAL);
      case BULK_UNENROLL:
        return new BulkUnenrollJob(intent, jobCallback, NORMAL);
      case CATALOG_CLEANUP_JOB:
        return new AppCatalogCleanupJob(intent, jobCallback, NORMAL);
      case CERTS_INSTALL:
        return new CertsInstallJob(jobCallback, NORMAL);
      case COLLECT_GEO_HISTORY:
        // The geo-history collection action maps to SaveLocationJob, not to a job class named
        // after the action.
        return new SaveLocationJob(intent, jobCallback, NORMAL);
      case COMPLETE_PERSONAL_ENROLLMENT:
        return new CompletePersonalEnrollmentJob(intent, jobCallback, HIGH);
      case CONFIGURE_GOOD_PROFILE_EMA_IN_KNOX:
        return new GoodProfileKnoxConfigJob(intent, jobCallback, NORMAL);
      case CREATE_BUG_REPORT:
        return new CreateBugReportJob(intent, jobCallback, NORMAL);
      case DATA_SAVER_MODE_CHANGED:
        return new DataSaverModeChangedJob(jobCallback, NORMAL);
      case DEACTIVATE_SMART_CREDENTIAL:
        return new DeactivateSmartCredentialJob(intent, jobCallback, NORMAL);
      case DELETE_GEO_LOCATIONS:
        return new location.DeleteGeoLocationsJob(intent, jobCallback, NORMAL);
      case DELIVER_GD_SDK_INFO:
        return new DeliverGoodSdkInfoJob(intent, jobCallback, NORMAL);
      case DIRECT_BOOT:
        return new DirectBootUpJob(jobCallback, NORMAL);
      case DISABLE_GOOGLE_PLAY_CROSS_PROFILE_INTENTS:
        // Routed through a builder so the result receiver can be taken out of the intent in a
        // version-aware way.
        return buildDisableCrossProfileJob(intent, jobCallback);
      case RECOVERY:
        return new RecoveryJob(jobCallback, NORMAL);
      case ENABLE_CC_MODE_JOB:
        return new EnableCcModeJob(intent, jobCallback, NORMAL);
      case ENABLE_GOOGLE_PLAY_CROSS_PROFILE_INTENTS:
        // Uses the same receiver extraction as the disable branch above.
        return buildEnableCrossProfileJob(intent, jobCallback);
      case ENFORCE_PASSWORD:
        return new EnforcePasswordJob(jobCallback, NORMAL);
      case ENFORCE_PERSONAL_INTERNAL_STORAGE_ENCRYPTION:
        return new EnforcePersonalInternalStorageEncryptionJob(intent, jobCallback, NORMAL);
      case ENFORCE_PERSONAL_MULTI_FACTOR_AUTHENTICATION:
        return new EnforceDeviceMfaJob(intent, jobCallback, NORMAL);
      case ENFORCE_PERSONAL_PASSWORD:
        return new EnforceDevicePasswordQualityJob(intent, jobCallback, NORMAL);
      case EXCHANGE_ACCOUNT_ADD_RESULT:
        // An Exchange account-add result is handled as a Knox PIM event.
        return new KnoxPimEventJob(intent, jobCallback, NORMAL);
      case EXECUTE_BIS_ACTIONS:
        return new ExecuteBisActionsJob(jobCallback, NORMAL);
      case FCM_NEW_ASSIGNED:
        return new FcmShowNewAssignedAppNotificationJob(intent, jobCallback, NORMAL);
      case FCM_POKE:
        // The concrete class depends on the "srvr" extra, so callers get either a BB2FA or a plain
        // FCM poke job from this one action.
        return buildFcmPokeJob(intent, jobCallback);
      case GD_CREDENTIAL_PROFILE_STATE_CHANGE_JOB:
        return new GdSmartCredentialProfileJob(intent, jobCallback, HIGH);
      case GET_DATA_FOR_BB_APPSTORE:
        return new GetDataForBBAppstoreJob(intent, jobCallback, URGENT);
      case GET_CERTIFICATE_STATUS:
        return new CertificateStatusCheckJob(intent, jobCallback, NORMAL);
      case GET_GOOD_ACTIVATION_CREDENTIALS_FOR_APP:
        // The Good Dynamics activation object from the container is also passed to the
        // Dynamics-migration restart job and the Good device ID job.
        return new RetrieveGoodActivationCredentialsForAppJob(
            container.getGoodDynamicsActivation(), intent, jobCallback, NORMAL
        );
      case GET_PERSONAL_SERIAL_NUMBER:
        return new GetSerialNumberJob(intent, jobCallback, NORMAL);
      case GET_PRIVATE_KEY_ALIAS:
        return new GetCertificateAliasJob(intent, jobCallback, HIGH);
      case GET_GEO_LOCATIONS:
        return new GetLocationListJob(intent, jobCallback, NORMAL);
      case GET_STATE:
        return new GetStateJob(intent, jobCallback, NORMAL);
      case GET_SUPPORTED_IT_POLICIES:
        return new GetSupportedItPoliciesJob(intent, jobCallback, HIGH);
      case GET_WIFI_MAC_ADDRESS:
        return new GetWifiMacAddressJob(intent, jobCallback, NORMAL);
      case GOOGLE_ACCOUNT_RE_AUTH_RESULT:
        return new GoogleAccountReAuthResultJob(intent, jobCallback, NORMAL);
      case SET_PERSONAL_APPLICATIONS_HIDDEN:
        return new SetPersonalApplicationsHiddenJob(container.getPlatformManager().getApplicationManager(), intent, jobCallback, NORMAL);
      case IMPORT_SMART_CREDENTIAL:
        return new ImportSmartCredentialJob(intent, jobCallback, NORMAL);
      case IMPORT_SMART_CREDENTIAL_CERTS:
        return new ImportSmartCredentialCertJob(intent, jobCallback, NORMAL);
      case INITIAL_PHASE_ACTIVATION:
        return new InitialPhaseActivationJob(intent, jobCallback, NORMAL);
      case KNOX_CONTAINER_REMOVED:
        return new KnoxContainerRemovalJob(intent, jobCallback, URGENT);
      case LOCALE_CHANGED:
        return new LocaleChangedJob(jobCallback, NORMAL);
      case LOCATION_PROVIDERS_CHANGED:
        return new LocationProvidersChangedJob(jobCallback, NORMAL);
      case MANAGED_PROFILE_ADDED:
        return new ManagedProfileAddedJob(intent, jobCallback, NORMAL);
      case PREPARE_CSR:
        // CSR preparation gets the platform manager itself, not just one of its managers.
        return new PrepareCsrJob(container.getPlatformManager(), intent, jobCallback, NORMAL);
      case RESET_PERSONAL_IT_POLICY_VALUES:
        return new ResetPersonalMisaBexJob(intent, jobCallback, NORMAL);
      case RESTART_FOR_DYNAMICS_MIGRATION:
        return new RestartForDynamicsMigrationJob(container.getGoodDynamicsActivation(), jobCallback, NORMAL);
      case RESTORE_PLAY_SERVICES_UPDATES_ON_PERSONAL_SIDE:
        return new playservices.RestorePlayServicesUpdatesJob(intent, jobCallback, NORMAL);
      case MY_PACKAGE_REPLACED:
        // Goes through the builder that flags the intent before building the same job class as
        // PACKAGE_REPLACED.
        return buildMyPackageReplacedJob(intent, jobCallback);
      case APP_REVIEWS:
        return new AppReviewsJob(intent, jobCallback, NORMAL);
      case PACKAGE_ADDED:
        return new PackageAddedJob(intent, jobCallback, NORMAL);
      case PACKAGE_REMOVED:
        return new PackageRemovedJob(intent, jobCallback, NORMAL);
      case PACKAGE_REPLACED:
        // The intent reaches the job unchanged here, without the flag that MY_PACKAGE_REPLACED
        // adds.
        return new PackageReplacedJob(intent, jobCallback, NORMAL);
      case PERMISSION_GRANTED:
        return new PermissionGrantedJob(intent, jobCallback, NORMAL);
      case PERSONAL_APPLICATIONS_CHANGED:
        return new appchanges.PersonalApplicationsChangedJob(container.getPlatformManager().getApplicationManager(), jobCallback, NORMAL);
      case PROFILE_REMOVED:
        return new ProfileRemovedJob(intent, jobCallback, NORMAL);
      case PROFILE_STATE_CHANGED:
        return new ProfileStateChangedJob(container, intent, jobCallback, NORMAL);
      case REBOOT:
        // Reboot and its notification run at HIGH, while the snooze branch below runs at URGENT.
        return new RebootJob(intent, jobCallback, HIGH);
      case REBOOT_NOTIFICATION:
        return new RebootNotificationJob(intent, jobCallback, HIGH);
      case REBOOT_SNOOZE:
        return new RebootSnoozeJob(intent, jobCallback, URGENT);
      case REAPPLY_CERTIFICATE_GRANTS:
        return new ReapplyCertificateGrantsJob(jobCallback, NORMAL);
      case REAPPLY_IT_POLICY:
        return new ReapplyMisaBexJob(jobCallback, NORMAL);
      case REMOVE_DEVICE_LOGGING_EVENT:
        return new RemoveDeviceLoggingEventJob(intent, jobCallback, NORMAL);
      case REMOVE_BB2FA_NOTIFICATION:
        // The notifier from the platform manager is the only input besides the callback, since
        // removing the notification needs nothing from the intent.
        return new RemoveBB2FANotificationJob(container.getPlatformManager().getNotifier(), jobCallback, NORMAL);
      case REQUEST_CACHED_LOCATION:
        return new location.RequestCachedLocationJob(intent, jobCallback, NORMAL);
      case REQUEST_DEVICE_LOCATION:
        return new RequestDeviceLocationJob(intent, jobCallback, NORMAL);
      case REQUEST_DEVICE_LOGGING_EVENT:
        return new RequestDeviceLoggingEventJob(intent, jobCallback, NORMAL);
      case REQUEST_GOOD_CREDENTIALS:
        return new RequestGoodCredentialsJob(intent, jobCallback, NORMAL);
      case REQUEST_PERSONAL_APP_LIST:
        return new RequestPersonalApplicationsJob(container.getPlatformManager().getApplicationManager(), intent, jobCallback, NORMAL);
      case RETRIEVE_EVENTS_PHONE:
        return new RetrieveEventsPhoneJob(jobCallback, NORMAL);
      case RETRIEVE_EVENTS_SMS:
        return new RetrieveEventsSmsJob(jobCallback, NORMAL);
      case RETRIEVE_SECURITY_LOGS:
        return new RetrieveSecurityLogsJob(intent, jobCallback, NORMAL);
      case PREACTIVATION_CHECK:
        return new PreActivationCheckJob(intent, jobCallback, HIGH);
      case SAVE_STATE:
        return new SaveStateJob(intent, jobCallback, NORMAL);
      case SCEP_RECONCILIATION:
        // Goes through the builder that extracts the reconciliation trigger in a version-aware
        // way.
        return buildScepReconciliationJob(intent, jobCallback);
      case SEND_BUG_REPORT:
        return new SendBugReportJob(intent, jobCallback, NORMAL);
      case SEND_CSR_FOR_PO:
        return new SendCsrForPoJob(container, intent, jobCallback, NORMAL);
      case SEND_GOOD_DEVICE_ID:
        // Sending the Good device ID needs both the Good Dynamics activation and the database, and
        // runs at URGENT.
        return new SendGoodDeviceIdJob(container.getGoodDynamicsActivation(), container.getDb(), intent, jobCallback, URGENT);
      case SEND_IMMEDIATE_APP_FEEDBACK:
        return new SendImmediateAppFeedbackJob(intent, jobCallback, NORMAL);
      case SET_DEVICE_PASSWORD:
        return new SetDevicePasswordJob(intent, jobCallback, NORMAL);
      case SET_PERSONAL_FACTORY_RESET_PROTECTION:
        return new SetFactoryResetProtectionJob(intent, jobCallback, NORMAL);
      case SET_PERSONAL_IT_POLICY:
        return new SetPersonalMisaBexJob(intent, jobCallback, NORMAL);
      case SET_PERSONAL_RESET_PASSWORD_TOKEN:
        return new CreateAndSetPersonalResetPasswordTokenJob(intent, jobCallback, NORMAL);
      case SET_PERSONAL_RESTRICTED_APPS:
        return new SetPersonalRestrictedAppsListJob(intent, jobCallback, NORMAL);
      case SET_PERSONAL_SR_RESTRICTIONS:
        return new SetPersonalSrRestrictionJob(intent, jobCallback, NORMAL);
      case SET_SCREEN_TIMEOUT_ON_PERSONAL_SIDE:
        return new SetScreenTimeoutJob(intent, jobCallback, NORMAL);
      case SHOW_PERSONAL_CONFIRM_CREDENTIALS_DIALOG:
        return new ShowConfirmPersonalCredentialsDialogJob(intent, jobCallback, NORMAL);
      case SHOW_PERSONAL_DEVICE_PASSWORD_COMPLIANCE_NOTIFICATION:
        return new ShowDevicePasswordComplianceNotificationJob(intent, jobCallback, NORMAL);
      case SIM_STATE_CHANGED:
        return new SimChangeEventJob(intent, jobCallback, NORMAL);
      case START_COLLECT_LOCATION:
        return new location.StartCollectLocationJob(intent, jobCallback, NORMAL);
      case START_MONITORING_FOR_EVENTS:
        return new StartMonitoringForEventsJob(intent, jobCallback, NORMAL);
      case START_SERVICE_FOREGROUND:
        return new StartServiceForegroundJob(jobCallback, NORMAL);
      case STOP_COLLECT_LOCATION:
        // Stopping collection builds StopCollectLocationHistoryJob, while starting it builds
        // StartCollectLocationJob from the location package.
        return new StopCollectLocationHistoryJob(intent, jobCallback, NORMAL);
      case STOP_MONITORING_FOR_EVENTS:
        return new StopMonitoringForEventsJob(jobCallback, NORMAL);
      case STORE_GOOD_CERT_AND_INIT:
        return new StoreGoodCertAndInitJob(intent, jobCallback, NORMAL);
      case STORE_APP_FEEDBACK:
        return new StoreAppFeedbackJob(intent, jobCallback, NORMAL);
      case TIME_CHANGED:
        return new DeviceTimeChangedJob(jobCallback, NORMAL);
      case UNMANAGE:
        // The managed unmanage and the user-started unmanage below both run at URGENT, the same as
        // device wipe.
        return new UnmanageJob(intent, jobCallback, URGENT);
      case UPDATE_FOTA_VERSION_RESULT:
        return new UpdateFotaVersionJob(intent, jobCallback, NORMAL);
      case UPDATE_GOOD_ACTIVATION_STATE:
        return new UpdateGoodActivationStateJob(intent, jobCallback, NORMAL);
      case UPGRADE_KNOX_LICENSES_TO_KPE:
        return new UpgradeKnoxLicenseToKpeJob(jobCallback, NORMAL);
      case USER_APP_REVIEW:
        return new UserAppReviewJob(intent, jobCallback, NORMAL);
      case USER_PRESENT:
        return new UserPresentJob(jobCallback, NORMAL);
      case USER_REFRESH:
        return new UserRefreshJob(intent, jobCallback, NORMAL);
      case USER_UNMANAGE:
          return new UserInitiatedUnmanageJob(intent, jobCallback, URGENT);
      case VERIFY_SSAM_URL:
        return new VerifySsamUrlJob(intent, jobCallback, NORMAL);
      case VERIFY_CERTIFICATE_PASSWORD:
        // The container's profile manager comes between the intent and the callback in this
        // constructor.
        return new VerifyAndInstallCertificatesWithPasswordJob(intent, container.getProfileManager(), jobCallback, NORMAL);
      case WIPE_DEVICE:
        return new WipeDeviceJob(intent, jobCallback, URGENT);
    }
    // Reached for any JobAction with no case above; the message quotes the raw action, which
    // prints as "null" when the intent has no action.
    throw new ServiceFailureException("No EmaJob found for intent: " + intent.getAction());
  }
}
