package com.solmetro.gt.deviceid.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.solmetro.gt.deviceid.control.DeviceIDControl;
import com.solmetro.gt.deviceid.provider.BBDDeviceIDObject;

/**
 * Receives the device ID that another GD app broadcast after generating it. It is registered at
 * run time; DeviceIDControl stores the ID and unregisters the receiver.
 */
public class DeviceIDReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		BBDDeviceIDObject object = intent.getParcelableExtra("DeviceIDObject");
		DeviceIDControl.getInstance().updateBroadcastedDeviceID(object != null ? object.getDeviceId() : "", this);
	}
}
