package com.solmetro.gd.services;

/**
 * The task scheduler service registered with ServiceRegistry.
 */
public interface TaskSchedulerService extends com.solmetro.gd.scheduling.TaskScheduler {
}
