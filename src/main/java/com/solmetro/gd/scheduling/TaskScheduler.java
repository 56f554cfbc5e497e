package com.solmetro.gd.scheduling;

/**
 * Scheduler of GD runtime tasks, held by ServiceRegistry.
 */
public interface TaskScheduler {
}
