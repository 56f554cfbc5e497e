package security;

import com.garrobex.ema.event.receiver.ReceiverManager;

import app.jobs.JobScheduler;

import actions.ActionException;

import org.json.JSONException;
import org.json.JSONObject;

import z.EmaException;
import logging.ReportLogger;

/**
 * SecurityEventReporter forwards security events to the tracker and
 * BIS actions to the action executor.
 */

public class SecurityEventReporter {
    /** Logger. **/
    private final ReportLogger logger = ReportLogger.getInstance();
    /** Instance of a SecurityEventTracker. **/
    private final SecurityEventTracker tracker;
    /** Instance of the action executor. **/
    private final BisActionExecutor executor;

    /**
     * Only the tracker and the executor are kept; the other arguments are not used here.
     */
    public SecurityEventReporter(final ReceiverManager receiverManager, final JobScheduler jobScheduler,
            final SecurityEventTracker tracker, final BisActionExecutor executor) {
        this.tracker = tracker;
        this.executor = executor;
    }

    public void reportSecurityEvent(final SecurityEvent event) {
        tracker.trackEvent(event);
    }

    public void release() {}

    /**
     * The argument is the whole request object, holding the token and the actions array, not a
     * bare array.
     */
    public void execute(final JSONObject actionsJsonArray) throws ActionException, JSONException, EmaException {
        executor.execute(actionsJsonArray);
    }
}
