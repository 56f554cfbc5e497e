/*
 * Keeps the device id and a debug origin string in one private shared-preferences file, reached
 * through the application context held by GTBaseContext. Writes go through apply. Reads return an
 * empty string when the context is absent or the key was never stored. Removal clears three keys
 * and then deletes the file.
 */
package com.solmetro.gt.deviceid.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.solmetro.gt.context.GTBaseContext;
import com.solmetro.gt.ndkproxy.util.GTLog;

public class DeviceIDStore {

	private final static String TAG = "GTDeviceID::DeviceIDStore::";

	// key for the device id persisted in shared preferences
  private final static String GT_DEVICE_ID_KEY = "GT_DEVICE_ID";
  private static final String GT_DEVICE_ID_IN_USE_KEY = "GT_DEVICE_ID_IN_USE";
  private static final String GT_PREFERENCES_ID = "com.solmetro.gt.deviceid";
	private static final String GT_DEVICE_ID_DEBUG_KEY = "GT_DEBUG_INFO_KEY"; 

    /**
	   * Store the device id in shared preferences.
	   */
	public void storeDeviceIdToSharedPref(String data, String debug) {
		final SharedPreferences prefs = GTBaseContext.getInstance().getApplicationContext()
				.getSharedPreferences(GT_PREFERENCES_ID, Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString(GT_DEVICE_ID_KEY, data);
		editor.putString(GT_DEVICE_ID_DEBUG_KEY, debug);
		// apply updates memory at once and disk in the background, so a read right afterwards sees
		// the new id, but a process kill may lose it.
		editor.apply();

		GTLog.DBGPRINTF(16, TAG + "storeDeviceIdToSharedPref: " + data + " from " + debug + "\n");
	}

	/**
	 * Fetch the device id from shared preferences.
	 */
	public String readDeviceIdFromSharedPref() {
		// Starts as empty so that a missing context yields "" rather than null.
		String deviceId = "";
		Context context = GTBaseContext.getInstance().getApplicationContext();

		if (null != context) {
			final SharedPreferences prefs = context.getSharedPreferences(GT_PREFERENCES_ID,
					Context.MODE_PRIVATE);
			deviceId = prefs.getString(GT_DEVICE_ID_KEY, "");

			GTLog.DBGPRINTF(16, TAG + "readDeviceIdFromSharedPref(): " + deviceId + "\n");

			String origin = prefs.getString(GT_DEVICE_ID_DEBUG_KEY, "");
			// The origin is only logged, never returned; an absent origin also reads as "" and is
			// skipped.
			if (!origin.isEmpty()) {
				GTLog.DBGPRINTF(14, TAG + "DeviceId Origin: " + origin + "\n");
			}			
		}

		return deviceId;
	}
	
	/**
	   * Remove device id in shared preferences.
	   */
	@SuppressLint("ApplySharedPref")
	public void removeDeviceIdFromSharedPref() {
	    
	    GTLog.DBGPRINTF(16, TAG + "removeDeviceIdFromSharedPref() \n");
	    
	    final Context context = GTBaseContext.getInstance().getApplicationContext();
	    if (null != context) {
    		final SharedPreferences prefs = context.
    				getSharedPreferences(GT_PREFERENCES_ID,Context.MODE_PRIVATE);
    		final SharedPreferences.Editor editor = prefs.edit();
    		editor.remove(GT_DEVICE_ID_KEY);
    		editor.remove(GT_DEVICE_ID_DEBUG_KEY);
    		// GT_DEVICE_ID_IN_USE_KEY is only removed here, and no method in this class writes it.
    		editor.remove(GT_DEVICE_ID_IN_USE_KEY);
    		// commit, not apply: the data in shared preferences is cleared immediately
    		editor.commit();
    		// delete the preference file from Android storage
    		context.deleteSharedPreferences(GT_PREFERENCES_ID);
	    }
	}
}
