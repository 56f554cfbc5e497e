package com.solmetro.gd.transport;

/**
 * Manages the GD runtime's connections, held by ServiceRegistry.
 */
public interface ConnectionManager {
}
