/*
 * Holds a receiver together with the actions, permission, data scheme and category it should be
 * registered with. A ReceiverFactory returns one of these for each ReceiverManager.Category.
 */
package com.garrobex.ema.event.receiver;

import com.garrobex.ema.eventinterface.receiver.EmaBroadcastReceiver;

/**
 * Keeps track of receiver and data parameters to be used during registration of it.
 */
public class ReceiverRegistration {
    private final EmaBroadcastReceiver receiver;
    /**
     * The caller's array is stored as given, and getActions returns that same instance, so changes
     * on either side are shared.
     */
    private final String[] actions;
    private final String permission;
    private final String dataScheme;
    private final String category;

    public ReceiverRegistration( EmaBroadcastReceiver receiver, String[] actions, String permission, String dataScheme, String category ) {
        this.receiver = receiver;
        this.actions = actions;
        this.permission = permission;
        this.dataScheme = dataScheme;
        this.category = category;
    }

    public String getPermission() {
        return permission;
    }

    public String getDataScheme() {
        return dataScheme;
    }

    public String getCategory() {
        return category;
    }

    public EmaBroadcastReceiver getReceiver() {
        return receiver;
    }

    public String[] getActions() {
        return actions;
    }


}
