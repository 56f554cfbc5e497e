package app.audit;

import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.platform.PlatformManager;

import deviceinfo.DeviceInfoManager;
import app.jobs.JobRequest;
import app.jobs.JobScheduler;
import app.jobs.JobType;
import config.ConfigProvider;
import misabex.MisaBexApplier;
import permissions.PermissionRequester;
import tls.SslClientFactory;

/**
 * Syncs the device's call log and SMS events to the server. The events are read and sent by the
 * retrieve-events jobs, so sending and stopping work through the job scheduler.
 */
public class SmsCallLogSync {
    private final JobScheduler jobScheduler;

    public SmsCallLogSync(Db db, ConfigProvider configProvider, JobScheduler jobScheduler,
                          PermissionRequester permissionRequester, PlatformManager platformManager,
                          MDMInterfaceFactory mdmFactory, SslClientFactory sslClientFactory,
                          DeviceAdminServiceBinder serviceConnection, DeviceInfoManager deviceInfoSender,
                          MisaBexApplier policyApplier) {
        this.jobScheduler = jobScheduler;
    }

    /**
     * Sends the pending call log items, then the pending SMS items, at once.
     */
    public void sendLogItems() {
        jobScheduler.scheduleJob(new JobRequest(JobType.RETRIEVE_EVENTS_PHONE_JOB));
        jobScheduler.scheduleJob(new JobRequest(JobType.RETRIEVE_EVENTS_SMS_JOB));
    }

    /**
     * Starts retrieving and saving SMS events now that they can be read.
     */
    public void startSmsSaving() {
        jobScheduler.scheduleJob(new JobRequest(JobType.RETRIEVE_EVENTS_SMS_JOB));
    }

    /**
     * MMS events are read by the same retrieve-events job as SMS, so this queues that job too.
     */
    public void startMmsSaving() {
        jobScheduler.scheduleJob(new JobRequest(JobType.RETRIEVE_EVENTS_SMS_JOB));
    }

    /**
     * Starts retrieving and saving call log events now that they can be read.
     */
    public void startPhoneEvents() {
        jobScheduler.scheduleJob(new JobRequest(JobType.RETRIEVE_EVENTS_PHONE_JOB));
    }

    public void stopCallLogObserver() {
        jobScheduler.cancelPoll(JobType.RETRIEVE_EVENTS_PHONE_JOB);
    }

    public void stopSmsObserver() {
        jobScheduler.cancelPoll(JobType.RETRIEVE_EVENTS_SMS_JOB);
    }
}
