/*
 * Turns each public request into an explicit intent for EMAService and starts that service,
 * choosing a foreground or a background start. Most request methods build a JobRequest of one
 * JobType with its extras. buildJobIntent copies those into an intent whose action comes from the
 * job type and whose component is this app's EMAService, and dispatchJob decides how to start it.
 * A foreground start is chosen only when EMAService is enabled and EMADeviceAdminService is not.
 * Two methods call startService directly, and the bug report result goes to the shared job
 * scheduler instead of an intent.
 */
package dispatch;

import app.ServiceContainer;

import util.PlatformCompat;

import security.SecurityEvent;

import app.jobs.JobRequest;
import app.jobs.JobType;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.device2.ConfigUtils;

import com.garrobex.ema.service.EMADeviceAdminService;
import com.garrobex.ema.service.EMAService;
import com.garrobex.ema.service.core.utils.UnmanageReason;
import com.garrobex.ema.service.facade.ActionResultReceiver;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import com.garrobex.emalib.util.ShareResult;
import com.garrobex.emalib.util.ManagementModes;
import com.garrobex.emalib.util.StateKey;
import com.solmetro.gt.MDMProvider.ComplianceStatus;

import state.ActivationState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config.ServiceEnabler;

import cert.CertManagerException;

import logging.ReportLogger;

/**
 * Dispatches jobs to EMAService, starting it either as a foreground service or in the background.
 *
 * Singleton.
 */
public final class JobDispatcher {

    // ── Singleton ────────────────────────────────────────────────────────────

    private static final JobDispatcher INSTANCE = new JobDispatcher();

    /**
     * The single instance is created eagerly when the class initializes, so every caller shares it
     * and its logger.
     */
    public static JobDispatcher getInstance() { return INSTANCE; }

    private JobDispatcher() { }

    // ── Foreground start helpers ─────────────────────────────────────────────

    /**
     * Starts the foreground service for AFW management mode.
     */
    private void startForegroundAfw(Context context, Intent intent) {
            context.startForegroundService(intent);
    }

    private boolean isDirectBootActivated(Db db)
    {
        // A missing direct boot profile counts as not activated, so dispatchJob falls through to
        // the default foreground start.
        DirectBootProfile directBootProfile = (DirectBootProfile)db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        if(directBootProfile == null) {
            return false;
        }
        // Only an exact equals match with ACTIVATED returns true; every other stored status
        // returns false.
        return directBootProfile.getActivationStatus().equals(ActivationState.ACTIVATED);
    }
    /**
     * Starts the foreground service for Knox management mode.
     */
    private void startForegroundKnox(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    /**
     * Starts the foreground service for the device owner.
     */
    private void startForegroundDeviceOwner(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    // ── Logger ────────────────────────────────────────────────────────────────

    private final ReportLogger logger = ReportLogger.getInstance();

    // =========================================================================
    // Internal helpers
    // =========================================================================

    private String getSelfPackageName(Context context) {
        // The name starts empty and stays empty when the context or package manager is null or the
        // lookup fails, so callers always receive a non-null string.
        String appPackageName = "";
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                try {
                    // From API 33 the overload taking PackageInfoFlags is used; older releases go
                    // through the PlatformCompat helper with the integer flag 0, and both read
                    // packageName from the returned PackageInfo.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        PackageInfo packageInfo = packageManager.getPackageInfo(
                                context.getPackageName(),
                                PackageManager.PackageInfoFlags.of(0));
                        appPackageName = packageInfo.packageName;
                    } else {
                        PackageInfo packageInfo = PlatformCompat.getPackageInfo(
                                packageManager,
                                context.getPackageName(), 0);
                        appPackageName = packageInfo.packageName;
                    }
                } catch (final PackageManager.NameNotFoundException e) {
                    // The failure is only logged, and the empty name is returned instead of the
                    // exception.
                    logger.log(ReportLogger.errorLevel, JobDispatcher.class, "Cannot retrieve self package name", e);
                }
            }
        }
        return appPackageName;
    }

    /**
     * Build a fully-resolved Intent targeting EMAService with all JobRequest extras.
     * Callers supply the already-populated JobRequest.
     */
    private Intent buildJobIntent(Context context, JobRequest req) {
        // The component is built from the package name reported for this context plus EMAService's
        // class name, so the intent is explicit rather than resolved by action.
        String appPackageName = getSelfPackageName(context);
        String className      = EMAService.class.getName();
        String jobType        = req.getJobType().toString();
        // The job is carried in two forms: the action name from the job type here, and the enum's
        // toString in the IntentType extra below.
        Intent intent = new Intent(req.getJobType().getActionName());
        intent.setComponent(new ComponentName(appPackageName, className));
        intent.putExtra("IntentType", jobType);
        intent.setData(req.getUri());
        if (req.hasExtras()) {
            // Each extra is routed to a typed putExtra overload by its runtime class. The order
            // matters because Bundle is itself Parcelable, and String and Integer are
            // Serializable, so checking the broader types first would store them through the wrong
            // overload. A null value matches no instanceof test and is dropped, as is a value of
            // any unlisted type; a Long falls through to the Serializable branch.
            for (Map.Entry<String, Object> entry : req.getExtraEntries()) {
                Object value = entry.getValue();
                if (value instanceof String)          intent.putExtra(entry.getKey(), (String) value);
                else if (value instanceof Integer)    intent.putExtra(entry.getKey(), (Integer) value);
                else if (value instanceof Boolean)    intent.putExtra(entry.getKey(), (Boolean) value);
                else if (value instanceof Bundle)     intent.putExtra(entry.getKey(), (Bundle) value);
                else if (value instanceof android.os.Parcelable)
                    intent.putExtra(entry.getKey(), (android.os.Parcelable) value);
                else if (value instanceof java.io.Serializable)
                    intent.putExtra(entry.getKey(), (java.io.Serializable) value);
            }
        }
        return intent;
    }

    /**
     * Returns true when EMAService is enabled and EMADeviceAdminService is not.
     */
    private boolean isEmaServiceOnly(Context context) {
        final ServiceEnabler se = new ServiceEnabler(context);
        return se.isServiceEnabled(EMAService.class)
            && !se.isServiceEnabled(EMADeviceAdminService.class);
    }

    /**
     * Central decision point.
     *
     *  When only EMAService is enabled, the service is started in the foreground through the
     *  helper matching the device owner state, management mode or direct boot activation.
     *  Otherwise it is started in the background.
     */
    private void dispatchJob(Context context, Intent intent) {
        // Any other combination of the two services, for example both enabled, takes the
        // background branch at the end.
        if (isEmaServiceOnly(context)) {
            // Device owner status is checked first against a fixed package name, so it wins over
            // any management mode stored in the database.
            if (((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                    .isDeviceOwnerApp("com.brarovia.mobilefusion.client")) {
                // The foreground helpers differ only in name: each makes the same
                // startForegroundService call with the unchanged intent.
                startForegroundDeviceOwner(context, intent);
            } else {
                final Db    db = ServiceContainer.getInstance().getDb();
                // The mode read here is the direct boot management type. It is tested with
                // isAfwManaged before isKnoxManaged, and only when neither matches is the direct
                // boot profile consulted.
                final String mm = db.getDirectBootManagementType();
                if (ManagementModes.isAfwManaged(mm)) {
                    startForegroundAfw(context, intent);
                } else if (ManagementModes.isKnoxManaged(mm)){
                    startForegroundKnox(context, intent);
                } else if(isDirectBootActivated(db)){
                    startForegroundDirectBoot(context, intent);
                } else {
                    startForegroundDefault(context,intent);
                }
            }
        } else {
            logger.log(ReportLogger.infoLevel, JobDispatcher.class, "Start EMAService in the background");
            // The background path uses startService, which, unlike startForegroundService, does
            // not oblige the started service to call startForeground.
            context.startService(intent);
        }
    }

    private void startForegroundDirectBoot(Context context, Intent intent)
    {
        context.startForegroundService(intent);
    }
    private void startForegroundDefault(Context context, Intent intent)
    {
        context.startForegroundService(intent);
    }
    // =========================================================================
    // Public dispatch methods
    // =========================================================================

    /**
     * Requests the FCM registration poll.
     */
    public void requestFcmRegisterPoll(Context context) {
        dispatchJob(context, buildJobIntent(context, new JobRequest(JobType.FCM_REGISTER_POLL)));
    }

    /**
     * Fetches data for the BlackBerry AppStore.
     */
    public void requestAppStoreData(Context context, ActionResultReceiver receiver) {
        JobRequest jobData = new JobRequest(JobType.GET_DATA_FOR_BB_APPSTORE_JOB);
        // The receiver reaches the intent only if its runtime class is Parcelable or Serializable,
        // since buildJobIntent drops values of other types.
        jobData.putExtra("ResultReceiver", receiver);
        dispatchJob(context, buildJobIntent(context, jobData));
    }

    /**
     * Certificate status check.
     */
    public void requestCertificateStatus(Context context, String skid, String aki, String pem,
            List<String> list, PendingIntent pendingIntent) {
        logger.log(ReportLogger.infoLevel, JobDispatcher.class, "Get Certificate Status");
        JobRequest jobData = new JobRequest(JobType.GET_CERTIFICATE_STATUS_JOB);
        jobData.putExtra("serialNumber", skid);
        jobData.putExtra("issuer", aki);
        jobData.putExtra("issuerKey", pem);
        // The list is passed on as an Object and is kept only when its runtime class is Parcelable
        // or Serializable, as ArrayList is; other List implementations are dropped by
        // buildJobIntent.
        jobData.putExtra("crlDistributionList", list);
        jobData.putExtra("response", pendingIntent);
        dispatchJob(context, buildJobIntent(context, jobData));
    }

    /**
     * Imports smart credential certificates.
     */
    public void importSmartCredentialCerts(Context context, String groupName, String credentialName,
            String credentialId, ResultReceiver result) {
        JobRequest jobData = new JobRequest(JobType.IMPORT_SMART_CREDENTIAL_CERTS_JOB);
        jobData.putExtra("smart.credential.name", (credentialName));
        jobData.putExtra("smart.credential.group.name", (groupName));
        jobData.putExtra("smart.credential.id", (credentialId));
        jobData.putExtra("ResultReceiver", result);
        dispatchJob(context, buildJobIntent(context, jobData));
    }

    /**
     * Executes the BIS actions.
     */
    public void executeBisActions(Context context) {
        dispatchJob(context, buildJobIntent(context, new JobRequest(JobType.EXECUTE_BIS_ACTIONS_JOB)));
    }

    /**
     * Dispatches the RESTART_FOR_DYNAMICS_MIGRATION_JOB job type.
     */
    public void restartForDynamicsMigration(Context context) {
        dispatchJob(context, buildJobIntent(context, new JobRequest(JobType.RESTART_FOR_DYNAMICS_MIGRATION_JOB)));
    }

    /**
     * Retrieves the device security logs.
     */
    public void retrieveSecurityLogs(Context context, boolean isDoOnly) {
        JobRequest jobData = new JobRequest(JobType.RETRIEVE_SECURITY_LOGS_JOB);
        jobData.putExtra("security.logs.fetch.preboot", isDoOnly);
        dispatchJob(context, buildJobIntent(context, jobData));
    }

    /**
     * Enables cross profile intents for Google Play.
     */
    public void enableGooglePlayCrossProfileIntents(Context context, ResultReceiver result) {
        JobRequest jobData = new JobRequest(JobType.ENABLE_GOOGLE_PLAY_CROSS_PROFILE_INTENTS_JOB);
        jobData.putExtra("ResultReceiver", result);
        dispatchJob(context, buildJobIntent(context, jobData));
    }

    /**
     * Un-manage the device.
     */
    public void unmanageDevice(Context context, boolean isMdmOutage,
            UnmanageReason unmanageReason) {
        JobRequest jobData = new JobRequest(JobType.UNMANAGE_JOB);
        // The outage flag is sent as the string "true" or "false" rather than as a boolean extra,
        // so the receiving side has to read it as a string.
        jobData.putExtra("redirect_extra", String.valueOf(isMdmOutage));
        jobData.putExtra("unmamage_reason", unmanageReason);
        dispatchJob(context, buildJobIntent(context, jobData));
    }

    /**
     * Tracks a BIS event.
     */
    public void trackBisEvent(Context context, SecurityEvent event) {
        JobRequest jobData = new JobRequest(JobType.BIS_TRACKING_JOB);
        // Only the ordinal is sent, so the receiver must map it back using the same constant order
        // of SecurityEvent. Inserting or reordering constants changes which event a queued
        // intent names.
        jobData.putExtra("event_pos", event.ordinal());
        dispatchJob(context, buildJobIntent(context, jobData));
    }

    /**
     * Stores the Good certificates and initializes.
     */
    public void storeGoodCertAndInit(Context context, HashMap<Integer, byte[]> message) {
        // The map is wrapped in a Bundle and the Bundle becomes the extra, so the receiver unwraps
        // two levels, both under the hashMap key.
        Bundle b = new Bundle();
        JobRequest jobData = new JobRequest(JobType.STORE_GOOD_CERT_AND_INIT_JOB);
        b.putSerializable("hashMap", message);
        jobData.putExtra("hashMap", b);
        // Skipping dispatchJob also skips the service-enabled check, the device owner test and the
        // database read.
        context.startService(buildJobIntent(context, jobData));  // always started in the background
    }

    /**
     * Requests the private key alias.
     */
    public void getPrivateKeyAlias(Context context, String alias, Uri fileUri, int uid,
            ActionResultReceiver result) {
        JobRequest jobRequest = new JobRequest(JobType.GET_PRIVATE_KEY_ALIAS_JOB);
        jobRequest.putExtra("INITIAL_CERTIFICATE_ALIAS_EXTRA", alias);
        jobRequest.putExtra("URI_EXTRA", fileUri);
        jobRequest.putExtra("UID_EXTRA", uid);
        jobRequest.putExtra("ResultReceiver", result);
        // The intent already targets EMAService from buildJobIntent; dispatchToEmaService replaces
        // that component with one built from context.getPackageName before dispatching.
        dispatchToEmaService(context, buildJobIntent(context, jobRequest));
    }

    /**
     * Forwards a GD credential profile state change.
     */
    public void notifyCredentialProfileStateChange(Context context, Intent intent,
            ActionResultReceiver resultReceiver) {
        JobRequest jobRequest = new JobRequest(JobType.GD_CREDENTIAL_PROFILE_STATE_CHANGE_JOB);
        // The incoming intent is nested whole as an extra and goes through the Parcelable branch
        // of buildJobIntent, since Intent implements Parcelable.
        jobRequest.putExtra("gd.smart.credential.change.intent", intent);
        jobRequest.putExtra("ResultReceiver", resultReceiver);
        dispatchToEmaService(context, buildJobIntent(context, jobRequest));
    }

    /**
     * Disable cross profile intents for Google Play.
     */
    public void disableGooglePlayCrossProfileIntents(Context context, ResultReceiver result) {
        JobRequest jobData = new JobRequest(JobType.DISABLE_GOOGLE_PLAY_CROSS_PROFILE_INTENTS_JOB);
        jobData.putExtra("ResultReceiver", result);
        dispatchJob(context, buildJobIntent(context, jobData));
    }

    /**
     * Points the given intent at EMAService and dispatches it.
     */
    public void dispatchToEmaService(Context context, Intent intent) {
        // setComponent returns the same intent, so the caller's intent object is changed in place
        // and then dispatched; any component it already named is replaced.
        dispatchJob(context, intent.setComponent(
                new ComponentName(context.getPackageName(), EMAService.class.getName())));
    }

    /**
     * Notifies a work profile state change.
     */

    public void notifyProfileStateChanged(Context context, boolean isEnabled) {
        JobRequest jobData = new JobRequest(JobType.PROFILE_STATE_CHANGED_JOB);
        jobData.putExtra("admin.target.user.enabled", (isEnabled));
        dispatchJob(context, buildJobIntent(context, jobData));
    }

    /**
     * Notifies a work profile removal.
     */
    public void notifyProfileRemoved(Context context, boolean isExist) {
        JobRequest jobData = new JobRequest(JobType.PROFILE_REMOVED_JOB);
        jobData.putExtra("admin.target.user.exists", (isExist));
        dispatchJob(context, buildJobIntent(context, jobData));
    }

    /**
     * Saves the received Mobile Threat Defense compliance state for supported types.
     */
    public void onMtdComplianceStatus(Context context, ComplianceStatus complianceStatus) {
        final boolean status        = complianceStatus.getComplianceStatus();
        final String  complianceType = complianceStatus.getComplianceType();
        final String  info           = complianceStatus.getComplianceInfo();
        logger.log(ReportLogger.debugLevel,JobDispatcher.class, "MTD Compliance status is received " + status);
        logger.log(ReportLogger.debugLevel, JobDispatcher.class, "MTD Compliance information is received " + info);
        logger.log(ReportLogger.debugLevel, JobDispatcher.class, "MTD Compliance type is received " + complianceType);
        // Only these five types are saved, compared case-insensitively, so "MTD.Sideload" matches.
        // A null type fails every equalsIgnoreCase test and goes to the unsupported log.
        if ("mtd.antimalware.systemapps".equalsIgnoreCase(complianceType) ||
                "mtd.antimalware".equalsIgnoreCase(complianceType) ||
                "mtd.sideload".equalsIgnoreCase(complianceType) ||
                "mtd.mitmdetection".equalsIgnoreCase(complianceType) ||
                "mtd.safewifi".equalsIgnoreCase(complianceType)) {
            // Every accepted type is saved under the single MALWARE_DETECTION_STATE key, with the
            // value built by ConfigUtils from status, type and info.
            JobRequest jobData = new JobRequest(JobType.STATE_SAVE_JOB);
            jobData.putExtra("type", StateKey.MALWARE_DETECTION_STATE.name());
            jobData.putExtra("value", ConfigUtils.buildComplianceInfo(status, complianceType, info));
            dispatchJob(context, buildJobIntent(context, jobData));
        } else {
            logger.log(ReportLogger.infoLevel, JobDispatcher.class, "MTD Compliance type " + complianceType + " is not yet supported by UEMClient");
        }
    }

    /**
     * Dispatches the direct boot job.
     */
    public void onDirectBootUp(Context context) {
        dispatchJob(context, buildJobIntent(context, new JobRequest(JobType.DIRECT_BOOTUP_JOB)));
    }

    /**
     * Submits the bug report result.
     */
    public void bugReportResponse(ShareResult result, Intent intent) {
        // A null intent yields a null URI, and the request is still scheduled with it.
        final Uri uri;
        if (intent != null) {
            uri = intent.getData();
        } else {
            uri = null;
        }
        final JobRequest jobRequest = new JobRequest(JobType.BUG_REPORT_RESPONSE_JOB);
        jobRequest.putExtra("BugReportResult", result);
        jobRequest.putExtra("BugReportUri", uri);

        // This goes through the shared job scheduler rather than an EMAService intent, which is
        // why no Context is needed here.
        ServiceContainer.getInstance().getJobScheduler().scheduleJob(jobRequest);
    }

    /**
     * Requests the compliance poll.
     */
    public void requestCompliancePoll(Context context) {
        dispatchJob(context, buildJobIntent(context, new JobRequest(JobType.CHECK_FOR_COMPLIANCE_POLL)));
    }

    /**
     * On password change.
     */
    public void onPasswordChanged(Context context) {
        // The compliance poll is dispatched first and the certificate install poll second, both
        // before the credential store is touched, so both are sent even when unlocking fails.
        dispatchJob(context, buildJobIntent(context, new JobRequest(JobType.CHECK_FOR_COMPLIANCE_POLL)));

        logger.log(ReportLogger.infoLevel, JobDispatcher.class, "Password has changed. Triggering SCEP Reconciliation & cert installation polling");

        dispatchJob(context, buildJobIntent(context, new JobRequest(JobType.CERT_INSTALL_NAG_POLL)));
        try {
            // The store is set to READY before the reconciliation job is dispatched. If getting
            // the store or setting its state throws CertManagerException, the reconciliation job
            // is not sent and only the error is logged.
            ServiceContainer.getInstance().getPlatformManager().getCredentialStore().setState(CredentialStore.State.READY); // unlock cert store
            dispatchJob(context, buildJobIntent(context, new JobRequest(JobType.SCEP_RECONCILIATION)));
        } catch (final CertManagerException e) {
            logger.log(ReportLogger.errorLevel, JobDispatcher.class, "Failed to get certificate manager to unlock cert store: " + e.getMessage());
        }
    }

    /**
     * Sends a bulk-unenroll request with the string extras of the bundle.
     */
    public void bulkUnenroll(Context context, Bundle extrasBundle) {
        JobRequest jobRequest = new JobRequest(JobType.BULK_UNENROLL);
        // A null bundle is allowed and produces a request with no extras.
        if(extrasBundle != null) {
            for (String key : extrasBundle.keySet()) {
                // Only string values are copied: Bundle.getString returns null for a key holding
                // another type, so such entries are skipped, as are keys mapped to null.
                if (extrasBundle.getString(key) != null) {
                    jobRequest.putExtra(key, extrasBundle.getString(key));
                }
            }
        }

        dispatchJob(context, buildJobIntent(context, jobRequest));
    }

    /**
     * Dispatches the boot up job.
     */
    public void onBootup(Context context) {
        dispatchJob(context, buildJobIntent(context, new JobRequest(JobType.BOOTUP_JOB)));
    }

    /**
     * Stores the feedback of the applications.
     */
    public void storeAppFeedback(Context context, ArrayList<Bundle> feedback, boolean immediate) {
        Bundle b = new Bundle();
        JobRequest jobData = new JobRequest(JobType.STORE_APP_FEEDBACK_JOB);
        // The feedback list is stored as a parcelable list inside a wrapper Bundle, which then
        // travels as the applicationFeedback extra next to the immediate flag.
        b.putParcelableArrayList("applicationFeedback", feedback);
        jobData.putExtra("applicationFeedback", b);
        jobData.putExtra("immediate", immediate);
        // Like storeGoodCertAndInit, this skips dispatchJob, so the enabled-service check and the
        // management mode are never consulted.
        context.startService(buildJobIntent(context, jobData));  // always started in the background
    }

    /**
     * Updates the Good activation state.
     */
    public void updateGoodActivationState(Context context, boolean isWiped) {
        JobRequest jobData = new JobRequest(JobType.UPDATE_GOOD_ACTIVATION_STATE_JOB);
        jobData.putExtra("isWiped", isWiped);
        dispatchJob(context, buildJobIntent(context, jobData));
    }

    /**
     * Delivers the GD SDK information.
     */
    public void deliverGdSdkInfo(Context context, String authToken) {
        JobRequest jobData = new JobRequest(JobType.DELIVER_GD_SDK_INFO_JOB);
        jobData.putExtra("gdAuthToken", authToken);
        dispatchJob(context, buildJobIntent(context, jobData));
    }
}
