package com.solmetro.gd;

import java.util.Vector;

/**
 * A GD application or server that provides services: its identifier and version, the address to reach it by
 * ICC, its server cluster and the services it offers.
 */
public class GDServiceProvider {

    private final String identifier;
    private final String version;
    private final String address;
    private final Vector<GDAppServer> serverCluster;
    private final Vector<GDServiceDetail> services;

    public GDServiceProvider(String identifier, String version, String address, Vector<GDAppServer> serverCluster,
                             Vector<GDServiceDetail> services) {
        this.identifier = identifier;
        this.version = version;
        this.address = address;
        this.serverCluster = serverCluster;
        this.services = services;
    }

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
