/*
 * Reports the current network as a Threat of type NetworkSecurity: a free-text detail string and a
 * NetworkType. Native code returns both as strings. A null or empty native result, or any
 * throwable, gives null.
 */
package com.garrobex.security.threat.internal;

import com.garrobex.security.threat.internal.util.ThreatStatusLog;

import java.util.Locale;

public class ThreatNetworkSecurity extends Threat {
    public enum NetworkType { NONE, MOBILE, WIFI, BLUETOOTH, ETHERNET, VPN; }

    private static final String TAG = "t.TNS";
 
    ThreatNetworkSecurity() {
        super(ThreatType.NetworkSecurity);
    }
 
    private native String nNd();
    private native String nNt();

    public String getNetworkDetail() {
        try {
            String result = nNd();
            if (result != null && !result.isEmpty()) {
                return result;
            }
        } catch (Throwable e) {
            ThreatStatusLog.logErrorWithThrowable(TAG, e);
        }
        return null;
    }

    public NetworkType getNetworkType() {
        try {
            String result = nNt();
            if (result != null && !result.isEmpty()) {
                // Matching ignores case because the string is upper-cased first, so "wifi" gives
                // WIFI. A name outside the enum makes valueOf throw IllegalArgumentException,
                // which the catch logs and turns into null.
                return NetworkType.valueOf(result.toUpperCase(Locale.ROOT));
            }
        } catch (Throwable e) {
            ThreatStatusLog.logErrorWithThrowable(TAG, e);
        }
        return null;
    }
}
