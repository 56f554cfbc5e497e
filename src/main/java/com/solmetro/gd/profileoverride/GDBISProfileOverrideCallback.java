package com.solmetro.gd.profileoverride;

/**
 * Receives the outcome of a profile override set or revert request.
 */
public interface GDBISProfileOverrideCallback {
    void onProfileOverrideApplied(int result, String details);
}
