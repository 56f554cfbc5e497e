package com.solmetro.gt.deviceid.crypto;

import android.util.Base64;

import com.solmetro.gt.deviceid.provider.BBDDeviceIDObject;
import com.solmetro.gt.deviceid.storage.DeviceIDStore;

import java.security.SecureRandom;

/**
 * Generates a new random device ID, and reads the stored one for the provider service.
 */
public class DeviceIdGenerator {
	private static final int DEVICE_ID_BYTES = 32;
	private static final int STATUS_OK = 1001;
	private static final int STATUS_NONE = 0;

	/**
	 * True while this app waits for another app to broadcast the ID it generates. This program
	 * registers no DeviceIDReceiver of its own, so it never waits and generates the ID itself.
	 */
	public static boolean hasRegisteredForDeviceID() {
		return false;
	}

	public BBDDeviceIDObject generateDeviceId() {
		byte[] random = new byte[DEVICE_ID_BYTES];
		new SecureRandom().nextBytes(random);
		String deviceId = Base64.encodeToString(random, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
		return new BBDDeviceIDObject(deviceId, STATUS_OK);
	}

	public BBDDeviceIDObject retrieveStoredDeviceId() {
		String deviceId = new DeviceIDStore().readDeviceIdFromSharedPref();
		return new BBDDeviceIDObject(deviceId, deviceId.isEmpty() ? STATUS_NONE : STATUS_OK);
	}
}
