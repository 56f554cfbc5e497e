/*
 * Receives each device ID that DeviceIdManager forwards from the MDM provider.
 */
package com.garrobex.ema.event;

public interface DeviceIdListener {
    void onDeviceID(String deviceId);
}
