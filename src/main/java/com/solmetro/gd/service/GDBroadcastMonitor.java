package com.solmetro.gd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.solmetro.gt.context.GTBaseContext;

/**
 * Listens for system broadcasts of one sub-system and turns the ones it accepts into messages,
 * processed one at a time on the main thread.
 */
public abstract class GDBroadcastMonitor extends BroadcastReceiver {

    /**
     * The messages a monitor produces.
     */
    public enum MessageType {
        MS_SYSTEM_KEYBOARD_CHANGED
    }

    protected static GDBroadcastMonitor _instance = null;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            processMessage(msg);
        }
    };

    protected GDBroadcastMonitor() {
        GTBaseContext.getInstance().getApplicationContext().registerReceiver(this, registerBroadcastIntents());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (checkReceivedIntent(intent)) {
            Message msg = handler.obtainMessage(getMessageType().ordinal());
            msg.setData(createMessage(intent));
            handler.sendMessage(msg);
        }
    }

    protected abstract boolean checkReceivedIntent(Intent intent);

    protected abstract Bundle createMessage(Intent intent);

    protected abstract MessageType getMessageType();

    protected abstract void processMessage(Message msg);

    protected abstract IntentFilter registerBroadcastIntents();
}
