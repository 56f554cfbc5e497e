package com.solmetro.gd;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.solmetro.gt.context.GTBaseContext;

import java.util.ArrayList;
import java.util.List;

/**
 * In-process broadcasts of the GD runtime: receivers register with a filter and get, on the calling thread,
 * every intent sent here that the filter matches. Nothing leaves the process.
 */
public final class GDLocalBroadcastManager {

    private static final GDLocalBroadcastManager INSTANCE = new GDLocalBroadcastManager();

    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private GDLocalBroadcastManager() {
    }

    public static GDLocalBroadcastManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    /**
     * Delivers the intent to each matching receiver; returns whether any matched.
     */
    public boolean sendBroadcast(Intent intent) {
        List<BroadcastReceiver> matched = new ArrayList<>();
        synchronized (this) {
            for (int i = 0; i < receivers.size(); i++) {
                if (filters.get(i).match(intent.getAction(), intent.getType(), intent.getScheme(), intent.getData(),
                        intent.getCategories(), "GDLocalBroadcastManager") >= 0) {
                    matched.add(receivers.get(i));
                }
            }
        }
        for (BroadcastReceiver receiver : matched) {
            receiver.onReceive(GTBaseContext.getInstance().getApplicationContext(), intent);
        }
        return !matched.isEmpty();
    }
}
