package com.solmetro.gd;

/**
 * One service a GD service provider offers: its identifier and kind.
 */
public class GDServiceDetail {

    private final String identifier;
    private final GDServiceType serviceType;

    public GDServiceDetail(String identifier, GDServiceType serviceType) {
        this.identifier = identifier;
        this.serviceType = serviceType;
    }

    public String getIdentifier() {
        return identifier;
    }

    public GDServiceType getServiceType() {
        return serviceType;
    }
}
