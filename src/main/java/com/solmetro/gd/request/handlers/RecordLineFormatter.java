/*
 * Turns an event record into one newline-terminated JSON line, reusing a single buffer. For the
 * historical request type, an FI-labelled record that lacks a start value gets one from the
 * owner's feature start time.
 */
package com.solmetro.gd.request.handlers;

import com.solmetro.gd.state.EventRecord;
import com.solmetro.gd.storage.EventStore;
import org.json.JSONException;
import org.json.JSONObject;

final class RecordLineFormatter implements EventStore.RecordSerializer {
    final RequestManager owner;
    final String requestType;
    private final StringBuilder buffer;

    RecordLineFormatter(RequestManager owner, String requestType) {
        this.owner = owner;
        this.requestType = requestType;
        this.buffer = new StringBuilder();
    }

    @Override
    public final String format(EventRecord record) throws JSONException {
        // A null record or null JSON yields null rather than a line.
        if (record == null || record.toJson() == null) {
            return null;
        }
        if (this.requestType.equals("historical")) {
            JSONObject eventRecord = record.toJson();
            // Historical FI events without a start value get one from the owner.
            if (eventRecord.optString("label").equals("FI")) {
                if (eventRecord.optLong("start", -1) == -1) {
                    String eventLabel = eventRecord.optString("label");
                    eventRecord.put("start", this.owner.featureStartTime(eventLabel));
                }
            }
        }
        // The builder is emptied first because this instance reuses the same one for every record
        // it formats.
        this.buffer.delete(0, this.buffer.length());
        this.buffer.append(record.toJson());
        // A newline is added only if the JSON text doesn't already end in one, e.g. {"a":1}
        // becomes {"a":1}\n.
        if (this.buffer.charAt(this.buffer.length() - 1) != '\n') {
            this.buffer.append('\n');
        }
        return this.buffer.toString();
    }
}
