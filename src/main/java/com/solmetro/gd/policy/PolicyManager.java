package com.solmetro.gd.policy;

/**
 * Holds the GD policy, held by ServiceRegistry.
 */
public interface PolicyManager {
}
