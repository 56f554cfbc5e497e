package com.solmetro.gt.icc;

/**
 * Decides on an activation delegation request from another app; returns whether it is accepted.
 */
public interface ActivationDelegationServerListener {
    boolean onReceiveActivationRequest(String packageName, String appID, String appName, String appVersion,
            String addressMatch, String nonce, boolean spekeSupported);
}
