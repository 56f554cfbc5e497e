package com.solmetro.gd.ndkproxy;

import com.solmetro.gd.profileoverride.GDBISProfileOverrideCallback;

import org.json.JSONArray;

/**
 * Declarations only: the native side of the profile override requests. The native core applies or
 * reverts the overrides for the named component and reports through the callback.
 */
public class GDJsonVersionCheckerImpl {

    public static native void setProfile(String componentName, JSONArray array, GDBISProfileOverrideCallback callback);

    public static native void revertProfile(String componentName, JSONArray array, GDBISProfileOverrideCallback callback);
}
