/*
 * Stores a list of Google account ids for the FACTORY_RESET_PROTECTION profile as a single
 * comma-joined string in the parameters map and splits it again on read.
 */
package com.garrobex.ema.service.persistence;

import android.text.TextUtils;

import java.util.Map;

public class FactoryResetProtectionProfile extends Profile {
    private static final String FACTORY_RESET_PROTECTION_GOOGLE_IDS= "factoryResetProtectionGoogleId";

    public FactoryResetProtectionProfile(int id, String profileVersion, String description, Map<String, String> params) {
        this(profileVersion);
        this.id = id;
        this.signature = description;
        this.parameters = params;
    }

    public FactoryResetProtectionProfile(String profileVersion) {
        super(profileVersion, DbEnum.FACTORY_RESET_PROTECTION);
    }

    /**
     * Returns null, not an empty array, when the entry is missing or empty; for example, "a,b"
     * becomes ["a", "b"].
     */
    public String [] getFactoryResetProtectionGoogleIds() {
        final String factoryResetProtectionGoogleIds = parameters.get(FACTORY_RESET_PROTECTION_GOOGLE_IDS);
        if (TextUtils.isEmpty(factoryResetProtectionGoogleIds)) {
            return null;
        }
        return TextUtils.split(factoryResetProtectionGoogleIds, ",");
    }

    /**
     * A null or zero-length array stores null; {"a", "b"} becomes "a,b", so an id containing a
     * comma would be split into two on read.
     */
    public void setFactoryResetProtectionGoogleId(String[] factoryResetProtectionGoogleIds) {
        parameters.put(FACTORY_RESET_PROTECTION_GOOGLE_IDS, (factoryResetProtectionGoogleIds != null && factoryResetProtectionGoogleIds.length > 0) ? TextUtils.join(",", factoryResetProtectionGoogleIds) : null);
    }
}
