package com.solmetro.gd.services;

/**
 * The task queue service registered with ServiceRegistry.
 */
public interface TaskQueueService extends com.solmetro.gd.scheduling.TaskQueue {
}
