package com.solmetro.gt.icc;

/**
 * Told when the linked container's device comes into or goes out of range.
 */
public interface InterDeviceConnectedListener {
    void containerCameIntoRange(String aNodeID);

    void containerOutOfRange(String aNodeID);
}
