package com.solmetro.gt.deviceid.control;

import com.solmetro.gt.deviceid.BBDDeviceIDCallback;
import com.solmetro.gt.deviceid.broadcastreceiver.DeviceIDReceiver;

public interface DeviceIDControlInterface {
	void deleteBBDDeviceID();

	void triggerObtainDeviceID(BBDDeviceIDCallback callback);

	void updateBroadcastedDeviceID(String deviceID, DeviceIDReceiver deviceIDReceiver);
}
