package com.solmetro.gd.enforcement;

/**
 * The policy manager that enforces the GD policy.
 */
public interface PolicyEnforcer extends com.solmetro.gd.policy.PolicyManager {
}
