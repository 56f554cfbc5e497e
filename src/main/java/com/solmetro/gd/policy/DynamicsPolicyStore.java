package com.solmetro.gd.policy;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Holds the dynamics profile overrides the application has assigned and not yet reverted.
 */
public final class DynamicsPolicyStore {
    private static final DynamicsPolicyStore instance = new DynamicsPolicyStore();
    private final ArrayList<JSONObject> profileOverrides = new ArrayList<JSONObject>();

    private DynamicsPolicyStore() {
    }

    public static DynamicsPolicyStore getInstance() {
        return instance;
    }

    public synchronized ArrayList<JSONObject> getProfileOverrides() {
        return new ArrayList<JSONObject>(profileOverrides);
    }

    public synchronized void addProfileOverride(JSONObject profileOverride) {
        profileOverrides.add(profileOverride);
    }

    public synchronized void removeProfileOverrides(ArrayList<JSONObject> reverted) {
        profileOverrides.removeAll(reverted);
    }
}
