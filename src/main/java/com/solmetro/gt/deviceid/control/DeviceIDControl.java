/*
 * Singleton facade that chooses one device-ID strategy when first created and forwards every
 * interface call to it unchanged.
 */
package com.solmetro.gt.deviceid.control;

import android.os.Build;

import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gt.deviceid.BBDDeviceIDCallback;
import com.solmetro.gt.deviceid.broadcastreceiver.DeviceIDReceiver;
import com.solmetro.gt.ndkproxy.util.GTLog;

public class DeviceIDControl implements DeviceIDControlInterface {
	public static final String TAG = "GTDeviceID::DeviceIDControl::";

	private static DeviceIDControl _instance = null;

	private DeviceIDControlInterface mImpl;

	private DeviceIDControl() {
		boolean user0 = GTSystemUserChecker.isUser0(GTBaseContext.getInstance().getApplicationContext());
		int apiLevel = Build.VERSION.SDK_INT;
		GTLog.DBGPRINTF(14, TAG + "isUser0 =" + user0 + " API level = " + apiLevel + "\n");
		// Legacy is used only for a non-zero user on API below 26; for example, user 0 on API 24
		// or another user on API 30 both get the BBDDeviceID strategy.
		if (!user0 && apiLevel < 26) {
			GTLog.DBGPRINTF(14, TAG + "DeviceIDControlImpl_Android_Legacy()\n");
			mImpl = new DeviceIDControlImpl_Android_Legacy();
		} else {
			GTLog.DBGPRINTF(14, TAG + "DeviceIDControlImpl_Android_BBDDeviceID()\n");
			mImpl = new DeviceIDControlImpl_Android_BBDDeviceID();
		}
	}

	/**
	 * The user check and API level are evaluated once, on first creation, so the chosen strategy
	 * stays fixed for the life of the static instance.
	 */
	public static DeviceIDControl getInstance() {
		if (_instance == null) {
			_instance = new DeviceIDControl();
		}
		return _instance;
	}

	@Override
	public void deleteBBDDeviceID() {
		mImpl.deleteBBDDeviceID();
	}

	@Override
	public void triggerObtainDeviceID(BBDDeviceIDCallback callback) {
		mImpl.triggerObtainDeviceID(callback);
	}

	@Override
	public void updateBroadcastedDeviceID(String deviceID, DeviceIDReceiver deviceIDReceiver) {
		mImpl.updateBroadcastedDeviceID(deviceID, deviceIDReceiver);
	}
}
