/*
 * Reports four identity risk levels as a Threat of type Identity: behavioural location, continuous
 * authentication, egress IP and network anomaly. Each getter makes one native call. Any throwable
 * it raises, Errors included, is logged under TAG and the getter returns null, which is different
 * from the ThreatLevel.Null constant.
 */
package com.garrobex.security.threat.internal;

import com.garrobex.security.threat.internal.util.ThreatStatusLog;

public class ThreatIdentity extends Threat {
    private static final String TAG = "t.TI";

    public ThreatIdentity() {
        super(ThreatType.Identity);
    }

    private native ThreatLevel nB();
    private native ThreatLevel nC();
    private native ThreatLevel nE();
    private native ThreatLevel nNA();

    public ThreatLevel getBehaviouralLocationRisk() {
        try {
            return nB();
        } catch (Throwable e) {
            ThreatStatusLog.logErrorWithThrowable(TAG, e);
            // Returning null instead of rethrowing lets callers query every getter without a try
            // block.
            return null;
        }
    }

    public ThreatLevel getContinuousAuthenticationRisk() {
        try {
            return nC();
        } catch (Throwable e) {
            ThreatStatusLog.logErrorWithThrowable(TAG, e);
            return null;
        }
    }

    public ThreatLevel getEgressIPRisk() {
        try {
            return nE();
        } catch (Throwable e) {
            ThreatStatusLog.logErrorWithThrowable(TAG, e);
            return null;
        }
    }

    public ThreatLevel getNetworkAnomalyRisk() {
        try {
            return nNA();
        } catch (Throwable e) {
            ThreatStatusLog.logErrorWithThrowable(TAG, e);
            return null;
        }
    }
}
