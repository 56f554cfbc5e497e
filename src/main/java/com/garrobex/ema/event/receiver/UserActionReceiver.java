/*
 * Maps five user-action broadcasts (screen on, user present and three password outcome actions) to
 * security events that JobDispatcher tracks; only the intent's action is read, never its extras.
 */
package com.garrobex.ema.event.receiver;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garrobex.ema.eventinterface.receiver.EmaBroadcastReceiver;

import security.SecurityEvent;
import dispatch.JobDispatcher;

/**
 * BroadcastReceiver reacting to user actions such as device unlock, screen on and workspace password events
 */
public class UserActionReceiver extends EmaBroadcastReceiver {

    @Override
    protected boolean matchesAction(final Intent intent) {
        // Null intents and empty actions are rejected up front; the five actions are then compared
        // ignoring case.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            final String action = intent.getAction();

            return Intent.ACTION_USER_PRESENT.equalsIgnoreCase(action) ||
                    Intent.ACTION_SCREEN_ON.equalsIgnoreCase(action) ||
                    "com.brarovia.mobilefusion.client.WORKSPACE_PASSWORD_FAILED".equalsIgnoreCase(action) ||
                    "com.brarovia.mobilefusion.client.DEVICE_PASSWORD_FAILED".equalsIgnoreCase(action) ||
                    "com.brarovia.mobilefusion.client.WORKSPACE_PASSWORD_SUCCESS".equalsIgnoreCase(action);
        }

        return false;
    }

    @Override
    protected void onEventReceived(final Context context, final Intent intent) {
        final String action = intent.getAction();

        // The switch compares exactly, so each case fires only for the exact action string; any
        // other string reaches default and tracks nothing.
        switch (action) {
            case Intent.ACTION_USER_PRESENT:
                // User present is tracked as the unlock event, while screen on counts only as a
                // wake-up.
                JobDispatcher.getInstance().trackBisEvent(context, SecurityEvent.ACTION_DEVICE_UNLOCKED);
                break;
            case Intent.ACTION_SCREEN_ON:
                JobDispatcher.getInstance().trackBisEvent(context, SecurityEvent.ACTION_DEVICE_WAKEUP);
                break;
            // Password failures are split by workspace and device, but success is tracked only for
            // the workspace; there is no device-success case.
            case "com.brarovia.mobilefusion.client.WORKSPACE_PASSWORD_FAILED":
                JobDispatcher.getInstance().trackBisEvent(context, SecurityEvent.ACTION_WORKSPACE_FAILED_UNLOCKED_ATTEMPT);
                break;
            case "com.brarovia.mobilefusion.client.DEVICE_PASSWORD_FAILED":
                JobDispatcher.getInstance().trackBisEvent(context, SecurityEvent.ACTION_DEVICE_FAILED_UNLOCKED_ATTEMPT);
                break;
            case "com.brarovia.mobilefusion.client.WORKSPACE_PASSWORD_SUCCESS":
                JobDispatcher.getInstance().trackBisEvent(context, SecurityEvent.ACTION_WORKSPACE_UNLOCKED);
                break;
            default:
                break;
        }
    }
}
