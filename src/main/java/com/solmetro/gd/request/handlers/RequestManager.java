package com.solmetro.gd.request.handlers;

import com.garrobex.analytics.analyticsengine.AnalyticsResponse;
import com.solmetro.gd.analytics.AnalyticsLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The analytics engine's request manager: queues event records and, on flush, appends them as
 * newline-terminated JSON lines to the historical file that the POST historical request sends.
 */
public final class RequestManager {
    final Class logClass = RequestManager.class;
    private final File historicalFile;
    private final List<JSONObject> pending = new ArrayList<>();

    public RequestManager(File historicalFile) {
        this.historicalFile = historicalFile;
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
     * Appends the queued records to the historical file, one per line. On a write failure the
     * records stay queued for the next flush.
     */
    public synchronized void flushEvents() {
        if (pending.isEmpty()) {
            return;
        }
        StringBuilder lines = new StringBuilder();
        for (JSONObject record : pending) {
            lines.append(record).append('\n');
        }
        try (FileWriter writer = new FileWriter(historicalFile, true)) {
            writer.write(lines.toString());
            pending.clear();
        } catch (IOException e) {
            AnalyticsLogger.logWarning(logClass, "Cannot write historical events: " + e.getMessage());
        }
    }
}
