/*
 * Exposes device software checks on manufacturer, model, OS and security patch as a Threat of type
 * DeviceSoftware, and every answer comes from a private native method. Each public getter wraps
 * exactly one native call. If that call throws anything, including an Error such as an unlinked
 * native method, the throwable is logged under TAG and a fallback is returned: null for risk
 * levels and the patch date, false for restriction flags, and 0 for the restriction reason. No
 * state is kept in Java, so each call queries native code again.
 */
package com.garrobex.security.threat.internal;

import com.garrobex.security.threat.internal.util.ThreatStatusLog;

public class ThreatDeviceSoftware extends Threat {
    private static final String TAG = "t.TDSo";
    
    /**
     * Package-private, so only code in this package can create an instance; it tags the instance
     * as DeviceSoftware.
     */
    ThreatDeviceSoftware() {
        super(ThreatType.DeviceSoftware);
    }

    private native ThreatLevel nDmfr();
    private native ThreatLevel nDmr();
    private native ThreatLevel nDor();

    private native ThreatLevel nDpr();
    private native String nDpd();

    private native boolean nDo();
    private native boolean nDm();
    private native boolean nDmf();
    private native boolean nDp();
    private native int nDprr();

    public ThreatLevel getDeviceManufacturerRisk() {
        try {
            return nDmfr();
        } catch (Throwable e) {
            ThreatStatusLog.logErrorWithThrowable(TAG, e);
            // Null here means the native query failed, which is different from the enum constant
            // ThreatLevel.Null.
            return null;
        }
    }

    public ThreatLevel getDeviceModelRisk() {
        try {
            return nDmr();
        } catch (Throwable e) {
            ThreatStatusLog.logErrorWithThrowable(TAG, e);
            return null;
        }
    }

    public ThreatLevel getDeviceOSRisk() {
        try {
            return nDor();
        } catch (Throwable e) {
            ThreatStatusLog.logErrorWithThrowable(TAG, e);
            return null;
        }
    }

    public ThreatLevel getDeviceSecurityPatchRisk() {
        try {
            return nDpr();
        } catch (Throwable e) {
            ThreatStatusLog.logErrorWithThrowable(TAG, e);
            return null;
        }
    }

    public String getDeviceSecurityPatchDate() {
        try {
            return nDpd();
        } catch (Throwable e) {
            ThreatStatusLog.logErrorWithThrowable(TAG, e);
            return null;
        }
    }

    public boolean isDeviceOSRestricted() {
        try {
            return nDo();
        } catch (Throwable e) {
            ThreatStatusLog.logErrorWithThrowable(TAG, e);
            // False on failure looks the same as "not restricted", so a caller cannot tell a
            // failed check from a clear one.
            return false;
        }
    }

    public boolean isDeviceModelRestricted() {
        try {
            return nDm();
        } catch (Throwable e) {
            ThreatStatusLog.logErrorWithThrowable(TAG, e);
            return false;
        }
    }

    public boolean isDeviceManufacturerRestricted() {
        try {
            return nDmf();
        } catch (Throwable e) {
            ThreatStatusLog.logErrorWithThrowable(TAG, e);
            return false;
        }
    }

    public boolean isDeviceSecurityPatchRestricted() {
        try {
            return nDp();
        } catch (Throwable e) {
            ThreatStatusLog.logErrorWithThrowable(TAG, e);
            return false;
        }
    }

    public int getDeviceSecurityPatchRestrictedReason() {
        try {
            return nDprr();
        } catch (Throwable e) {
            ThreatStatusLog.logErrorWithThrowable(TAG, e);
            // A failure returns 0, so a caller cannot tell it apart from a native result of 0.
            return 0;
        }
    }
}
