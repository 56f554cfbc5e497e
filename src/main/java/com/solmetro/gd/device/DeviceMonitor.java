package com.solmetro.gd.device;

/**
 * Watches device changes for the GD runtime, held by ServiceRegistry.
 */
public interface DeviceMonitor {
}
