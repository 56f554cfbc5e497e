package com.solmetro.gd.time;

/**
 * Time source of the GD runtime, held by ServiceRegistry.
 */
public interface Clock {
}
