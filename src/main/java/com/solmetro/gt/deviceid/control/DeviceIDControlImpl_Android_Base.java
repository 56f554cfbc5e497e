package com.solmetro.gt.deviceid.control;

import com.solmetro.gt.deviceid.BBDDeviceIDCallback;
import com.solmetro.gt.deviceid.broadcastreceiver.DeviceIDReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the callbacks of pending requests; the first request starts obtaining the ID and every
 * waiting callback gets the result.
 */
public abstract class DeviceIDControlImpl_Android_Base implements DeviceIDControlInterface {
	private final List<BBDDeviceIDCallback> mCallbacks = new ArrayList<BBDDeviceIDCallback>();

	protected abstract void doObtainDeviceID();

	public void deleteBBDDeviceID() {
	}

	public void updateBroadcastedDeviceID(String deviceID, DeviceIDReceiver deviceIDReceiver) {
	}

	public void triggerObtainDeviceID(BBDDeviceIDCallback callback) {
		boolean start;
		synchronized (mCallbacks) {
			start = mCallbacks.isEmpty();
			mCallbacks.add(callback);
		}
		if (start) {
			doObtainDeviceID();
		}
	}

	protected void doDeviceIDCallback(String deviceID) {
		List<BBDDeviceIDCallback> callbacks;
		synchronized (mCallbacks) {
			callbacks = new ArrayList<BBDDeviceIDCallback>(mCallbacks);
			mCallbacks.clear();
		}
		for (BBDDeviceIDCallback callback : callbacks) {
			callback.onDeviceID(deviceID);
		}
	}
}
