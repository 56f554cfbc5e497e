package com.solmetro.gd;

/**
 * One server of a GD service provider's cluster: host, port and priority (1 is the highest).
 */
public class GDAppServer {

    public final String server;
    public final int port;
    public final int priority;

    public GDAppServer(String server, int port, int priority) {
        this.server = server;
        this.port = port;
        this.priority = priority;
    }
}
