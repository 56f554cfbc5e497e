/*
 * Binds a component name to profile set and revert requests, forwarding each JSONArray and
 * callback with that name to GDJsonVersionCheckerImpl's static methods.
 */
package com.solmetro.gd.profileoverride;

import com.solmetro.gd.ndkproxy.GDJsonVersionCheckerImpl;

import org.json.JSONArray;

public class GDBISProfileOverride {
    /**
     * Fixed at construction and passed unchanged with every request.
     */
    private String componentName;

    public GDBISProfileOverride(String componentName) {
        this.componentName = componentName;
    }

    public void revertProfile(JSONArray array, GDBISProfileOverrideCallback callback) {
        GDJsonVersionCheckerImpl.revertProfile(this.componentName, array, callback);
    }

    public void setProfile(JSONArray array, GDBISProfileOverrideCallback callback) {
        GDJsonVersionCheckerImpl.setProfile(this.componentName, array, callback);
    }
}
