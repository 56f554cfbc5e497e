/*
 * Answers binder getDeviceId calls by creating a fresh DeviceIdGenerator for each call and
 * returning its stored-id result; basicTypes accepts its arguments and does nothing.
 */
package com.solmetro.gt.deviceid.provider;

import com.solmetro.gt.deviceid.crypto.DeviceIdGenerator;
import com.solmetro.gt.ndkproxy.util.GTLog;

final class DeviceIdBinder extends IDeviceIDInterface.Stub {

	@Override
	public final BBDDeviceIDObject getDeviceId() {
		GTLog.DBGPRINTF(16, "GTDeviceID::DeviceIDProvider::getDeviceId()\n");
        DeviceIdGenerator deviceIdGenerator = new DeviceIdGenerator();
		return deviceIdGenerator.retrieveStoredDeviceId();
	}


	@Override
	public final void basicTypes(int param1, long param2, boolean param3,
			float param4, double param5, String param6) {
	}
}
