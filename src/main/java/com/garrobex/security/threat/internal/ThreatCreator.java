package com.garrobex.security.threat.internal;

/**
 * Makes the threat object of a type: the detailed subclass where the type has one.
 */
final class ThreatCreator {

    static Threat createThreatObject(ThreatType type) {
        switch (type) {
            case DeviceSoftware:
                return new ThreatDeviceSoftware();
            case GeoZone:
                return new ThreatGeoZone();
            case Identity:
                return new ThreatIdentity();
            case NetworkSecurity:
                return new ThreatNetworkSecurity();
            case SafeMessaging:
                return new ThreatSafeMessaging();
            case WiFiSecurity:
                return new ThreatWiFiSecurity();
            default:
                return new Threat(type);
        }
    }
}
