package com.solmetro.gt.deviceid.consumer;

import com.solmetro.gt.deviceid.provider.BBDDeviceIDObject;

public interface DeviceIDConsumerListener {
	void onResult(BBDDeviceIDObject deviceIDObject, boolean error);
}
