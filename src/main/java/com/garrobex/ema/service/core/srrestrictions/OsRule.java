package com.garrobex.ema.service.core.srrestrictions;

/**
 * One native OS update rule of an SR restrictions profile: the device model and OS version it is for, the
 * update mode and its maintenance window (minutes past midnight).
 */
public class OsRule {
    private String model;
    private String osVersion;
    private int rule;
    private int windowStart;
    private int windowEnd;

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public int getRule() {
        return rule;
    }

    public void setRule(int rule) {
        this.rule = rule;
    }

    public int getWindowStart() {
        return windowStart;
    }

    public void setWindowStart(int windowStart) {
        this.windowStart = windowStart;
    }

    public int getWindowEnd() {
        return windowEnd;
    }

    public void setWindowEnd(int windowEnd) {
        this.windowEnd = windowEnd;
    }
}
