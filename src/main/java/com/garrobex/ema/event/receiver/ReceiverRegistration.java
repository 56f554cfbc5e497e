package com.garrobex.ema.event.receiver;

import com.garrobex.ema.eventinterface.receiver.EmaBroadcastReceiver;

/**
 * Keeps track of receiver and data parameters to be used during registration of it.
 */
public class ReceiverRegistration {
    private final EmaBroadcastReceiver receiver;
    private final String[] actions;
    private final String dataScheme;
    private final String dataPath;
    private final String dataType;

    /**
     * Holds a receiver together with the filter data used to register it. Nothing is validated, so
     * any field may be null. The actions array is stored by reference, not copied.
     */
    public ReceiverRegistration( EmaBroadcastReceiver receiver, String[] actions, String dataScheme, String dataPath, String dataType ) {
        this.receiver = receiver;
        this.actions = actions;
        this.dataScheme = dataScheme;
        this.dataPath = dataPath;
        this.dataType = dataType;
    }

    public String getDataPath() {
        return dataPath;
    }

    public String getDataScheme() {
        return dataScheme;
    }

    public String getDataType() {
        return dataType;
    }

    public EmaBroadcastReceiver getReceiver() {
        return receiver;
    }

    public String[] getActions() {
        return actions;
    }


}
