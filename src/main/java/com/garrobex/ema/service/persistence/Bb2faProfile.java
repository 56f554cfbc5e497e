/*
 * Gives a read-only typed view of a second-factor profile tagged DbEnum.BB2FA. Each getter reads
 * one entry from the inherited parameters map and supplies a default when that entry is missing,
 * while the public key constants let other code fill the map directly.
 */
package com.garrobex.ema.service.persistence;

import java.util.Map;

public class Bb2faProfile extends Profile {
    public static final String OTP_AUTHENTICATION_ENABLED = "otp.device.enabled";
    public static final String OTP_LENGTH = "otp.device.pwdlength";
    public static final String PRE_AUTHENTICATION_ENABLED = "pre_auth.device.enabled";
    public static final String PRE_AUTHENTICATION_DEFAULT_DURATION_HOURS = "pre_auth.device.duration";
    public static final String PRE_AUTHENTICATION_MAXIMUM_DURATION_HOURS = "pre_auth.device.duration.max";
    public static final String QUICK_AUTH_DURATION_SECONDS = "quick_auth.device.duration";
    public static final String QUICK_AUTH_ENABLED = "quick_auth.device.enabled";

    public Bb2faProfile(String name) {
        super(name, DbEnum.BB2FA);
    }

    /**
     * Replaces id, signature and parameters after the super call; the map is kept by reference.
     */
    public Bb2faProfile(int id, String name, String signature, Map<String, String> params) {
        super(name, DbEnum.BB2FA);
        this.id = id;
        this.signature = signature;
        this.parameters = params;
    }

    /**
     * A key present with a null value still reads false, since parseBoolean(null) is false.
     */
    public boolean getOtpEnabled() {
        return parameters.containsKey(OTP_AUTHENTICATION_ENABLED) ? Boolean.parseBoolean(parameters.get(OTP_AUTHENTICATION_ENABLED)) : false;
    }

    /**
     * A missing key gives 0, but a present non-numeric or empty value, e.g. "six", throws
     * NumberFormatException instead of defaulting.
     */
    public int getOtpLength() {
        return parameters.get(OTP_LENGTH) != null ? Integer.parseInt(parameters.get(OTP_LENGTH)) : 0;
    }

    /**
     * Durations are returned as unparsed text defaulting to "0", while the quick-auth duration
     * below defaults to "" instead, so callers that parse it must handle the empty case.
     */
    public String getPreAuthDefaultDurationHours() {
        return parameters.get(PRE_AUTHENTICATION_DEFAULT_DURATION_HOURS) != null ? parameters.get(PRE_AUTHENTICATION_DEFAULT_DURATION_HOURS) : "0";
    }

    public boolean getPreAuthEnabled() {
        return parameters.containsKey(PRE_AUTHENTICATION_ENABLED) ? Boolean.parseBoolean(parameters.get(PRE_AUTHENTICATION_ENABLED)) : false;
    }

    public String getPreAuthMaxDurationHours() {
        return parameters.get(PRE_AUTHENTICATION_MAXIMUM_DURATION_HOURS) != null ? parameters.get(PRE_AUTHENTICATION_MAXIMUM_DURATION_HOURS) : "0";
    }

    public String getQuickAuthDurationSeconds() {
        return parameters.get(QUICK_AUTH_DURATION_SECONDS) != null ? parameters.get(QUICK_AUTH_DURATION_SECONDS) : "";
    }

    public boolean getQuickAuthEnabled() {
        return parameters.containsKey(QUICK_AUTH_ENABLED) ? Boolean.parseBoolean(parameters.get(QUICK_AUTH_ENABLED)) : false;
    }

}
