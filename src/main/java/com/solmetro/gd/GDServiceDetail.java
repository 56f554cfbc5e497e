package com.solmetro.gd;

/**
 * One service a GD service provider offers: its identifier and kind.
 */
public class GDServiceDetail {

    private String identifier;
    private GDServiceType serviceType;

    public String getIdentifier() {
        return identifier;
    }

    public GDServiceType getServiceType() {
        return serviceType;
    }
}
