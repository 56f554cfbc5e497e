/*
 * Records whether the Google account needs re-authentication and how many attempts were made, for
 * the GOOGLE_ACCOUNT_RE_AUTHENTICATION type. Both values are stored as strings in the parameters
 * map.
 */
package com.garrobex.ema.service.persistence;

import android.text.TextUtils;

import java.util.Map;

public class GoogleAccountReAuthenticationProfile extends Profile {
    private static final String IS_RE_AUTH_NEEDED = "is_re_auth_needed";
    private static final String RE_AUTH_ATTEMPT = "re_auth_attempt";

    public GoogleAccountReAuthenticationProfile(int id, String profileVersion, String description, Map<String, String> params) {
        this(profileVersion);
        this.id = id;
        this.signature = description;
        this.parameters = params;
    }

    public GoogleAccountReAuthenticationProfile(String profileVersion) {
        super(profileVersion, DbEnum.GOOGLE_ACCOUNT_RE_AUTHENTICATION);
    }

    public void setReAuthNeeded(final boolean authNeededValue) {
        parameters.put(IS_RE_AUTH_NEEDED, Boolean.toString(authNeededValue));
    }

    public boolean isReAuthNeeded() {
        String value = parameters.get(IS_RE_AUTH_NEEDED);

        return null != value && Boolean.parseBoolean(value);
    }

    public void setReAuthAttempts(final int attempt) {
        parameters.put(RE_AUTH_ATTEMPT, Integer.toString(attempt));
    }

    /**
     * Returns 0 when the count is missing or empty; a stored "3" returns 3, and non-numeric text
     * throws NumberFormatException.
     */
    public int getReAuthAttempts() {
        String value = parameters.get(RE_AUTH_ATTEMPT);

        return !TextUtils.isEmpty(value) ? Integer.parseInt(value) : 0;
    }
}
