package com.solmetro.gd.events;

/**
 * Receives the GD runtime's events, held by ServiceRegistry.
 */
public interface EventSink {
}
