package com.garrobex.ema.service.persistence;

import java.util.HashMap;
import java.util.Map;

/**
 * The runtime permissions the client has asked for, each with whether it was granted. A permission is stored
 * under its name as "true" or "false".
 */
public class PermissionsProfile extends Profile {

    public PermissionsProfile(int id, String name, String signature, Map<String, String> parameters) {
        this(name);
        this.id = id;
        this.signature = signature;
        this.parameters = parameters;
    }

    public PermissionsProfile(String name) {
        super(name, DbEnum.PERMISSIONS_DATA);
    }

    public Map<String, Boolean> getPermissions() {
        Map<String, Boolean> permissions = new HashMap<>();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            permissions.put(entry.getKey(), Boolean.valueOf(entry.getValue()));
        }
        return permissions;
    }

    public void setPermissions(Map<String, Boolean> permissions) {
        parameters.clear();
        for (Map.Entry<String, Boolean> entry : permissions.entrySet()) {
            parameters.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }
}
