/*
 * Reports the Wi-Fi SSID as a Threat of type WiFiSecurity, reading it from native code. A null,
 * empty or failed result gives null.
 */
package com.garrobex.security.threat.internal;

import com.solmetro.gt.ndkproxy.util.GTLog;

public class ThreatWiFiSecurity extends Threat {
    private static final String TAG = "t.TWF";

    ThreatWiFiSecurity() {
        super(ThreatType.WiFiSecurity);
    }

    private native String nSs();

    public String getSsid() {
        try {
            String result = nSs();
            if (result != null && !result.isEmpty()) {
                return result;
            }
        } catch (Throwable e) {
            // The failure is logged through GTLog together with the name of the method at the top
            // of the throwable's stack trace.
            GTLog.DBGPRINTF(12, TAG + e.getStackTrace()[0].getMethodName() + " error:" + e);
        }
        return null;
    }
}
