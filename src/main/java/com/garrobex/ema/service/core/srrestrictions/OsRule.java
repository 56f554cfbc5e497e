package com.garrobex.ema.service.core.srrestrictions;

/**
 * One native OS update rule of an SR restrictions profile: firmware.OsRule, with the device model and the
 * maintenance window (minutes past midnight) under the names SrRestrictionsManager uses.
 */
public class OsRule extends firmware.OsRule {

    public String getModel() {
        return getDeviceModelName();
    }

    public void setModel(String model) {
        setDeviceModelName(model);
    }

    public int getWindowStart() {
        return getMaintainWindowStart();
    }

    public void setWindowStart(int windowStart) {
        setMaintainWindowStart(windowStart);
    }

    public int getWindowEnd() {
        return getMaintainWindowEnd();
    }

    public void setWindowEnd(int windowEnd) {
        setMaintainWindowEnd(windowEnd);
    }
}
