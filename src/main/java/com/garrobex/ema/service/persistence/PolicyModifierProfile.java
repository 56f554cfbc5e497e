/*
 * Treats every parameters entry as a named policy modifier switched on or off by a "true"/"false"
 * value; setAllowCrossProfileGooglePlay writes one such switch and getModifiers reports the keys
 * currently on.
 */
package com.garrobex.ema.service.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PolicyModifierProfile extends Profile {
    public PolicyModifierProfile(String name) {
        super(name, DbEnum.POLICY_MODIFIER_PROFILE);
    }

    // Returns the keys whose stored value is "true".
    public List<String> getModifiers() {
        ArrayList arrayList = new ArrayList();
        // The result follows the map's key iteration order; for example, {a=true, b=false, c=TRUE}
        // yields a and c, and an empty map yields an empty list.
        for (String key : this.parameters.keySet()) {
            String value = this.parameters.get(key);
            if (value != null && Boolean.parseBoolean(value)) {
                arrayList.add(key);
            }
        }
        return arrayList;
    }

    public void setAllowCrossProfileGooglePlay(boolean allow) {
        this.parameters.put("allow.google.play.cross.profile.intents", String.valueOf(allow));
    }

    public PolicyModifierProfile(int id, String name, String signature, Map<String, String> parameters) {
        this(name);
        this.id = id;
        this.signature = signature;
        this.parameters = parameters;
    }
}
