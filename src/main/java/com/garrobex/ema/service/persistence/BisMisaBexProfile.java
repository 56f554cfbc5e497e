/*
 * Exposes the whole inherited parameters map of a profile tagged DbEnum.BIS_IT_POLICY as its
 * policy set, with no per-key accessors.
 */
package com.garrobex.ema.service.persistence;

import java.util.Map;

public class BisMisaBexProfile extends Profile {

    public BisMisaBexProfile(int id, String name, String signature, Map<String, String> params) {
        this(name);
        this.id = id;
        this.signature = signature;
        this.parameters = params;
    }

    public BisMisaBexProfile(String name) {
        super(name, DbEnum.BIS_IT_POLICY);
    }

    /**
     * Returns the live map, so a caller's changes alter this profile.
     */
    public Map<String, String> getBisPolicies() {
        return parameters;
    }

    public void setBisPolicies(Map<String, String> parameters) {
        this.parameters = parameters;
    }
}
