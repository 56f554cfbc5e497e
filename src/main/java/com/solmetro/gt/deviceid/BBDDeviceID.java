package com.solmetro.gt.deviceid;

import com.solmetro.gt.deviceid.control.DeviceIDControl;

/**
 * Entry point for reading the device ID. With forceGenerate the stored ID is dropped first, so a
 * fresh one is searched for or generated.
 */
public class BBDDeviceID {
	public void getBBDDeviceID(BBDDeviceIDCallback callback, boolean forceGenerate) {
		if (forceGenerate) {
			DeviceIDControl.getInstance().deleteBBDDeviceID();
		}
		DeviceIDControl.getInstance().triggerObtainDeviceID(callback);
	}
}
