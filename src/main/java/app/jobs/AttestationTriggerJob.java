/*
 * Asks the server to start a device attestation, choosing the kind from the stored server
 * capabilities. Play Integrity is preferred; SafetyNet is used only when Play Integrity is not
 * supported, and nothing is sent when neither is. shouldContinue reports true only when sending
 * the request failed with an MdmException or NetworkException. PollJob receives that result
 * together with the fixed 15-minute interval from getPollIntervalMillis.
 */
package app.jobs;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.emalib.util.MdmException;

import app.ServiceContainer;
import app.device2.NetworkException;
import logging.ReportLogger;

import java.util.concurrent.TimeUnit;

/**
 * This class is responsible sending Attestation Request to the server
 */
public class AttestationTriggerJob extends PollJob {

    /**
     * Fifteen minutes is 900,000 ms, which matches the retry delay named in the warning messages
     * below.
     */
    private static final long TRIGGER_INTERVAL = TimeUnit.MINUTES.toMillis(15);

    public AttestationTriggerJob(CompletionHandler handler, JobPriority type) {
        super(JobType.ATTESTATION_TRIGGER_POLL, handler, type);
    }

    @Override
    protected boolean shouldContinue() {

        final Db db = ServiceContainer.getInstance().getDb();

        // The profile is loaded on every run, so a change in the server's capabilities takes
        // effect on the next poll.
        final ServerCapabilitiesProfile caps = (ServerCapabilitiesProfile) db.loadProfile(DbEnum.SERVER_CAPABILITIES);

        boolean retry = false;

        // This branch is checked first, so a server that supports both kinds only gets the Play
        // Integrity request.
        if (caps.isPlayIntegrityAttestationSupported()) {

            try {
                logger.log(ReportLogger.infoLevel, AttestationTriggerJob.class, "Send trigger Play Integrity attestation request to server");
                ServiceContainer.getInstance().getMdmFactory().getInterface().requestPlayIntegrityAttestation();
            } catch (MdmException | NetworkException e) {
                logger.log(ReportLogger.warningLevel, AttestationTriggerJob.class, "Cannot send trigger Play Integrity attestation to server, will try after 15 minutes");
                // Only MdmException and NetworkException set retry. Other exceptions are
                // not caught here.
                retry = true;
            }
        } else if (caps.isSafetynetAttestationSupported()) {
            try {
                logger.log(ReportLogger.infoLevel, AttestationTriggerJob.class, "Send trigger Safetynet attestation request to server");
                ServiceContainer.getInstance().getMdmFactory().getInterface().requestSafetyNetAttestation();
            } catch (MdmException | NetworkException e) {
                logger.log(ReportLogger.warningLevel, AttestationTriggerJob.class, "Cannot send trigger Safetynet attestation to server, will try after 15 minutes");
                retry = true;
            }
        } else {
            // With neither kind supported, retry stays false even though no request was sent.
            logger.log(ReportLogger.infoLevel, AttestationTriggerJob.class,
                    "Server does not support PlayIntegrity or Safetynet attestation, do not send attestation request");
        }

        // This is false after a request is sent and after the "not supported" branch, and true
        // only after a caught send failure.
        return retry;

    }

    @Override
    protected String getJobName() {
        return "AttestationTriggerJob";
    }

    @Override
    protected long getPollIntervalMillis() {
        return TRIGGER_INTERVAL;
    }
}
