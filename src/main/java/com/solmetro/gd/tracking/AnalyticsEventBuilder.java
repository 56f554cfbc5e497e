/*
 * Builds analytics event JSON and wraps each result in an EventRecord tagged "historical". Feature
 * events take their fields from the arguments, while lifecycle and crash events walk a per-type
 * key list and ask valueFor for each value, skipping keys that yield null. The static
 * activeStartTime links two lifecycle events: building an ACTIVE event saves its ts, and the next
 * USAGE event reads that as start and clears it. State is UNLOCKED when the provider reports
 * authorization, otherwise BLOCKED when an unblock is pending, otherwise LOCKED.
 */
package com.solmetro.gd.tracking;

import java.util.Arrays;
import java.util.TimeZone;

import com.solmetro.gd.analytics.AnalyticsLogger;
import com.solmetro.gd.analytics2.AnalyticsManager;
import com.solmetro.gd.state.EventRecord;

import org.json.JSONException;
import org.json.JSONObject;

public final class AnalyticsEventBuilder {
    /**
     * Shared by every caller; holds the last ACTIVE ts until a USAGE build or clearActiveStartTime
     * sets it back to null.
     */
    private static String activeStartTime;

    /**
     * Key order is the order values are computed; keys with no case in valueFor, such as telemetry
     * and logEvent, produce null and never reach the JSON.
     */
    private static final String[] launchKeys  = {"ts","state","telemetry"};
    private static final String[] activeKeys  = {"ts","state","telemetry"};
    private static final String[] usageKeys   = {"end","start","state","telemetry"};
    private static final String[] crashKeys   = {"ts"};
    private static final String[] defaultKeys = {"ts", "logEvent", "state", "telemetry"};

    /**
     * Only FA, FI and AE add fields: any other type yields an empty object, and a null type throws
     * from the switch. ts is unboxed for every known type, so it must be non-null, while startTime
     * may be null. Example: FI, "search", start 1000, ts 1500 gives label search, scope FEATURE,
     * state, start "1000" and end "1500".
     */
    public static EventRecord createFeatureEvent(final String eventType, final String eventValue, final String eventName, final Long ts, Long startTime) {
        AnalyticsLogger.logVerbose(AnalyticsEventBuilder.class, "Get Feature Event Json Record.");
        final JSONObject jsEvent = new JSONObject();
        try {
            final String state = ((AnalyticsManager) ProviderHolder.getProvider()).getAuthorizedState() ? "UNLOCKED" : ((((AnalyticsManager) ProviderHolder.getProvider()).isUnblockPending()) ? "BLOCKED" : "LOCKED");

            switch (eventType) {
                case "FA":
                    jsEvent.put("name", eventValue);
                    jsEvent.put("scope", "FEATURE");
                    jsEvent.put("state", state);
                    jsEvent.put("ts", Long.toString(ts));
                    break;
                case "FI":
                    jsEvent.put("label", eventValue);
                    jsEvent.put("scope", "FEATURE");
                    jsEvent.put("state", state);
                    if ( startTime != null ) {
                        jsEvent.put( "start", Long.toString(startTime));
                    }
                    jsEvent.put("end", Long.toString(ts));
                    break;
                case "AE":
                    jsEvent.put("name", eventName);
                    jsEvent.put("val", eventValue);
                    jsEvent.put("scope", "CUSTOM");
                    jsEvent.put("state", state);
                    jsEvent.put("ts", Long.toString(ts));
                    break;
            }

        } catch (JSONException e) {
            // A JSON failure is only logged; the record is still returned with whatever fields
            // were added before it.
            final String msg = e.getLocalizedMessage();
            AnalyticsLogger.logVerbose(AnalyticsEventBuilder.class, "Unable to get Feature Event Json Record: " + msg);
        }

        return new EventRecord("historical", jsEvent);
    }

    /**
     * Returns null for any key without a case, which tells callers to omit it. Reading start
     * consumes the saved ACTIVE time, so a second USAGE with no ACTIVE between them gets no start
     * field.
     */
    private static String valueFor(String key) {
        String value = null;

        switch (key) {
            case "state":
                value = ((AnalyticsManager) ProviderHolder.getProvider()).getAuthorizedState() ? "UNLOCKED" : ((((AnalyticsManager) ProviderHolder.getProvider()).isUnblockPending()) ? "BLOCKED" : "LOCKED");
                break;
            case "start":
                value = activeStartTime;
                activeStartTime = null;
                break;
            case "end":
            case "ts":
                // Both end and ts take the current wall-clock time in epoch milliseconds as a
                // decimal string.
                Long now = Long.valueOf(System.currentTimeMillis());
                value = Long.toString(now);
                break;
            case "tz":
                value = TimeZone.getDefault().getID();
                break;
        }

        return value;
    }

    public static void clearActiveStartTime() {
        activeStartTime = null;
    }

    /**
     * Matches case-insensitively and returns a copy, so callers cannot alter the shared arrays; a
     * null type returns null, which createLifeCycleEvent would then fail to iterate.
     */
    private static String[] keysForEvent(final String eventType) {
        String[] keys = null;
        if (eventType != null) {
            if (eventType.equalsIgnoreCase("LAUNCH")) {
                keys = Arrays.copyOf(launchKeys, 3);
            } else if (eventType.equalsIgnoreCase("ACTIVE")) {
                keys = Arrays.copyOf(activeKeys, 3);
            } else if (eventType.equalsIgnoreCase("USAGE")) {
                keys = Arrays.copyOf(usageKeys, 4);
            } else if (eventType.equalsIgnoreCase("CRASH")) {
                keys = Arrays.copyOf(crashKeys, 1);
            } else {
                keys = Arrays.copyOf(defaultKeys, 4);
            }
        }

        return keys;
    }

    public static EventRecord createLifeCycleEvent(final String eventType) {
        AnalyticsLogger.logVerbose(AnalyticsEventBuilder.class,"Get Event JSON Record.");
        final JSONObject jsEvent = new JSONObject();
        try {
            final String[] keys = keysForEvent(eventType);
            // This test is case-sensitive while keysForEvent is not, so "usage" gets the usage
            // keys but is written under name.
            if ( "USAGE".equals(eventType) ) {
                jsEvent.put("label", eventType);
            } else {
                jsEvent.put("name", eventType);
            }
            jsEvent.put("scope", "APP");
            for (String key : keys) {
                final String value = valueFor(key);
                if (value != null) {
                    // Example: an ACTIVE event built at 5000 stores "5000"; a USAGE event built at
                    // 9000 then writes end "9000" and start "5000".
                    if ( "ts".equals(key) && "ACTIVE".equals(eventType) ) {
                        activeStartTime = value;
                    }
                    jsEvent.put(key, value);
                }
            }

        } catch (JSONException e) {
            final String msg = e.getLocalizedMessage();
            AnalyticsLogger.logVerbose(AnalyticsEventBuilder.class, "Unable to get Life Cycle Event Json Record: " + msg);
        }

        return new EventRecord("historical", jsEvent);
    }

    /**
     * The argument is written as the ts value in place of the computed time, which only decides
     * whether ts is added. A null argument leaves ts out, since JSONObject.put removes a key given
     * null. Example: "12345" gives name CRASH, scope APP, ts "12345".
     */
    public static EventRecord createCrashEvent(final String eventType) {
        AnalyticsLogger.logVerbose(AnalyticsEventBuilder.class,"Get Crash Event Json Record.");
        final String CRASH = "CRASH";
        final String[] keys = keysForEvent(CRASH);
        final JSONObject jsEvent = new JSONObject();
        try {
            jsEvent.put("name", CRASH);
            jsEvent.put("scope", "APP");
            for (String key : keys) {
                final String value = valueFor(key);
                if (value != null) {
                    if ("ts".equals(key)) {
                        jsEvent.put(key, eventType);
                    } else {
                        jsEvent.put(key, value);
                    }
                }
            }

        } catch (JSONException e) {
            final String msg = e.getLocalizedMessage();
            AnalyticsLogger.logVerbose(AnalyticsEventBuilder.class, "Unable to get Crash Event Json Record: " + msg);
        }

        return new EventRecord("historical", jsEvent);
    }

}
