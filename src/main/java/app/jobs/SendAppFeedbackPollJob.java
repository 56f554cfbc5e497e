/*
 * Hourly poll job that sends pending app feedback through the app manager. It keeps polling only
 * while the server supports application feedback and the configuration allows apps to report their
 * state; otherwise PollJob.execute stops rescheduling it.
 */
package app.jobs;

import app.ServiceContainer;

import logging.ReportLogger;

/**
 * Job that triggers the actual sending of app feedback messages.
 */
public class SendAppFeedbackPollJob extends PollJob {

    public SendAppFeedbackPollJob(CompletionHandler handler, JobPriority jobPriority) {
        super(JobType.SEND_APP_FEEDBACK_POLL, handler, jobPriority);
    }

    /**
     * The server capability is checked first, so with no server support nothing is sent, whatever
     * the configuration says.
     */
    @Override
    protected boolean shouldContinue() {

        ServiceContainer playHelper = ServiceContainer.getInstance();
        if(!playHelper.getCapabilitiesChecker().supportsApplicationFeedback())
        {
            logger.log(ReportLogger.infoLevel, SendAppFeedbackPollJob.class, "Server does not support application feedbacks");
            return false;
        }

        // Check if applications are allowed to send feedback on their status
        if (playHelper.getMaConfigApplier().isAppConfigStateFeedbackEnabled2()) {
            playHelper.getAppManager().sendPendingFeedbacks();
            return true;
        } else {
            logger.log(ReportLogger.infoLevel, SendAppFeedbackPollJob.class, "Installed apps are not allowed to send feedback on their current status");
            return false;
        }
    }

    @Override
    protected long getPollIntervalMillis() {
        // 1000 × 60 × 60 = 3,600,000 ms.
        return 1000 * 60 * 60; // 1 hour
    }

    @Override
    protected String getJobName() {
        return "SendAppFeedbackPollJob";
    }

}
