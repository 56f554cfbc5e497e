/*
 * Reports geo-zone risk as a Threat of type GeoZone: a risk level for a defined zone, a risk level
 * for a learned zone, and the zone name. Each value comes from one native call. Any throwable from
 * native code is logged under TAG and turned into null.
 */
package com.garrobex.security.threat.internal;

import com.garrobex.security.threat.internal.util.ThreatStatusLog;

public class ThreatGeoZone extends Threat {
    private static final String TAG = "t.TGZ";

    public ThreatGeoZone() {
        super(ThreatType.GeoZone);
    }

    private native ThreatLevel nDG();
    private native String nG();
    private native ThreatLevel nLG();

    public ThreatLevel getDefinedGeoZoneRisk() {
        try {
            return nDG();
        } catch (Throwable e) {
            ThreatStatusLog.logErrorWithThrowable(TAG, e);
            return null;
        }
    }

    public  String getGeoZoneName() {
        try {
            return nG();
        } catch (Throwable e) {
            ThreatStatusLog.logErrorWithThrowable(TAG, e);
            return null;
        }
    }

    public ThreatLevel getLearnedGeoZoneRisk() {
        try {
            return nLG();
        } catch (Throwable e) {
            ThreatStatusLog.logErrorWithThrowable(TAG, e);
            return null;
        }
    }
}
