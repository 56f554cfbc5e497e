/*
 * Generic key-value store for DbEnum.SECRET_DATA: callers choose the keys and read or write
 * entries in the inherited parameters map directly.
 */
package com.garrobex.ema.service.persistence;

import java.util.Map;

public class SecretDataProfile extends Profile {
    public SecretDataProfile(String name) {
        super(name, DbEnum.SECRET_DATA);
    }

    public Map<String, String> getSecretEntries() {
        // Returns the backing map itself, so changes made through it change this profile.
        return this.parameters;
    }

    public String getSecretEntryValue(String key) {
        return this.parameters.get(key);
    }

    public void setSecretEntryValue(String key, String value) {
        this.parameters.put(key, value);
    }

    public SecretDataProfile(int id, String name, String signature, Map<String, String> parameters) {
        this(name);
        this.id = id;
        this.signature = signature;
        this.parameters = parameters;
    }
}
