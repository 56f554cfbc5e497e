package com.solmetro.gd.scheduling;

/**
 * Queue of GD runtime tasks, held by ServiceRegistry.
 */
public interface TaskQueue {
}
