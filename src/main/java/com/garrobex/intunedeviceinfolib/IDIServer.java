/*
 * Holds one IDI server entry: its URL, port, priority and blacklist time.
 * DeviceInfoEntitlementManager.loadServers builds one for each usable server in the entitled
 * provider's cluster and adds it to the shared server manager.
 */
package com.garrobex.intunedeviceinfolib;

public final class IDIServer {
    private String url;
    private int port;
    private int priority;
    private long blackListedTime;

    public IDIServer(String url, int port, int priority, long blackListTimeout) {
        this.url = url;
        this.port = port;
        this.priority = priority;
        this.blackListedTime = blackListTimeout;
    }

    public final String getUrl() {
        return this.url;
    }

    public final int getPriority() {
        return priority;
    }

    public final long getBlackListedTime() {
        return blackListedTime;
    }

    /**
     * Only the blacklist time has a setter; loadServers starts every entry at 0.
     */
    public final void setBlackListedTime(long blackListedTime) {
        this.blackListedTime = blackListedTime;
    }
}
