package com.solmetro.gt.interdevice_icc;

/**
 * Addresses of apps on other (wearable) devices: "!!GDWEAR!!" and the package name, followed by
 * "@" and a node ID when the app on one particular device is meant.
 */
public final class InterDeviceUtils {
    private static final String GDWEAR_PREFIX = "!!GDWEAR!!";
    private static final String NODE_SEPARATOR = "@";

    public static boolean isInterDeviceAddress(String address) {
        return address != null && address.startsWith(GDWEAR_PREFIX);
    }

    public static String createGenericAddress(String packageName) {
        return GDWEAR_PREFIX + packageName;
    }

    public static String createSpecificNodeGDWearAddress(String packageName, String nodeID) {
        return createGenericAddress(packageName) + NODE_SEPARATOR + nodeID;
    }

    /** Returns the node ID of a specific-node address, or null for a generic one. */
    public static String getNodeID(String address) {
        int separator = address.lastIndexOf(NODE_SEPARATOR);
        return separator < 0 ? null : address.substring(separator + 1);
    }
}
