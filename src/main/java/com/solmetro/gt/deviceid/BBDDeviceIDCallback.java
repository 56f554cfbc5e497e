package com.solmetro.gt.deviceid;

/**
 * Receives the device ID once it has been read, retrieved from another app or generated.
 */
public interface BBDDeviceIDCallback {
	void onDeviceID(String deviceId);
}
