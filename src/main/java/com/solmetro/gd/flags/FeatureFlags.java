package com.solmetro.gd.flags;

/**
 * Feature flags of the GD runtime, held by ServiceRegistry.
 */
public interface FeatureFlags {
}
