package com.solmetro.gd.request.handlers;

import com.garrobex.analytics.analyticsengine.AnalyticsResponse;
import com.solmetro.gd.analytics.AnalyticsLogger;
import com.solmetro.gd.analytics.TraceLog;
import com.solmetro.gd.network.FileTransferHandler;
import com.solmetro.gd.network.ResultCallback;
import com.solmetro.gd.state.EventRecord;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The analytics engine's request manager: queues event records and, on flush, appends them as
 * newline-terminated JSON lines to the historical file that the POST historical request sends.
 */
public final class RequestManager {
    final Class logClass = RequestManager.class;
    final File historicalFile;
    final MoveState moveState = new MoveState();
    final RetryScheduler retryScheduler;
    private final AnalyticsSession session = new AnalyticsSession();
    private final List<JSONObject> pending = new ArrayList<>();
    // Time of the last FA event of each feature, by feature name.
    private final Map<String, Long> featureStartTimes = new HashMap<>();

    /**
     * No network client is passed, so failed GET Config and POST Historical requests are not retried.
     */
    public RequestManager(File historicalFile) {
        this.historicalFile = historicalFile;
        this.retryScheduler = new RetryScheduler(this, null);
    }

    AnalyticsSession getSession() {
        return session;
    }

    /**
     * The start of a feature that no FI record carries: its last FA time, or null (no start).
     */
    synchronized Long featureStartTime(String featureName) {
        return featureStartTimes.get(featureName);
    }

    /**
     * Writes the records held back while the event files were moved.
     */
    static void flushAfterMove(RequestManager owner) {
        owner.flushEvents();
    }

    /**
     * Sends the request retries that came due during the move.
     */
    void resumeRequests() {
        retryScheduler.sendHeldRequests();
    }

    /**
     * A delivered response is traced and handed to the callback, if there is one. Success carries
     * no reason code, so 0 is passed.
     */
    static void processResponse(RequestManager owner, String response, ResultCallback callback, ResultCallback handler, FileTransferHandler completion, boolean retried) {
        TraceLog.write("Response: " + response, owner.logClass);
        if (callback != null) {
            callback.onResult(true, 0, response);
        }
    }

    /**
     * Queues a feature event (type code such as "AE") with its name and parameters.
     */
    public synchronized AnalyticsResponse submitEvent(String eventType, String eventName, String eventParameters) {
        if (eventName == null || eventName.trim().isEmpty()) {
            return AnalyticsResponse.INVALID_FEATURE_NAME;
        }
        if (eventName.length() > 50) {
            return AnalyticsResponse.LIMIT_EXCEEDED;
        }
        try {
            JSONObject record = new JSONObject();
            record.put("label", eventType);
            record.put("name", eventName);
            record.put("value", eventParameters);
            record.put("ts", System.currentTimeMillis());
            pending.add(record);
            if ("FA".equals(eventType)) {
                featureStartTimes.put(eventName, record.getLong("ts"));
            }
        } catch (JSONException e) {
            return AnalyticsResponse.INVALID_EVENT_VALUE;
        }
        return AnalyticsResponse.RECORD_SUCCESS;
    }

    /**
     * Queues a lifecycle event (LAUNCH, ACTIVE, USAGE ...) stamped with the current time.
     */
    public synchronized void logEvent(String snippetId) {
        try {
            JSONObject record = new JSONObject();
            record.put("label", snippetId);
            record.put("ts", System.currentTimeMillis());
            pending.add(record);
        } catch (JSONException e) {
            AnalyticsLogger.logWarning(logClass, "Cannot record event " + snippetId);
        }
    }

    /**
     * Appends the queued records to the historical file, one per line. On a write failure, or while
     * the event files are moved, the records stay queued for the next flush.
     */
    public synchronized void flushEvents() {
        synchronized (moveState) {
            if (moveState.moveInProgress) {
                return;
            }
        }
        if (pending.isEmpty()) {
            return;
        }
        RecordLineFormatter formatter = new RecordLineFormatter(this, "historical");
        StringBuilder lines = new StringBuilder();
        try (FileWriter writer = new FileWriter(historicalFile, true)) {
            for (JSONObject record : pending) {
                lines.append(formatter.format(new EventRecord("historical", record)));
            }
            writer.write(lines.toString());
            pending.clear();
        } catch (IOException | JSONException e) {
            AnalyticsLogger.logWarning(logClass, "Cannot write historical events: " + e.getMessage());
        }
    }
}
