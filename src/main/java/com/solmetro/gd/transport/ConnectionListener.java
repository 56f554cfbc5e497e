package com.solmetro.gd.transport;

/**
 * Told about connection changes, held by ServiceRegistry.
 */
public interface ConnectionListener {
}
