package com.solmetro.gd;

import java.util.Map;

/**
 * Receives the GD runtime's state changes: authorized, locked, wiped, and updates of configuration, policy,
 * services and entitlements.
 */
public interface GDStateListener {

    void onAuthorized();

    void onLocked();

    void onWiped();

    void onUpdateConfig(Map<String, Object> config);

    void onUpdatePolicy(Map<String, Object> policy);

    void onUpdateServices();

    void onUpdateEntitlements();
}
