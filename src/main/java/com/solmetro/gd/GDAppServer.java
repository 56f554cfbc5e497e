package com.solmetro.gd;

/**
 * One server of a GD service provider's cluster: host, port and priority (1 is the highest).
 */
public class GDAppServer {

    public String server;
    public int port;
    public int priority;
}
