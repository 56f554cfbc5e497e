package com.solmetro.gd.services;

/**
 * Destination of the GD runtime's log, held by ServiceRegistry.
 */
public interface LogSink {
}
