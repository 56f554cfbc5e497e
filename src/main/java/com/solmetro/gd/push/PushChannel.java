package com.solmetro.gd.push;

import android.content.Intent;
import android.content.IntentFilter;

import com.solmetro.gd.GDLocalBroadcastManager;

/**
 * A GD push channel: a connection through the GD infrastructure over which the application server pushes
 * messages to this application. Events (open with the channel token, error, ping failure, close, message) arrive
 * as intents of the channel's action through GDAndroid's receivers. The GD push network is reached through the
 * GD native library, which this build does not hold: a connect attempt is answered with an Error event.
 */
public class PushChannel {

    public enum EventType {
        Open,
        Error,
        PingFail,
        Close,
        Message
    }

    /** Error code reported when the push network cannot be reached. */
    private static final int ERROR_NOT_AVAILABLE = 1;

    private static final String ACTION_PREFIX = "com.solmetro.gd.push.";
    private static final String EXTRA_EVENT = "com.solmetro.gd.push.EVENT";
    private static final String EXTRA_TOKEN = "com.solmetro.gd.push.TOKEN";
    private static final String EXTRA_ERROR = "com.solmetro.gd.push.ERROR";
    private static final String EXTRA_PING_FAIL = "com.solmetro.gd.push.PING_FAIL";
    private static final String EXTRA_MESSAGE = "com.solmetro.gd.push.MESSAGE";

    private final String name;
    private PushChannelState state = PushChannelState.None;

    public PushChannel(String name) {
        this.name = name;
    }

    public PushChannelState getState() {
        return state;
    }

    public IntentFilter prepareIntentFilter() {
        return new IntentFilter(ACTION_PREFIX + name);
    }

    public void connect() {
        state = PushChannelState.Error;
        Intent intent = new Intent(ACTION_PREFIX + name);
        intent.putExtra(EXTRA_EVENT, EventType.Error.name());
        intent.putExtra(EXTRA_ERROR, ERROR_NOT_AVAILABLE);
        GDLocalBroadcastManager.getInstance().sendBroadcast(intent);
    }

    public void disconnect() {
        state = PushChannelState.Closed;
    }

    public static EventType getEventType(Intent intent) {
        return EventType.valueOf(intent.getStringExtra(EXTRA_EVENT));
    }

    public static String getToken(Intent intent) {
        return intent.getStringExtra(EXTRA_TOKEN);
    }

    public static int getErrorCode(Intent intent, int defaultValue) {
        return intent.getIntExtra(EXTRA_ERROR, defaultValue);
    }

    public static int getPingFailCode(Intent intent, int defaultValue) {
        return intent.getIntExtra(EXTRA_PING_FAIL, defaultValue);
    }

    public static String getMessage(Intent intent) {
        return intent.getStringExtra(EXTRA_MESSAGE);
    }
}
