/*
 * Bridges Firebase Cloud Messaging into the EMA job dispatcher: a new token only triggers a
 * registration poll, and each incoming data message is copied into intent extras and dispatched to
 * the EMA service under a messaging action, switched to the assigned-app action when the sender
 * field says so.
 */
package com.garrobex.ema.event.receiver;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dispatch.JobDispatcher;

import java.util.Map;

/**
 * FCM service receiver class
 */
public class FCMServiceReceiver extends FirebaseMessagingService {

    private static final String TAG = "FCMServiceReceiver";

    @Override
    public void onNewToken(final String token) {
        // The token value is not used here; only the poll request is sent.
        JobDispatcher.getInstance().requestFcmRegisterPoll(getApplicationContext());
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        final Map<String, String> data = remoteMessage.getData();
        Bundle bundle = new Bundle();

        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }

        Log.v(TAG, "Received FCM message:" + bundle);

        final Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setAction("com.google.firebase.MESSAGING_EVENT");

        applyAssignedAppAction(data, intent);

        JobDispatcher.getInstance().dispatchToEmaService(this, intent);
    }

    private void applyAssignedAppAction(Map<String, String> data, Intent intent) {
        // Example: data {sender: "Apps"} gives NEW_ASSIGNED_APP since the test ignores case; a
        // missing, null or empty sender keeps MESSAGING_EVENT.
        if (data.containsKey("sender") && !TextUtils.isEmpty(data.get("sender")) && data.get("sender").equalsIgnoreCase("apps")) {
            intent.setAction("com.google.firebase.NEW_ASSIGNED_APP");
        }
    }
}
