package app.jobs;

import android.app.AlarmManager;

import app.ServiceContainer;
import app.config.ConfigException;

import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.EnrolProfile;

import fcm.FcmRegistrar;

/**
 * Registers the client with FCM for the sender id the server gave. The poll repeats every hour
 * until a registration id is stored for that sender.
 */
public class FcmRegisterPollJob extends PollJob {

    public FcmRegisterPollJob(CompletionHandler completionHandler, JobPriority priority) {
        super(JobType.FCM_REGISTER_POLL, completionHandler, priority);
    }

    @Override
    protected boolean shouldContinue() {
        final EnrolProfile profile = (EnrolProfile) ServiceContainer.getInstance().getDb().getProfile(DbEnum.ENROL_DATA);
        final String senderId = profile.getFCMSenderId();
        final FcmRegistrar registrar = ServiceContainer.getInstance().getFcmRegistrar();
        if (senderId != null && registrar.isRegistered(senderId)) {
            return false;
        }
        try {
            registrar.register(senderId);
        } catch (ConfigException e) {
            logWarning("FCM registration failed: " + e.getMessage());
        }
        return senderId == null || !registrar.isRegistered(senderId);
    }

    @Override
    protected long getPollIntervalMillis() {
        return AlarmManager.INTERVAL_HOUR;
    }

    @Override
    protected String getJobName() {
        return "FcmRegisterPollJob";
    }
}
