/*
 * Provides typed accessors over the inherited parameters map for a profile tagged
 * DbEnum.BILLING_PROFILE. The APN, IMSI, MCC and MNC are kept as plain strings and the enabled
 * flag as "true" or "false".
 */
package com.garrobex.ema.service.persistence;

import java.util.Map;

public class BillingProfile extends Profile {
    private static final String APN = "secondapn";
    private static final String ENABLED = "enable";
    private static final String IMSI = "imsi";
    private static final String MCC = "mcc";
    private static final String MNC = "mnc";

    /**
     * The given map is kept by reference, so the setters below write into the caller's map.
     */
    public BillingProfile(int id, String name, String signature, Map<String, String> params) {
        this(name);
        this.id = id;
        this.signature = signature;
        this.parameters = params;
    }

    public BillingProfile(String name) {
        super(name, DbEnum.BILLING_PROFILE);
    }

    public String getAPN() {
        return parameters.get(APN);
    }

    public String getIMSI() {
        return parameters.get(IMSI);
    }

    public String getMCC() {
        return parameters.get(MCC);
    }

    public String getMNC() {
        return parameters.get(MNC);
    }

    /**
     * A missing key, or any text other than "true" (case ignored), reads as false.
     */
    public boolean isEnabled() {
        return Boolean.parseBoolean(parameters.get(ENABLED));
    }

    public void setAPN(String value) {
        parameters.put(APN, value);
    }

    public void setEnabled(boolean value) {
        parameters.put(ENABLED, Boolean.toString(value));
    }

    public void setIMSI(String value) {
        parameters.put(IMSI, value);
    }

    public void setMCC(String value) {
        parameters.put(MCC, value);
    }

    public void setMNC(String value) {
        parameters.put(MNC, value);
    }

}
