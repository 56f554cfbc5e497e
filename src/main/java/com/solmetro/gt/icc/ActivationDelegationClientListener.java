package com.solmetro.gt.icc;

/**
 * Receives the answer to an activation delegation request: the result code, the provisioning ID,
 * PIN and enrollment address, and which app answered.
 */
public interface ActivationDelegationClientListener {
    void onActivationDelegationResponse(int code, String provisionID, String pin, String enrollmentAddress,
            String appID, String packageName, boolean success);
}
