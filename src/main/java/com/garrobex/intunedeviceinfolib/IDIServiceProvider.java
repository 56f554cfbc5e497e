package com.garrobex.intunedeviceinfolib;

import com.garrobex.intunedeviceinfolib.utility.IDIServiceCommunicationManager;

/**
 * Service Provider class which provides single instance of ServiceCommunicationManager which contains the server list and responsible for communicating with IDI server
 */

public final class IDIServiceProvider{

    /**
     * Single shared instance. All callers reach the same communication manager and therefore the
     * same server list.
     */
    public static final IDIServiceProvider INSTANCE=new IDIServiceProvider();
    private static final IDIServiceCommunicationManager serviceCommunicationManager;

    static {
        // Built once when the class loads, before INSTANCE can be used.
        serviceCommunicationManager = new IDIServiceCommunicationManager();
    }

    private IDIServiceProvider() {
    }

    public final IDIServiceCommunicationManager getServiceCommunicationManager() {
        return serviceCommunicationManager;
    }
}
