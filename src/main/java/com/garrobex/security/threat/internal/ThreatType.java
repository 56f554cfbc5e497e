/*
 * Lists the threat kinds, each with the index that native code uses. From NetworkSecurity onward
 * this index differs from ordinal(): NetworkSecurity has ordinal 9 but nativeIndex 10.
 */
package com.garrobex.security.threat.internal;

public enum ThreatType {
    AppMalware(0),
    AppSideload(1),
    DeviceSecurity(2),
    DeviceSoftware(3),
    SafeBrowsing(4),
    SafeMessaging(5),
    GeoZone(6),
    Identity(7),
    ApplicationSecurity(8),
    NetworkSecurity(10),
    WiFiSecurity(11),
    DeviceOffline(12),
    DLP(13);

    public final int nativeIndex;

    ThreatType(final int index) {
        nativeIndex = index;
    }
}
