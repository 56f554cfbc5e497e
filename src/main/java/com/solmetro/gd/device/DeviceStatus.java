package com.solmetro.gd.device;

/**
 * Current device status as the GD runtime sees it, held by ServiceRegistry.
 */
public interface DeviceStatus {
}
