/*
 * Listens for input-method-changed broadcasts and turns each into a MS_SYSTEM_KEYBOARD_CHANGED
 * message whose Bundle carries the intent action. When the message is processed,
 * GDDLPKeyboardDetectionControl re-evaluates the keyboard unless the live setting matches the one
 * it last recorded. That class must already be initialized, because processMessage calls its
 * getInstance.
 */
package com.solmetro.gd.ndkproxy;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;

import com.solmetro.gd.service.GDBroadcastMonitor;

/**
 * This class represents messages keyboard sub-system.
 */
public class GDKeyboardMonitor extends GDBroadcastMonitor {

    /**
     * Initialize the instance
     */
    public static void initializeInstance() {
        GDLog.DBGPRINTF(16, "GDKeyboardMonitor: initializeInstance\n");

        _instance = new GDKeyboardMonitor();
    }

    @Override
    protected boolean checkReceivedIntent(Intent intent) {
        // Only ACTION_INPUT_METHOD_CHANGED is accepted, which matches the single action in
        // registerBroadcastIntents.
        if (intent.getAction().equals(Intent.ACTION_INPUT_METHOD_CHANGED)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected Bundle createMessage(Intent intent) {
        Bundle bundle = new Bundle();
        bundle.putString("action", intent.getAction());
        return bundle;
    }

    @Override
    protected MessageType getMessageType() {
        return MessageType.MS_SYSTEM_KEYBOARD_CHANGED;
    }

    @Override
    protected void processMessage(Message msg) {
        // Skips the check when the keyboard is unchanged since the last evaluation, so repeated
        // broadcasts do not reopen or close the block UI.
        if(!GDDLPKeyboardDetectionControl.getInstance().isCurrentKeyboardWasProcessed()) {
            Bundle bundle = msg.getData();
            String action = bundle.getString("action");
            if (action.equals(Intent.ACTION_INPUT_METHOD_CHANGED)) {
                GDDLPKeyboardDetectionControl.getInstance().checkSystemKeyboard();
            }
        }
    }

    @Override
    protected IntentFilter registerBroadcastIntents() {
        IntentFilter entries = new IntentFilter();

        entries.addAction(Intent.ACTION_INPUT_METHOD_CHANGED);

        return entries;
    }
}
