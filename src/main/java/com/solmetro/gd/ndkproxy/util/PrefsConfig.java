/*
 * Declares native entry points, with no Java bodies. They read the application, user and device
 * identifiers, set user and provisioning device IDs, and handle native init and teardown.
 * initDeviceInfo passes a batch of device facts in a single call.
 */
package com.solmetro.gd.ndkproxy.util;

public class PrefsConfig {

    protected static native String getApplicationId();
    protected static native String getUserId();
    protected static native String getDeviceId();

    protected native void obtainSharedUserId();
    protected native void ndkInit();
    protected native void setUserId(String userId);
    protected native void setProvDeviceId(String s);
    protected static native void setLegacyProvID(String s);


    protected native void finishNative();


    /**
     * JNI binds this method by name and parameter signature, so changing the order, types or
     * number of arguments must be matched by the native implementation.
     */
    protected static native void initDeviceInfo(
            String provClaimAppID, String apiKey, String goodContainerAppName, String provClaimDeviceId,
            String legacyProvClaimDeviceId, String sharedUserId, int apiLevel, String appDataDir,
            String appCacheDir, String appSaveDir, String buildNumb, String clientLocale,
            String deviceLocale, String deviceModel, String deviceName, String manufacturer,
            boolean simulator);
}
