package com.solmetro.gd.transport;

/**
 * State of the GD connection, held by ServiceRegistry.
 */
public interface ConnectionState {
}
