package com.microsoft.identity.client;

import com.microsoft.identity.common.java.providers.oauth2.IDToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HodorNoMoreHodoring extends Account implements IMultiTenantAccount {

    private Map<String, ITenantProfile> hoD0r = new HashMap<>();

    /* package */ void hod0R(final Map<String, ITenantProfile> hoD0r) {
        // Keeps the caller's map itself, so the caller's later changes show through the read-only
        // view from getTenantProfiles.
        this.hoD0r = hoD0r;
    }

    // Returns a read-only view of the map.
    public Map<String, ITenantProfile> getTenantProfiles() {
        return Collections.unmodifiableMap(hoD0r);
    }

    HodorNoMoreHodoring(final String value,
                        final IDToken idToken) {
        super(value, idToken);
    }
}
