package com.solmetro.gd.dynamics;

import java.util.ArrayList;
import java.util.HashMap;

import com.solmetro.gd.policy.DynamicsPolicyStore;
import com.solmetro.gd.profileoverride.GDBISProfileOverride;
import com.solmetro.gd.profileoverride.GDBISProfileOverrideAsyncCallback;
import com.solmetro.gd.profileoverride.GDBISProfileOverrideCallback;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Assigns and reverts dynamics profile overrides through the BIS profile override API, keeping the
 * assigned ones in DynamicsPolicyStore.
 */
public final class ProfileOverrideManager {
    private static final ProfileOverrideManager instance = new ProfileOverrideManager();
    private static final String COMPONENT_NAME = "dynamics";
    private final HashMap<String, String> policyTypes = new HashMap<String, String>();
    private final GDBISProfileOverride profileOverride = new GDBISProfileOverride(COMPONENT_NAME);

    private ProfileOverrideManager() {
    }

    public static ProfileOverrideManager getInstance() {
        return instance;
    }

    /**
     * The policy type registered for the entity definition, or null.
     */
    public synchronized String getPolicyType(String entityDefId) {
        return policyTypes.get(entityDefId);
    }

    public void overrideProfile(String mType, String trackingId, String entityInstanceId,
                                JSONObject settings, GDBISProfileOverrideCallback callback) {
        JSONObject override = new JSONObject();
        try {
            override.put("mType", mType);
            override.put("trackingId", trackingId);
            override.put("entityInstanceId", entityInstanceId);
            override.put("settings", settings);
        } catch (JSONException e) {
            callback.onProfileOverrideApplied(-1, e.getLocalizedMessage());
            return;
        }
        DynamicsPolicyStore.getInstance().addProfileOverride(override);
        profileOverride.setProfile(new JSONArray().put(override), new GDBISProfileOverrideAsyncCallback(callback));
    }

    public void revertProfileOverrides(ArrayList<JSONObject> overrides, GDBISProfileOverrideCallback callback) {
        DynamicsPolicyStore.getInstance().removeProfileOverrides(overrides);
        profileOverride.revertProfile(new JSONArray(overrides), new GDBISProfileOverrideAsyncCallback(callback));
    }
}
