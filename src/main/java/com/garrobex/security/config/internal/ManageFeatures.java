package com.garrobex.security.config.internal;

import com.garrobex.security.threat.internal.ThreatType;

public class ManageFeatures {
    static {
        // Native setup runs once when the class loads, before any native feature method can be
        // called.
        NDKInit();
    }

    private static native void NDKInit();

    /**
     * Set the corresponding mobile threat protection feature status.
     * 
     * @param threatType the threat type of the feature
     * @param enabled   if <i>true</i> the feature will be enabled
     * @return <i>true</i> if the operation is successful
     */
    synchronized private native boolean setFeatureStatus(ThreatType threatType, boolean enabled);

    /**
     * Queries the mobile threat protection feature status.
     * 
     * @param threatType    the threat type of the feature
     * @return enabled or disabled or unavailable
     */
    synchronized private native FeatureStatus getFeatureStatus(ThreatType threatType);

    /**
     * Returned by getFeatureStatus; UNAVAILABLE is a third outcome alongside enabled and disabled.
     */
    public enum FeatureStatus {
        ENABLED, DISABLED, UNAVAILABLE
    }
}
