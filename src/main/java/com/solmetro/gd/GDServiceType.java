package com.solmetro.gd;

/**
 * Kind of GD service provider: another GD application on the device, or a server.
 */
public enum GDServiceType {
    GD_SERVICE_TYPE_APPLICATION,
    GD_SERVICE_TYPE_SERVER
}
