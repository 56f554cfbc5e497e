/*
 * Runs the agent as an Android service that turns every request, whether a started intent or a
 * call on its bound interface, into a job handed to EmaServiceFacade.processIntent. Each method in
 * EmaServiceBinder builds a JobRequest of one job type with named extras, turns it into an intent
 * through JobIntentFactory and passes it to dispatchIntent. Methods that return a Bundle create a
 * PersonalResultReceiver, add it to the request and return its awaitResult value after dispatch.
 * Jobs call back through Job.CompletionHandler: checkGate goes to updateForegroundState, which
 * starts, refreshes or removes the foreground notification and keeps the shared foregroundActive
 * flag. onCreate picks the first foreground mode, and the handler built in onStartCommand stops
 * the service by start id when a job finishes in the background.
 */
package com.garrobex.ema.service;

import app.EmaServiceFacade;
import app.ServiceContainer;

import util.PlatformCompat;

import app.device2.ServiceException;
import app.jobs.result.JobResult;

import app.jobs.ImportSmartCredentialJob;
import app.jobs.Job;
import app.jobs.JobRequest;
import app.jobs.JobType;
import app.jobs.UserAppReviewJob;

import app.device2.ActivationChecker;

import state.ActivationState;

import app.config.ServiceEnabler;

import app.jobs.DisablePersonalApplicationsJob;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.garrobex.ema.event.GoodStateListener;

import com.garrobex.ema.service.core.applications.ApplicationReviewDTO;
import com.garrobex.ema.service.core.utils.UnmanageReason;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.GeoLocationProfile;
import com.garrobex.ema.service.platform.common.apn.ApnDTO;
import com.garrobex.ema.service.platform.common.srrestriction.FreezePeriodsDTO;
import com.garrobex.ema.uiservicecontract.SmartCredentialParameter;
import com.garrobex.emalib.util.DeviceTypes;
import com.garrobex.emalib.util.SecureCharValue;
import com.garrobex.emalib.util.StateKey;
import com.brarovia.mobilefusion.client.R;

import logging.AuditLogger;
import logging.ReportLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMAService extends Service {

    /**
     * Shared ReportLogger instance, used by the service and, through the enclosing instance, by
     * the binder methods.
     */
    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Set to true by every startForeground path, and by onCreate when EMADeviceAdminService is
     * enabled even though no notification is posted. updateForegroundState reads it to choose
     * between calling startForeground and only re-showing the notification, and it is the only
     * place that sets the flag back to false.
     */
    private boolean foregroundActive;

    /**
     * All five start paths use 5 as the ServiceNotification id and as the startForeground
     * id. updateForegroundState builds its notification with 5 too, so these values must change
     * together.
     */
    private void startForegroundAsDeviceOwner(int messageId) {
        ServiceNotification notification = new ServiceNotification(this, 5);
        logger.log(ReportLogger.infoLevel, getClass(), "Run service with foreground priority");
        startForeground(5, notification.buildNotification(messageId));
        // Because the flag is set after startForeground, the next updateForegroundState call with
        // showForeground true only re-shows notification 5 with its new message and does not start
        // foreground again.
        foregroundActive = true;
    }

    // Picks the foreground start path by device owner status, activation type and direct boot state.
    private void startForegroundByMode(int messageId) {
        // The device owner check runs first, so a device owner app never reads the Db and always
        // takes startForegroundAsDeviceOwner, whatever management type is stored. The package
        // string is the same one onCreate checks.
        if (((DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE)).isDeviceOwnerApp("com.brarovia.mobilefusion.client")) {
            startForegroundAsDeviceOwner(messageId);
            return;
        }
        // For an app that is not device owner, the stored direct boot management type decides the
        // path. The container test runs before the personal test, so a value that both DeviceTypes
        // checks accept takes the container path.
        Db db = ServiceContainer.getInstance().getDb();
        String activationType = db.getDirectBootManagementType();
        if (DeviceTypes.isContainerType(activationType)) {
            startForegroundForContainer(messageId);
        } else if (DeviceTypes.isPersonalType(activationType)) {
            startForegroundForPersonal(messageId);
        } else if (isDirectBootActivated(db)) {
            startForegroundForDirectBoot(messageId);
        } else {
            startForegroundDefault(messageId);
        }
    }

    /**
     * Returns the foregroundActive value seen on entry, not the new one, so a checkGate caller
     * learns whether the service was already in foreground. Being synchronized keeps the flag
     * read, the start or stop call and the flag write together when several jobs call checkGate.
     * Worked cases with the admin service disabled: flag false and show true calls
     * startForegroundByMode and returns false; flag true and show true re-shows the notification
     * and returns true; flag true and show false calls stopForeground, clears the flag and returns
     * true.
     */
    private synchronized boolean updateForegroundState(boolean showForeground, int messageId) {
        boolean wasForeground = foregroundActive;
        // An enabled EMADeviceAdminService overrides the showForeground request: while it is
        // enabled, this method never starts foreground.
        boolean adminServiceEnabled = new ServiceEnabler(this).isServiceEnabled(EMADeviceAdminService.class);
        ServiceNotification notification = new ServiceNotification(this, 5);
        // With the admin service enabled and notification 5 showing, the notification is removed
        // whatever showForeground asks, and foregroundActive keeps its value. A later call made
        // after the admin service is disabled, with the flag still true, then takes the re-show
        // branch instead of startForeground.
        if (adminServiceEnabled && notification.isShowing()) {
            logger.log(ReportLogger.debugLevel, getClass(), "Hide Service Notification as EMADeviceAdminService is enabled");
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
            return wasForeground;
        }
        // Example: admin disabled with show true enters this branch. Admin enabled with no
        // notification showing falls to the else branch and returns at its first check without any
        // change.
        if (showForeground && !adminServiceEnabled) {
            if (foregroundActive) {
                logger.log(ReportLogger.debugLevel, getClass(), "Already displaying foreground notification");
                notification.show(messageId);
                return wasForeground;
            }
            startForegroundByMode(messageId);
            logger.log(ReportLogger.infoLevel, getClass(), "Changed to display foreground notification");
        } else {
            // Reached when the admin service is enabled but notification 5 is not showing; nothing
            // is stopped or started.
            if (adminServiceEnabled) {
                return wasForeground;
            }
            if (foregroundActive) {
                stopForeground(Service.STOP_FOREGROUND_REMOVE);
                foregroundActive = false;
                logger.log(ReportLogger.infoLevel, getClass(), "Changed to not display foreground notification");
            } else {
                logger.log(ReportLogger.debugLevel, getClass(), "Foreground notification already not displaying");
            }
        }
        return wasForeground;
    }

    /**
     * Sends an intent built by a binder call to the facade. Unlike the handler in onStartCommand,
     * this completion handler only logs and never calls stopSelf, since a bound call has no start
     * id. A ServiceException is logged without queuing a recovery job, and any other exception
     * goes back to the binder caller.
     */
    private void dispatchIntent(Intent intent) {
        try {
            EmaServiceFacade.getInstance().processIntent(intent, new Job.CompletionHandler() {
                @Override
                public boolean checkGate(boolean updateForeground, int foregroundMessageId) {
                    // Jobs started from binder calls can still move the service into or out of
                    // foreground, through the same synchronized updateForegroundState used by
                    // started intents.
                    return EMAService.this.updateForegroundState(updateForeground, foregroundMessageId);
                }

                @Override
                public void complete(JobResult outcome, boolean inBackground) {
                    ReportLogger.getInstance().log(ReportLogger.infoLevel, EMAService.class,
                            EMAService.class.getName() + " job is completed");
                }
            });
        } catch (ServiceException e) {
            logger.log(ReportLogger.errorLevel, getClass(),
                    "Error handling event with action " + intent.getAction() + " : " + e.getMessage());
        }
    }

    /**
     * Builds notification 5, calls startForeground with it and then sets foregroundActive, in the
     * same order as every other start path.
     */
    private void startForegroundForDirectBoot(int messageId) {
        ServiceNotification notification = new ServiceNotification(this, 5);
        logger.log(ReportLogger.infoLevel, getClass(), "Run service with foreground priority");
        startForeground(5, notification.buildNotification(messageId));
        foregroundActive = true;
    }

    /**
     * Fallback path for an app that is not device owner, whose type is neither container nor
     * personal, and whose direct boot profile is missing or not activated.
     */
    private void startForegroundDefault(int messageId) {
        ServiceNotification notification = new ServiceNotification(this, 5);
        logger.log(ReportLogger.infoLevel, getClass(), "Run service with foreground priority");
        startForeground(5, notification.buildNotification(messageId));
        foregroundActive = true;
    }

    /**
     * A null DIRECT_BOOT_DATA profile counts as not activated. Otherwise the stored status must
     * equal ActivationState.ACTIVATED, so any other state gives false.
     */
    private boolean isDirectBootActivated(Db db) {
        DirectBootProfile profile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        if (profile == null) {
            return false;
        }
        return profile.getActivationStatus().equals(ActivationState.ACTIVATED);
    }

    /**
     * Chosen when DeviceTypes.isContainerType accepts the stored management type.
     */
    private void startForegroundForContainer(int messageId) {
        ServiceNotification notification = new ServiceNotification(this, 5);
        logger.log(ReportLogger.infoLevel, getClass(), "Run service with foreground priority");
        startForeground(5, notification.buildNotification(messageId));
        foregroundActive = true;
    }

    /**
     * Chosen when the stored type is personal and was not already accepted as a container type.
     */
    private void startForegroundForPersonal(int messageId) {
        ServiceNotification notification = new ServiceNotification(this, 5);
        logger.log(ReportLogger.infoLevel, getClass(), "Run service with foreground priority");
        startForeground(5, notification.buildNotification(messageId));
        foregroundActive = true;
    }

    /**
     * Each bind returns a new EmaServiceBinder. All binders use this service's context and go
     * through the same dispatchIntent, so they share one foreground state.
     */
    @Override
    public IBinder onBind(Intent intent) {
        logger.log(ReportLogger.infoLevel, getClass(), "EMAService onBind");
        return new EmaServiceBinder();
    }

    @Override
    public void onCreate() {
        // The startup audit entry is written before any other work, so it is recorded even if the
        // foreground checks below throw.
        AuditLogger.getInstance().onFlagCleared(5, true, "Startup of the MDM Agent");
        logger.log(ReportLogger.infoLevel, getClass(), "EMAService onCreate");
        final ServiceEnabler serviceEnabler = new ServiceEnabler(this);
        final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);

        // Foreground starts at creation only for a device owner app or an agent that is already
        // activated. Otherwise the service stays in the background until a job asks for foreground
        // through checkGate.
        if (devicePolicyManager.isDeviceOwnerApp("com.brarovia.mobilefusion.client")
                || ActivationChecker.getInstance().isActivated()) {
            if (!serviceEnabler.isServiceEnabled(EMADeviceAdminService.class)) {
                startForegroundByMode(R.string.service_notification_title);
            } else {
                // With the admin service enabled, the flag is set without posting a notification.
                // If the admin service is later disabled, a show request then re-shows
                // notification 5 instead of calling startForeground.
                this.foregroundActive = true;
            }
        }
        // The client upgrade job is queued on every creation, activated or not, and before
        // super.onCreate runs.
        EmaServiceFacade.getInstance().enqueueClientUpgradeJob();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Shutdown runs in this order: the audit entry, then the facade blocks messages, then
        // ServiceContainer shuts down, then the notification is removed. The container is
        // therefore shut down only after message intake is blocked.
        logger.log(ReportLogger.infoLevel, getClass(), "EMAService onDestroy");
        AuditLogger.getInstance().onFlagCleared(5, true, "Shutdown of the MDM Agent");
        EmaServiceFacade.getInstance().blockMessagesOnShutdown();
        ServiceContainer.getInstance().shutdown();
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    /**
     * A non-null intent with an action goes to the facade. A null intent, which a START_STICKY
     * restart can deliver, or an intent with no action queues a recovery job instead. Every path
     * returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            try {
                EmaServiceFacade.getInstance().processIntent(intent, new Job.CompletionHandler() {
                    @Override
                    public boolean checkGate(boolean updateForeground, int foregroundMessageId) {
                        return EMAService.this.updateForegroundState(updateForeground, foregroundMessageId);
                    }

                    @Override
                    public void complete(JobResult outcome, boolean inBackground) {
                        // Stopping depends on both inBackground and the start id:
                        // stopSelfResult(startId) stops the service only when startId is the
                        // latest start request. Example: starts 1 and 2 are pending and job 1
                        // completes in the background, so stopSelfResult(1) returns false and the
                        // service keeps running; job 2 completing in the background then stops it.
                        // A job that completes with inBackground false never stops the service
                        // here.
                        if (inBackground && EMAService.this.stopSelfResult(startId)) {
                            ReportLogger.getInstance().log(ReportLogger.infoLevel, EMAService.class,
                                    EMAService.class.getName() + " is stopping");
                        }
                    }
                });
            } catch (ServiceException e) {
                logger.log(ReportLogger.errorLevel, getClass(), "Error handling event with action " + intent.getAction() + " : " + e.getMessage());
                // Only a ServiceException queues a recovery job; the next catch only logs other
                // exceptions.
                EmaServiceFacade.getInstance().enqueueRecoveryJob();
            } catch (Exception e) {
                // Any other failure is passed to logException, and the start still returns
                // START_STICKY without a recovery job.
                logger.logException(e);
            }
        } else {
            // The recovery job is queued before the log line, so it is still queued if logging
            // fails.
            EmaServiceFacade.getInstance().enqueueRecoveryJob();
            logger.log(ReportLogger.infoLevel, getClass(), "Received null intent or action on EMAService onStartCommand");
        }
        return Service.START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        logger.log(ReportLogger.infoLevel, getClass(), "EMAService onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logger.log(ReportLogger.infoLevel, getClass(), "EMAService onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Implements the IEMAService stub. Method names and job types often differ, so the JobType
     * given to each JobRequest, not the method name, shows what a call does. There are two return
     * styles. Void methods take the caller's ResultReceiver, if any, and return once
     * dispatchIntent returns. Bundle methods create their own PersonalResultReceiver, each with
     * the argument 900000L, and return awaitResult() after dispatch. Every call builds its intent
     * with getApplicationContext().
     */
    private final class EmaServiceBinder extends IEMAService.Stub {

        @Override
        public void bindService(ResultReceiver resultReceiver) {
            // Passes the caller's receiver under "ResultReceiver", the key every method in this
            // binder uses for its receiver.
            JobRequest jobRequest = new JobRequest(JobType.CONFIGURE_GOOD_PROFILE_EMA_IN_KNOX_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void setLocale(String gdAuthToken) {
            // Sends the token string under "gdAuthToken" to the SDK info delivery job. No receiver
            // is attached, so the caller gets no reply through this call.
            JobRequest jobRequest = new JobRequest(JobType.DELIVER_GD_SDK_INFO_JOB);
            jobRequest.putExtra("gdAuthToken", gdAuthToken);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public Bundle getPolicy(String loggingType) {
            // Requests device logging events of the given logging type. The Bundle returned comes
            // from awaitResult on the receiver placed in the request.
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            JobRequest jobRequest = new JobRequest(JobType.REQUEST_DEVICE_LOGGING_EVENT_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            jobRequest.putExtra("logging.type", loggingType);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public Bundle computeScore(boolean useNetwork, long minTime, float minDistance) {
            // Starts location collection with the network flag, minimum time and minimum distance
            // under location.* keys. getLastReport dispatches the matching stop job.
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            JobRequest jobRequest = new JobRequest(JobType.START_COLLECT_LOCATION_JOB);
            jobRequest.putExtra("location.network.usage", useNetwork);
            jobRequest.putExtra("location.min.time", minTime);
            jobRequest.putExtra("location.min.distance", minDistance);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public void replaceLists(List<String> permissionsGranted, List<String> permissionsNeverAskAgain) {
            // Passes the granted list and the never-ask-again list as two separate extras to the
            // permission granted job.
            JobRequest jobRequest = new JobRequest(JobType.PERMISSION_GRANTED_JOB);
            jobRequest.putExtra("permissionsGranted", permissionsGranted);
            jobRequest.putExtra("permissionsNeverAskAgain", permissionsNeverAskAgain);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void openSession(String appId, ResultReceiver resultReceiver) {
            // Uses the user app review job with ReviewAction.DELETE. updateAppReview sends the
            // same job with UPDATE and adds the review object.
            JobRequest jobRequest = new JobRequest(JobType.USER_APP_REVIEW_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            jobRequest.putExtra("action", UserAppReviewJob.ReviewAction.DELETE);
            jobRequest.putExtra("app_id", appId);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public Bundle setRestrictions(String version, Bundle params) {
            // Uses the same job as setRestrictionsWindow. The is_fota value tells the two apart:
            // TRUE here, sent with a version and a params bundle; FALSE there, sent with rule,
            // window and freeze periods.
            PersonalResultReceiver srResultReceiver = new PersonalResultReceiver(900000L);
            JobRequest jobRequest = new JobRequest(JobType.SET_PERSONAL_SR_RESTRICTIONS);
            jobRequest.putExtra("version", version);
            jobRequest.putExtra("params", params);
            jobRequest.putExtra("is_fota", Boolean.TRUE);
            jobRequest.putExtra("ResultReceiver", srResultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return srResultReceiver.awaitResult();
        }

        @Override
        public void clearCache(ResultReceiver resultReceiver) {
            // Runs the preactivation check job, which reports to the caller's receiver.
            JobRequest jobRequest = new JobRequest(JobType.PREACTIVATION_CHECK_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void publishState(Bundle deviceOwnerEvent) {
            // The job type comes from the bundle's own action string through JobType.fromString,
            // and the whole bundle is forwarded as the extras value. A missing action entry makes
            // getString return null, which is what fromString then receives.
            String intentAction = deviceOwnerEvent.getString("com.brarovia.mobilefusion.client.actions.device_owner_event");
            JobRequest jobRequest = new JobRequest(JobType.fromString(intentAction));
            jobRequest.putExtra("com.brarovia.mobilefusion.client.actions.device_owner_event.extras", deviceOwnerEvent);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void installApk(String appId) {
            // Dispatches the catalog cleanup job for one application id, with no receiver.
            JobRequest jobRequest = new JobRequest(JobType.CATALOG_CLEANUP_JOB);
            jobRequest.putExtra("APPLICATION_ID", appId);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public Bundle getPolicies() {
            // Requests enforcement of personal internal storage encryption and returns the
            // receiver's result.
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            JobRequest jobRequest = new JobRequest(JobType.ENFORCE_PERSONAL_INTERNAL_STORAGE_ENCRYPTION_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public void sendCsrForPo(String csrRequest, ResultReceiver resultReceiver) {
            // Sends the CSR request string under "csr.request.key", with the caller's receiver for
            // the reply.
            JobRequest jobRequest = new JobRequest(JobType.SEND_CSR_FOR_PO);
            jobRequest.putExtra("csr.request.key", csrRequest);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void acceptLocation(boolean accepted, ResultReceiver resultReceiver) {
            // The boolean is sent as the enum constant's name: true sends the string "ACCEPTED"
            // and false sends "DECLINED", not the enum value itself.
            GeoLocationProfile.AcceptState consentStatus = accepted ? GeoLocationProfile.AcceptState.ACCEPTED
                    : GeoLocationProfile.AcceptState.DECLINED;
            JobRequest jobRequest = new JobRequest(JobType.ACCEPT_LOCATION_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            jobRequest.putExtra("accept", consentStatus.name());
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void unhidePersonalApplications(List<String> applicationsToUnhide, boolean hideSystemApps) {
            // This is the only binder method that logs its own call. It reuses the
            // hidden-applications job with application.hidden FALSE and sends no old list.
            logger.log(ReportLogger.infoLevel, EmaServiceBinder.class, "unhidePersonalApplications");
            JobRequest jobRequest = new JobRequest(JobType.SET_PERSONAL_APPLICATIONS_HIDDEN_JOB);
            jobRequest.putExtra("new.disabled.app.list", applicationsToUnhide);
            jobRequest.putExtra("application.hidden", Boolean.FALSE);
            jobRequest.putExtra("hide.system.apps", hideSystemApps);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void uninstall(String goodDeviceId) {
            // Sends the device id string to the device id job, with no receiver.
            JobRequest jobRequest = new JobRequest(JobType.SEND_GOOD_DEVICE_ID);
            jobRequest.putExtra("goodDeviceId", goodDeviceId);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public Bundle getWifiMacAddress() {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // Dispatches the WiFi MAC address job and returns the receiver's Bundle.
            JobRequest jobRequest = new JobRequest(JobType.GET_WIFI_MAC_ADDRESS_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public Bundle completePersonalEnrollment() {
            // The request is created before the receiver here, unlike most methods. The order has
            // no effect, because the receiver is still added before dispatch.
            JobRequest jobRequest = new JobRequest(JobType.COMPLETE_PERSONAL_ENROLLMENT);
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public void disablePersonalApplications(List<String> newDisabledApps, List<String> oldDisabledApps) {
            // The new and old disabled app lists go under key constants taken from
            // DisablePersonalApplicationsJob, so this call and the job use the same key strings.
            JobRequest jobRequest = new JobRequest(JobType.DISABLE_PERSONAL_APPLICATIONS_JOB);
            jobRequest.putExtra(DisablePersonalApplicationsJob.newDisabledAppsKey, newDisabledApps);
            jobRequest.putExtra(DisablePersonalApplicationsJob.oldDisabledAppsKey, oldDisabledApps);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void showMessage(String packageName) {
            // Uses the same job type as disablePersonalApplications, but sends only a package_name
            // extra and neither list key.
            JobRequest jobRequest = new JobRequest(JobType.DISABLE_PERSONAL_APPLICATIONS_JOB);
            jobRequest.putExtra("package_name", packageName);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public Bundle getVersion() {
            // Delegates to getAccessState(false), so it runs the personal password enforcement job
            // with the enforcement flag false and returns that result.
            return getAccessState(false);
        }

        @Override
        public void applyKioskMode() {
            // Dispatches the kiosk mode job with no extras and returns at once.
            JobRequest jobRequest = new JobRequest(JobType.APPLY_KIOSK_MODE);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void checkLicense(String appPackageName, ResultReceiver resultReceiver) {
            // Dispatches the app install job for one package name; the job reports to the caller's
            // receiver.
            JobRequest jobRequest = new JobRequest(JobType.APP_INSTALL_JOB);
            jobRequest.putExtra("AppPackageName", appPackageName);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void stop() {
            // Dispatches the workspace unlock job with no extras; nothing is returned.
            dispatchIntent(JobIntentFactory.buildIntent(new JobRequest(JobType.BIS_UNLOCK_WORKSPACE_JOB), getApplicationContext()));
        }

        @Override
        public void wipeData() {
            // Dispatches the personal confirm-credentials dialog job with no extras.
            JobRequest jobRequest = new JobRequest(JobType.SHOW_PERSONAL_CONFIRM_CREDENTIALS_DIALOG_JOB);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public Bundle showConsentBanner(String consentBannerMessage) {
            // Sends the banner message together with a new receiver, then returns the awaitResult
            // value.
            final JobRequest jobRequest = new JobRequest(JobType.CONSENT_BANNER_JOB);
            final PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            jobRequest.putExtra("consentBannerMessage", consentBannerMessage);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public void setDebugMode(boolean isWiped) {
            // Sends the wiped flag under "isWiped" and a listener obtained with the application
            // context under "callback" to the activation state update job.
            JobRequest jobRequest = new JobRequest(JobType.UPDATE_GOOD_ACTIVATION_STATE_JOB);
            jobRequest.putExtra("isWiped", isWiped);
            jobRequest.putExtra("callback", GoodStateListener.getInstance(getApplicationContext()));
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public Bundle getUsage(boolean enable) {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // Sends the enable flag to ENABLE_CC_MODE_JOB and returns the receiver's result.
            JobRequest jobRequest = new JobRequest(JobType.ENABLE_CC_MODE_JOB);
            jobRequest.putExtra("enable", enable);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public Bundle getAccessState(boolean force) {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // The force argument goes under compliance.enforcement.intent. getVersion calls this
            // method with false.
            JobRequest jobRequest = new JobRequest(JobType.ENFORCE_PERSONAL_PASSWORD_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            jobRequest.putExtra("compliance.enforcement.intent", force);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public void shutdown() {
            // Dispatches the certificates install job with no extras.
            JobRequest jobRequest = new JobRequest(JobType.CERTS_INSTALL_JOB);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public Bundle getCertificate(String provider) {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // Requests the cached location for one provider name and returns the receiver's
            // result.
            JobRequest jobRequest = new JobRequest(JobType.REQUEST_CACHED_LOCATION_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            jobRequest.putExtra("location.provider", provider);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public void enforcePassword() {
            // Dispatches the password enforcement job with no extras or receiver.
            JobRequest jobRequest = new JobRequest(JobType.ENFORCE_PASSWORD_JOB);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void pause() {
            // Dispatches the certificate install nag poll with no extras.
            JobRequest jobRequest = new JobRequest(JobType.CERT_INSTALL_NAG_POLL);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void refresh() {
            // refresh and reset both dispatch the compliance check poll with no extras, so the two
            // calls have the same effect.
            JobRequest jobRequest = new JobRequest(JobType.CHECK_FOR_COMPLIANCE_POLL);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void getAppCatalog(ResultReceiver resultReceiver) {
            // Requests the app catalog; the result goes to the caller's receiver.
            JobRequest jobRequest = new JobRequest(JobType.APP_CATALOG_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void removeSetting(String rebootReason) {
            // Sends the reason string under reboot.reason.key to the reboot job.
            JobRequest jobRequest = new JobRequest(JobType.REBOOT_JOB);
            jobRequest.putExtra("reboot.reason.key", rebootReason);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void resume() {
            // Dispatches the device info poll with no extras.
            dispatchIntent(JobIntentFactory.buildIntent(new JobRequest(JobType.DEVICE_INFO_POLL), getApplicationContext()));
        }

        @Override
        public void startService() {
            // Dispatches the disable personal client job with no extras.
            JobRequest jobRequest = new JobRequest(JobType.DISABLE_PERSONAL_CLIENT_JOB);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void applyBundle(Bundle bugReport) {
            JobRequest jobRequest = new JobRequest(JobType.BUG_REPORT_RESPONSE_JOB);
            // Copies only two String entries from the bundle. The file descriptor entry is read
            // with getString, so it travels as a string, and any other keys are dropped.
            // bugReportShared sends the same job with neither entry.
            jobRequest.putExtra("BugReportResult", bugReport.getString("BugReportResult"));
            jobRequest.putExtra("FileDescriptor", bugReport.getString("FileDescriptor"));
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public Bundle getLocations(int nbLocations) {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // Sends the requested number of locations under location.count and returns the
            // receiver's result.
            JobRequest jobRequest = new JobRequest(JobType.GET_LOCATIONS_JOB);
            jobRequest.putExtra("location.count", nbLocations);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public Bundle getDeviceId() {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // Checks the personal reset password token and returns the receiver's result.
            JobRequest jobRequest = new JobRequest(JobType.CHECK_PERSONAL_RESET_PASSWORD_TOKEN_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public Bundle getAppStatuses(List<String> locations) {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // Sends the listed locations for deletion under location.list and returns the
            // receiver's result.
            JobRequest jobRequest = new JobRequest(JobType.DELETE_LOCATIONS_JOB);
            jobRequest.putExtra("location.list", locations);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public void deleteProfile(String profileMessage) {
            // Sends the text under "message" to the personal device password compliance job.
            JobRequest jobRequest = new JobRequest(JobType.SHOW_PERSONAL_DEVICE_PASSWORD_COMPLIANCE_JOB);
            jobRequest.putExtra("message", profileMessage);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void sync() {
            // Dispatches the bulk app launch job with no extras.
            JobRequest jobRequest = new JobRequest(JobType.BULK_LAUNCH_APP);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void submitRequest(Bundle extraData, ResultReceiver resultReceiver) {
            // Sends the ExtraData bundle to the activation-inside-container job, reporting to the
            // caller's receiver.
            JobRequest jobRequest = new JobRequest(JobType.ACTIVATION_INSIDE_CONTAINER_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            jobRequest.putExtra("ExtraData", extraData);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void deleteItem(String csrTokenString, ResultReceiver resultReceiver) {
            // Sends the token string under "token" to the CSR preparation job.
            JobRequest jobRequest = new JobRequest(JobType.PREPARE_CSR_JOB);
            jobRequest.putExtra("token", csrTokenString);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void removeItems(List<String> policyList) {
            // Sends the policy names to reset under policy_list.
            JobRequest jobRequest = new JobRequest(JobType.RESET_PERSONAL_IT_POLICY_VALUES_JOB);
            jobRequest.putExtra("policy_list", policyList);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void updateLists(List<String> newDisabledAppList, List<String> oldDisabledAppList, boolean hideSystemApps) {
            // Sets application.hidden TRUE and sends both the new and the old list. setFlag sends
            // a one-item new list and no old list, and unhidePersonalApplications sends FALSE.
            JobRequest jobRequest = new JobRequest(JobType.SET_PERSONAL_APPLICATIONS_HIDDEN_JOB);
            jobRequest.putExtra("new.disabled.app.list", newDisabledAppList);
            jobRequest.putExtra("old.disabled.app.list", oldDisabledAppList);
            jobRequest.putExtra("application.hidden", Boolean.TRUE);
            jobRequest.putExtra("hide.system.apps", hideSystemApps);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void verifyCode(String application, ResultReceiver resultReceiver) {
            // Marks one application as seen in the catalog, reporting to the caller's receiver.
            JobRequest jobRequest = new JobRequest(JobType.APP_CATALOG_SEEN_UPDATE_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            jobRequest.putExtra("application", application);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void sendMessage(Bundle contents, String result, ResultReceiver resultReceiver) {
            // Builds the request from a free-form bundle, copying entries as String extras along
            // with the receiver and the result string.
            JobRequest jobRequest = new JobRequest(JobType.BB2FA_AUTH_RESPONSE);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            // Only entries whose getString value is non-null are copied. Bundle.getString returns
            // null both for missing keys and for values that are not Strings, so {"a":"x","b":5}
            // forwards only "a".
            for (String key : contents.keySet()) {
                String value = contents.getString(key);
                if (value != null) {
                    jobRequest.putExtra(key, value.toString());
                }
            }
            jobRequest.putExtra("result", result);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void fetchData(String type, ResultReceiver resultReceiver) {
            // Loads state of the given type with no "value" extra. dispatch sends the same job and
            // adds a value bundle.
            JobRequest jobRequest = new JobRequest(JobType.STATE_LOAD_JOB);
            jobRequest.putExtra("type", type);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void enableFeature(String durationHours, boolean is24HourFormat, ResultReceiver resultReceiver) {
            // Sends the hours as a string under DURATION_HOURS and the 24-hour flag under
            // 24HFORMAT to the pre-auth request job.
            JobRequest jobRequest = new JobRequest(JobType.BB2FA_PRE_AUTH_REQUEST);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            jobRequest.putExtra("DURATION_HOURS", durationHours);
            jobRequest.putExtra("24HFORMAT", is24HourFormat);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void dispatch(String type, Bundle value, ResultReceiver resultReceiver) {
            // Same job and keys as fetchData, plus the "value" bundle.
            JobRequest jobRequest = new JobRequest(JobType.STATE_LOAD_JOB);
            jobRequest.putExtra("type", type);
            jobRequest.putExtra("value", value);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public Bundle processBundles(List<Bundle> loggingItems) {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // Sends the logging items to remove and returns the receiver's result.
            JobRequest jobRequest = new JobRequest(JobType.REMOVE_DEVICE_LOGGING_EVENT_JOB);
            jobRequest.putExtra("logging.items", loggingItems);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public void reset() {
            // Same dispatch as refresh: the compliance check poll with no extras.
            JobRequest jobRequest = new JobRequest(JobType.CHECK_FOR_COMPLIANCE_POLL);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void verifyCertPassword(Bundle bundle, ResultReceiver resultReceiver) {
            // The bundle goes under the name of StateKey.CERTIFICATE_WITH_PASSWORD, so its key
            // string is that enum constant's name.
            JobRequest jobRequest = new JobRequest(JobType.VERIFY_CERTIFICATE_PASSWORD);
            jobRequest.putExtra(StateKey.CERTIFICATE_WITH_PASSWORD.name(), bundle);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void userUnmanage() {
            // Dispatches the user unmanage job with no extras. setMode uses a different unmanage
            // job that carries a reason and a redirect flag.
            JobRequest jobRequest = new JobRequest(JobType.USER_UNMANAGE_JOB);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public Bundle getStatusCodes(int[] apnIds) {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // APN removal sends an int array of ids under incoming.parameter with action.remove.
            // addApns and updateApns send an ApnDTO list under the same key with action.add or
            // action.update, and setOverrideApn sends no parameter.
            JobRequest jobRequest = new JobRequest(JobType.APN_MANAGEMENT_PERSONAL_JOB);
            jobRequest.putExtra("action", "action.remove");
            jobRequest.putExtra("incoming.parameter", apnIds);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public Bundle submitProperties(Map messageTypesMap) {
            // Passes the raw Map under messageTypesMap and returns the receiver's result.
            JobRequest jobRequest = new JobRequest(JobType.ADMIN_SUPPORT_MESSAGE_JOB);
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            jobRequest.putExtra("messageTypesMap", messageTypesMap);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public Bundle getAvailability() {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // Requests the personal app list and returns the receiver's result.
            JobRequest jobRequest = new JobRequest(JobType.REQUEST_PERSONAL_APP_LIST_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public Bundle getConfiguration() {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // Runs the personal multi-factor authentication enforcement job and returns the
            // receiver's result.
            JobRequest jobRequest = new JobRequest(JobType.ENFORCE_PERSONAL_MULTI_FACTOR_AUTHENTICATION_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public void clearData(String logIdBundle) {
            // Sends the log id string under LogIdBundle to the bug report creation job.
            JobRequest jobRequest = new JobRequest(JobType.CREATE_BUG_REPORT_JOB);
            jobRequest.putExtra("LogIdBundle", logIdBundle);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public Bundle restorePlayServices() {
            // Runs the job that restores updates on the personal side and returns the receiver's
            // result.
            JobRequest jobRequest = new JobRequest(JobType.RESTORE_PLAY_SERVICES_UPDATES_ON_PERSONAL_SIDE_JOB);
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public Bundle getLastReport() {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // Dispatches the stop-location-collection job, the counterpart of the start job in
            // computeScore, and returns the receiver's result.
            JobRequest jobRequest = new JobRequest(JobType.STOP_COLLECT_LOCATION_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public void requestUpdate(ResultReceiver resultReceiver) {
            // Dispatches the quick auth request job to the caller's receiver.
            JobRequest jobRequest = new JobRequest(JobType.BB2FA_QUICK_AUTH_REQUEST);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void cancel(ResultReceiver resultReceiver) {
            // Dispatches the app catalog review job to the caller's receiver.
            JobRequest jobRequest = new JobRequest(JobType.APP_CATALOG_REVIEW_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void saveConfig(Bundle extraData, ResultReceiver resultReceiver) {
            // Sends the ExtraData bundle to the job that fetches activation credentials for an
            // app.
            JobRequest jobRequest = new JobRequest(JobType.GET_GOOD_ACTIVATION_CREDENTIALS_FOR_APP_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            jobRequest.putExtra("ExtraData", extraData);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void setCredentials(String groupName, SmartCredentialParameter credential, ResultReceiver resultReceiver) {
            // Imports a credential with ImportType.PARAMETER, passing the group name and the
            // parameter object. authenticate uses the INTENT type and sends an intent and a
            // password instead.
            JobRequest jobRequest = new JobRequest(JobType.IMPORT_SMART_CREDENTIAL_JOB);
            jobRequest.putExtra("smart.credential.import", ImportSmartCredentialJob.ImportType.PARAMETER.getValue());
            jobRequest.putExtra("smart.credential.group.name", groupName);
            jobRequest.putExtra("smart.credential.parameter", credential);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void updateConfig(Bundle server) {
            // A null bundle is allowed and sends the bulk unenroll job with no extras. Otherwise
            // every non-null String entry becomes an extra, using the same filter as sendMessage.
            JobRequest jobRequest = new JobRequest(JobType.BULK_UNENROLL);
            if (server != null) {
                for (String key : server.keySet()) {
                    if (server.getString(key) != null) {
                        jobRequest.putExtra(key, server.getString(key));
                    }
                }
            }
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void checkPasswordSufficiency(ResultReceiver passwordSufficiencyStatus) {
            // Runs the device password sufficiency check, which reports to the caller's receiver.
            JobRequest jobRequest = new JobRequest(JobType.DEVICE_PASSWORD_SUFFICIENT_CHECK_JOB);
            jobRequest.putExtra("ResultReceiver", passwordSufficiencyStatus);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void setEnabled(boolean forceRefresh, ResultReceiver resultReceiver) {
            // Sends the forceRefresh flag to the user refresh job.
            JobRequest jobRequest = new JobRequest(JobType.USER_REFRESH);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            jobRequest.putExtra("forceRefresh", forceRefresh);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void requestSync(ResultReceiver resultReceiver) {
            // Dispatches the OTP seed request job to the caller's receiver.
            JobRequest jobRequest = new JobRequest(JobType.BB2FA_OTP_SEED_REQUEST);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public Bundle validateProperties(Map<String, String> propertyMap) {
            // Goes through applyProperties, so it runs the same SET_PERSONAL_IT_POLICY job, but
            // with its own receiver whose result it returns.
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            applyProperties(propertyMap, resultReceiver);
            return resultReceiver.awaitResult();
        }

        @Override
        public void handleEvent(Bundle bundle) {
            Object hashMapValue;
            // From TIRAMISU (API 33) on, the typed getSerializable is used; older releases go
            // through PlatformCompat. Either result is cast to Map and stored under the same
            // "hashMap" key.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                hashMapValue = bundle.getSerializable("hashMap", HashMap.class);
            } else {
                hashMapValue = PlatformCompat.getSerializable(bundle, "hashMap");
            }
            JobRequest jobRequest = new JobRequest(JobType.STORE_GOOD_CERT_AND_INIT_JOB);
            jobRequest.putExtra("hashMap", (Map) hashMapValue);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void authenticate(String groupName, Intent credentialIntent, SecureCharValue password, ResultReceiver resultReceiver) {
            JobRequest jobRequest = new JobRequest(JobType.IMPORT_SMART_CREDENTIAL_JOB);
            // Imports a credential with ImportType.INTENT, passing the credential intent and its
            // password in place of a parameter object.
            jobRequest.putExtra("smart.credential.import", ImportSmartCredentialJob.ImportType.INTENT.getValue());
            jobRequest.putExtra("smart.credential.group.name", groupName);
            jobRequest.putExtra("smart.credential.intent", credentialIntent);
            jobRequest.putExtra("smart.credential.intent.password", password);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public Bundle getAppDetails(String restrictedAppsList) {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // Sends the restricted apps list as a single string and returns the receiver's result.
            JobRequest jobRequest = new JobRequest(JobType.SET_PERSONAL_RESTRICTED_APPS_LIST_JOB);
            jobRequest.putExtra("restrictedAppsList", restrictedAppsList);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public void sendBroadcast(Bundle extraData, ResultReceiver resultReceiver) {
            // Sends the ExtraData bundle to the initial phase activation job.
            JobRequest jobRequest = new JobRequest(JobType.INITIAL_PHASE_ACTIVATION_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            jobRequest.putExtra("ExtraData", extraData);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void registerDevice(String appId, String appVersionId, String baseUrl, boolean isAppHosted, ResultReceiver resultReceiver) {
            // Sends the app id, version id, base URL and hosted flag to the app details job.
            JobRequest jobRequest = new JobRequest(JobType.APP_DETAILS_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            jobRequest.putExtra("appId", appId);
            jobRequest.putExtra("appVersionId", appVersionId);
            jobRequest.putExtra("baseUrl", baseUrl);
            jobRequest.putExtra("isAppHosted", isAppHosted);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void applyProperties(Map<String, String> policyValues, ResultReceiver resultReceiver) {
            // Sends the policy map under personalPolicyValues, reporting to the given receiver.
            // validateProperties also calls this method.
            JobRequest jobRequest = new JobRequest(JobType.SET_PERSONAL_IT_POLICY);
            jobRequest.putExtra("personalPolicyValues", policyValues);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public Bundle verifyPassword(char[] password, byte[] resetToken) {
            // Puts the password characters and the reset token bytes into the request as given,
            // then returns the receiver's result.
            PersonalResultReceiver processResult = new PersonalResultReceiver(900000L);
            JobRequest jobRequest = new JobRequest(JobType.SET_DEVICE_PASSWORD_JOB);
            jobRequest.putExtra("ResultReceiver", processResult);
            jobRequest.putExtra("PASSWORD_EXTRA", password);
            jobRequest.putExtra("PASSWORD_RESET_TOKEN", resetToken);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return processResult.awaitResult();
        }

        @Override
        public Bundle clearResetPasswordToken() {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // Clears the personal reset password token and returns the receiver's result.
            JobRequest jobRequest = new JobRequest(JobType.CLEAR_PERSONAL_RESET_PASSWORD_TOKEN_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public Bundle getStatus() {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // Dispatches SET_PERSONAL_RESET_PASSWORD_TOKEN and returns the receiver's result.
            JobRequest jobRequest = new JobRequest(JobType.SET_PERSONAL_RESET_PASSWORD_TOKEN);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public void verifySsamUrl(Bundle ssamUrl, ResultReceiver resultReceiver) {
            // Sends the URL bundle under "value" to the URL verification job.
            JobRequest jobRequest = new JobRequest(JobType.VERIFY_SSAM_URL);
            jobRequest.putExtra("value", ssamUrl);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void unlock(ResultReceiver resultReceiver) {
            // Requests credentials; the result goes to the caller's receiver.
            JobRequest jobRequest = new JobRequest(JobType.REQUEST_GOOD_CREDENTIALS_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void getCertificateStatus(Intent changeIntent) {
            // Sends the change intent to the certificate status job, with no receiver.
            JobRequest jobRequest = new JobRequest(JobType.GET_CERTIFICATE_STATUS_JOB);
            jobRequest.putExtra("gd.smart.credential.change.intent", changeIntent);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public Bundle getSerialNumber() {
            PersonalResultReceiver receiver = new PersonalResultReceiver(900000L);
            // Requests the personal serial number and returns the receiver's result.
            JobRequest jobRequest = new JobRequest(JobType.GET_PERSONAL_SERIAL_NUMBER_JOB);
            jobRequest.putExtra("ResultReceiver", receiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return receiver.awaitResult();
        }

        @Override
        public Bundle getInventory() {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // Checks the shared-location-disallowed status and returns the receiver's result.
            JobRequest jobRequest = new JobRequest(JobType.CHECK_SHARED_LOCATION_DISALLOWED_STATUS_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public Bundle addApns(List<ApnDTO> apns) {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            JobRequest jobRequest = new JobRequest(JobType.APN_MANAGEMENT_PERSONAL_JOB);
            jobRequest.putExtra("action", "action.add");
            jobRequest.putExtra("incoming.parameter", apns);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public Bundle updateApns(List<ApnDTO> apns) {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // Same APN job and parameter key as addApns, with action.update.
            JobRequest jobRequest = new JobRequest(JobType.APN_MANAGEMENT_PERSONAL_JOB);
            jobRequest.putExtra("action", "action.update");
            jobRequest.putExtra("incoming.parameter", apns);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public void saveState(String requestType, Bundle bundle, ResultReceiver resultReceiver) {
            // Forwards only the "value" Parcelable from the bundle, plus the type and the
            // receiver.
            JobRequest jobRequest = new JobRequest(JobType.STATE_SAVE_JOB);
            jobRequest.putExtra("type", requestType);
            Parcelable parcelableObject = null;
            // Same API 33 split as handleEvent, here for a Parcelable value.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                parcelableObject = bundle.getParcelable("value", Parcelable.class);
            } else {
                parcelableObject = PlatformCompat.getParcelable(bundle, "value");
            }
            jobRequest.putExtra("value", parcelableObject);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public Bundle setOverrideApn(boolean enableOverride) {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            JobRequest jobRequest = new JobRequest(JobType.APN_MANAGEMENT_PERSONAL_JOB);
            // Sends action.enable.override.apn for true and action.disable.override.apn for false,
            // with no incoming.parameter.
            jobRequest.putExtra("action", enableOverride ? "action.enable.override.apn" : "action.disable.override.apn");
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public Bundle checkLocationProvider(String provider) {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // Checks the status of one location provider and returns the receiver's result.
            JobRequest jobRequest = new JobRequest(JobType.CHECK_LOCATION_PROVIDER_STATUS_JOB);
            jobRequest.putExtra("location.provider", provider);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public Bundle getDefaults() {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // Reuses STATE_SAVE_JOB with type ACTIVATION_STATE and an ActivationStateData set to
            // NOT_ACTIVATED, so the call writes a not-activated state and returns the receiver's
            // result.
            JobRequest jobRequest = new JobRequest(JobType.STATE_SAVE_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            jobRequest.putExtra("type", StateKey.ACTIVATION_STATE.name());
            jobRequest.putExtra("value", new com.garrobex.ema.uiservicecontract.ActivationStateData(ActivationState.NOT_ACTIVATED));
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public void setFlags(boolean wipeSdCard, boolean removeResetProtection, boolean preserveDataPlan) {
            // Although the method is void, it creates its own receiver and calls awaitResult,
            // discarding the Bundle, so the caller returns only after awaitResult does.
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            JobRequest jobRequest = new JobRequest(JobType.WIPE_DEVICE);
            jobRequest.putExtra("remove.reset.protection", removeResetProtection);
            jobRequest.putExtra("wipe.sd.card", wipeSdCard);
            jobRequest.putExtra("preserve.data.plan", preserveDataPlan);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            resultReceiver.awaitResult();
        }

        @Override
        public void setFlag(String packageName, boolean hideSystemApps) {
            // Wraps the single package in a new one-element list, for example "com.example"
            // becomes ["com.example"], and sends it as the new list with hidden TRUE.
            List<String> disabledAppsList = new ArrayList<>();
            disabledAppsList.add(packageName);
            JobRequest jobRequest = new JobRequest(JobType.SET_PERSONAL_APPLICATIONS_HIDDEN_JOB);
            jobRequest.putExtra("new.disabled.app.list", disabledAppsList);
            jobRequest.putExtra("application.hidden", Boolean.TRUE);
            jobRequest.putExtra("hide.system.apps", hideSystemApps);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void connect(ResultReceiver resultReceiver) {
            // Dispatches the OTP generation job to the caller's receiver.
            JobRequest jobRequest = new JobRequest(JobType.BB2FA_GENERATE_OTP);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public Bundle requestDeviceLocation(boolean useGps, boolean useNetwork) {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // Sends the GPS and network flags separately and returns the receiver's result.
            JobRequest jobRequest = new JobRequest(JobType.REQUEST_DEVICE_LOCATION_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            jobRequest.putExtra("location.use.gps", useGps);
            jobRequest.putExtra("location.use.network", useNetwork);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        /**
         * The only binder call that acts directly instead of queuing a job. The audit log
         * retrieve time is updated before the call returns.
         */
        @Override
        public void setTimeout(long requestTime) {
            // Sets the audit log retrieve start time directly, without going through a job.
            ServiceContainer.getInstance().getAuditLogManager().setLastRetrievedTime(requestTime);
        }

        @Override
        public void setPrivacyMode(boolean supportCategories, ResultReceiver resultReceiver) {
            // Sends the support_categories flag to the app reviews info job.
            JobRequest jobRequest = new JobRequest(JobType.APPS_REVIEWS_INFO_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            jobRequest.putExtra("support_categories", supportCategories);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void updateAppReview(String appId, ApplicationReviewDTO review, ResultReceiver resultReceiver) {
            // Same job as openSession, with ReviewAction.UPDATE and the review object added.
            JobRequest jobRequest = new JobRequest(JobType.USER_APP_REVIEW_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            jobRequest.putExtra("action", UserAppReviewJob.ReviewAction.UPDATE);
            jobRequest.putExtra("app_id", appId);
            jobRequest.putExtra("app_review", review);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void getAppReviews(String appId, boolean usersReview, ResultReceiver resultReceiver) {
            // Requests reviews for one app; the users_review flag is passed through unchanged.
            JobRequest jobRequest = new JobRequest(JobType.APP_REVIEWS_JOB);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            jobRequest.putExtra("app_id", appId);
            jobRequest.putExtra("users_review", usersReview);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void sendBugReport(ResultReceiver resultReceiver) {
            // Dispatches the send bug report job to the caller's receiver.
            JobRequest jobRequest = new JobRequest(JobType.SEND_BUG_REPORT);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        /**
         * The share chooser for the report has returned; its result is not known, so the
         * response job gets no BugReportResult.
         */
        @Override
        public void bugReportShared() {
            JobRequest jobRequest = new JobRequest(JobType.BUG_REPORT_RESPONSE_JOB);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public Bundle setRestrictionsWindow(int rule, int windowStart, int windowEnd, List<FreezePeriodsDTO> freezePeriods) {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // The FOTA variant of this job is setRestrictions; this call marks its request with
            // is_fota FALSE.
            JobRequest jobRequest = new JobRequest(JobType.SET_PERSONAL_SR_RESTRICTIONS);
            jobRequest.putExtra("rule", rule);
            jobRequest.putExtra("windowStart", windowStart);
            jobRequest.putExtra("windowEnd", windowEnd);
            jobRequest.putExtra("is_fota", Boolean.FALSE);
            jobRequest.putExtra("freezePeriods", freezePeriods);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public void storeData(Bundle extraData, ResultReceiver completionHandler) {
            // Sends the ExtraData bundle to the activation job. The receiver parameter here is
            // named completionHandler but goes under the usual "ResultReceiver" key.
            JobRequest jobRequest = new JobRequest(JobType.ACTIVATION_JOB);
            jobRequest.putExtra("ResultReceiver", completionHandler);
            jobRequest.putExtra("ExtraData", extraData);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public Bundle getValues(String type, String[] googleIds) {
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            // Sends the protection type name and the array of account ids, then returns the
            // receiver's result.
            JobRequest jobRequest = new JobRequest(JobType.SET_PERSONAL_FACTORY_RESET_PROTECTION_JOB);
            jobRequest.putExtra("factory.reset.protection.type.name", type);
            jobRequest.putExtra("factory.reset.protection.type.google.id", googleIds);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public Bundle fetchByProperties(Map<String, String> policyValues) {
            PersonalResultReceiver receiver = new PersonalResultReceiver(900000L);
            // Sends the policy values to the supported policies job and returns the receiver's
            // result.
            JobRequest jobRequest = new JobRequest(JobType.GET_SUPPORTED_IT_POLICIES_JOB);
            jobRequest.putExtra("ResultReceiver", receiver);
            jobRequest.putExtra("policyValues", policyValues);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return receiver.awaitResult();
        }

        @Override
        public void deactivateSmartCredential(String credentialName, ResultReceiver resultReceiver) {
            // Deactivates one credential by name, reporting to the caller's receiver.
            JobRequest jobRequest = new JobRequest(JobType.DEACTIVATE_SMART_CREDENTIAL_JOB);
            jobRequest.putExtra("smart.credential.name", credentialName);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public Bundle getSetting(int screenTimeout) {
            // Sends the screen timeout value under ScreenTimeoutValueKey and returns the
            // receiver's result.
            JobRequest jobRequest = new JobRequest(JobType.SET_SCREEN_TIMEOUT_ON_PERSONAL_SIDE);
            PersonalResultReceiver resultReceiver = new PersonalResultReceiver(900000L);
            jobRequest.putExtra("ResultReceiver", resultReceiver);
            jobRequest.putExtra("ScreenTimeoutValueKey", screenTimeout);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
            return resultReceiver.awaitResult();
        }

        @Override
        public void init() {
            // Dispatches the clean-up poll with no extras.
            JobRequest jobRequest = new JobRequest(JobType.CLEAN_UP_POLL);
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }

        @Override
        public void setMode(boolean redirect, String reason) {
            JobRequest jobRequest = new JobRequest(JobType.UNMANAGE_JOB);

            if (!TextUtils.isEmpty(reason)) {
                // A null or empty reason adds no reason extra. Any other string must match an
                // UnmanageReason constant name exactly: otherwise valueOf throws
                // IllegalArgumentException and nothing is dispatched. The key is spelled
                // "unmamage_reason".
                jobRequest.putExtra("unmamage_reason", UnmanageReason.valueOf(reason));
            }
            // Stores redirect as the string "true" or "false" through String.valueOf, not as a
            // boolean extra.
            jobRequest.putExtra("redirect_extra", String.valueOf(redirect));
            dispatchIntent(JobIntentFactory.buildIntent(jobRequest, getApplicationContext()));
        }
    }
}
