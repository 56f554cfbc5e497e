package com.microsoft.identity.client;

import com.microsoft.identity.common.java.providers.oauth2.IDToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class HodorNoMoreHodoring extends Account implements IMultiTenantAccount {

    private Map<String, ITenantProfile> tenantProfiles = new HashMap<>();

    /* package */ void setTenantProfiles(final Map<String, ITenantProfile> tenantProfiles) {
        // Keeps the caller's map itself, so the caller's later changes show through the read-only
        // view from getTenantProfiles.
        this.tenantProfiles = tenantProfiles;
    }

    // Returns a read-only view of the map.
    public Map<String, ITenantProfile> getTenantProfiles() {
        return Collections.unmodifiableMap(tenantProfiles);
    }

    HodorNoMoreHodoring(final String value,
                        final IDToken idToken) {
        super(value, idToken);
    }
}
