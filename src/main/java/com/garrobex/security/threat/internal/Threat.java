package com.garrobex.security.threat.internal;

import com.garrobex.security.threat.internal.util.ThreatStatusLog;

/**
 * A threat of one type that native code reports as present. Subclasses add the details of their
 * type; the risk level is read from native code, and a failed read logs the Throwable and gives
 * null.
 */
public class Threat {
    private static final String TAG = "t.Thr";

    private final ThreatType type;

    Threat(ThreatType type) {
        this.type = type;
    }

    private native ThreatLevel nR(int nativeIndex);

    public ThreatLevel getRiskLevel() {
        try {
            return nR(type.nativeIndex);
        } catch (Throwable e) {
            ThreatStatusLog.logErrorWithThrowable(TAG, e);
            return null;
        }
    }
}
