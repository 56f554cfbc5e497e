package com.solmetro.gd.featureconfig;

/**
 * Feature flags as configured by the server.
 */
public interface ServerFeatureFlags extends com.solmetro.gd.flags.FeatureFlags {
}
