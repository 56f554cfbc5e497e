package com.solmetro.gd.provision;

/**
 * Provisions the GD container, held by ServiceRegistry.
 */
public interface ProvisionManager {
}
