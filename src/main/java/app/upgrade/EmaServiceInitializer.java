package app.upgrade;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.os.UserManagerCompat;

import com.garrobex.ema.event.receiver.ReceiverManager;
import com.garrobex.ema.service.core.applications.ApplicationStateManager;
import com.garrobex.ema.service.core.applications.WorkspaceManager;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.platform.PlatformManager;

import deviceinfo.DeviceInfoCache;
import security.SecurityEventReporter;
import activation.GoodDynamicsActivation;
import activation.HostnameVerifierFactory;
import activation.PasswordTokenHandler;
import activation.ServerCapabilitiesChecker;
import app.audit.AuditLogManager2;
import app.config.UserStateChecker;
import app.credentials.CertAccessManager;
import app.credentials.CertificateInstaller;
import app.gd.ActivationApi;
import app.jobs.Job;
import app.jobs.JobScheduler;
import app.jobs.result.JobResult;
import geolocation.LocationService;
import notifications.NotificationHelper;
import misabex.MisaBexApplier;
import tracking.ContactTracker;

/**
 * Holds the service's collaborators for its start-up. Normal mode is done once the user has
 * unlocked the device after boot; before that the service runs in direct boot.
 */
public class EmaServiceInitializer {
    private final Context context;
    private final JobScheduler jobScheduler;

    public EmaServiceInitializer(Db db, ContactTracker resetHandler, CertificateInstaller profileManager,
                                 CertAccessManager profileRegistry, ServerCapabilitiesChecker capabilitiesChecker,
                                 ApplicationStateManager appManager, AuditLogManager2 auditLogManager,
                                 LocationService locationTracker, DeviceInfoCache deviceInfoCache,
                                 PackageManager packageManager, JobScheduler jobScheduler,
                                 PlatformManager platformManager, ActivationApi activationApi,
                                 NotificationHelper notificationHelper, ReceiverManager eventReceiver,
                                 GoodDynamicsActivation goodDynamicsActivation, MisaBexApplier policyApplier,
                                 PasswordTokenHandler authHelper, UserStateChecker userStateChecker,
                                 Context context, HostnameVerifierFactory hostnameVerifierFactory,
                                 SecurityEventReporter platformBridge, WorkspaceManager workspaceManager) {
        this.context = context;
        this.jobScheduler = jobScheduler;
    }

    public boolean isNormalModeDone() {
        return UserManagerCompat.isUserUnlocked(context);
    }

    /**
     * Polls do not survive a reboot. Once the locked boot has completed, the core polls (commands,
     * GPS and compliance) are scheduled again.
     */
    public void onDirectBootCompleted() {
        jobScheduler.schedulePolls(JobScheduler.CORE_POLLS);
    }

    /**
     * Reports the caller's job as finished to its completion handler.
     */
    public void finishJob(Job.CompletionHandler completionHandler, boolean reschedule) {
        completionHandler.complete(JobResult.FINISHED, reschedule);
    }
}
