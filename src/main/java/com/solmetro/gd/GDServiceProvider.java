package com.solmetro.gd;

import java.util.Vector;

/**
 * A GD application or server that provides services: its identifier and version, the address to reach it by
 * ICC, its server cluster and the services it offers.
 */
public class GDServiceProvider {

    private String identifier;
    private String version;
    private String address;
    private Vector<GDAppServer> serverCluster;
    private Vector<GDServiceDetail> services;

    public String getIdentifier() {
        return identifier;
    }

    public String getVersion() {
        return version;
    }

    public String getAddress() {
        return address;
    }

    public Vector<GDAppServer> getServerCluster() {
        return serverCluster;
    }

    public Vector<GDServiceDetail> getServices() {
        return services;
    }
}
