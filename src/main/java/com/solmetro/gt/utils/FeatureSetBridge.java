package com.solmetro.gt.utils;

/**
 * Carries the feature set across an auth delegation: the server side sends its own in the CON_RESP,
 * the client side is handed the one it received.
 */
public interface FeatureSetBridge {
    Object getFeatureSet();

    void onFeatureSetReceived(Object featureSet);
}
