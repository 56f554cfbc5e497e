/*
 * Keeps application settings as strings in a hash map that is read from a private file and written
 * back to it through FileUtils object serialization. Every setter changes the map and at once
 * rewrites the whole file, while getters read only the in-memory map. Flags are stored as "1" or
 * "0", numbers as decimal text, and the device, PIN and proximity lists as JSON array text that
 * the model classes decode. Public instance methods are synchronized, so one instance can be
 * shared between threads.
 */
package com.solrator.identityGuard.mobilesc.sdk.model;

import android.content.Context;
import android.media.RingtoneManager;

import com.solrator.identityGuard.mobilesc.sdk.crypto.android.FileUtils;
import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * <p>
 * Service to store and retrieve options (i.e preferences/settings).
 * </p>
 */
public class OptionsStore {
	private static final String TAG = "OptionsStore";

	private static final String AUTOCONNECT_KEY = "AUTOCONNECT";
	private static final String AUTOCONNECT_DEVICE_KEY = "AUTOCONNECT_DEV";
	private static final String AUTOCONNECT_IDENTITY_KEY = "AUTOCONNECT_SCID";
	private static final String CURRENT_SCID_KEY = "CURRENT_SCID";
	private static final String DEFAULT_SCID_KEY = "DEFAULT_SCID";
    private static final String LAST_TAB = "LAST_TAB";
    private static final String REQUIRE_CONFIRMATION_KEY = "REQUIRE_CONFIRMATION";
	private static final String ENABLE_AUTO_CERT_RENEWAL_KEY = "ENABLE_AUTO_CERT_RENEWAL";
	private static final String ENABLE_LOGGING = "ENABLE_LOGGING";
	private static final String NOTIFICATION_RINGTONE = "NOTIFICATION_RINGTONE";
	private static final String NOTIFICATION_SOUND = "NOTIFICATION_SOUND";
	private static final String NOTIFICATION_LED = "NOTIFICATION_LED";
	private static final String NOTIFICATION_VIBRATE = "NOTIFICATION_VIBRATE";

	/**
	 * The serialized table lives under this file name, which getOptionsStorageFileName also
	 * returns.
	 */
	private static final String OPTION_FILENAME = "options_file";
	private static final String BT_PAIRED_DEVICES_KEY = "BT_PAIRED_DEVICES";
	private static final String PIN_IDENTITY_MAP_KEY = "PIN_IDENTITY_MAP";
    private static final String PROXIMITY_DISCONNECT_KEY = "PROXIMITY_DISCONNECT";

	private OptionsTable options;
	private Context context;
    
	/**
	 * These public keys double as option keys here and hold "1" or "0" as written by the face and
	 * fingerprint setters.
	 */
	public final static String FINGERPRINT_LOCK_PREF = "pref_key_fingerprint";
    public final static String FACE_RECOGNITION_LOCK_PREF = "pref_key_face";

	/**
	 * A Hash Table for option persistence
	 */
	private static class OptionsTable extends HashMap<String, String> {
		/**
		 * Starts with a capacity of 16. This concrete class is what gets written to the file, so
		 * the constructor casts the read object back to it.
		 */
		OptionsTable() {
			super(16);
		}
	}

	/**
	 * Standard constructor.
	 * 
	 * @param c - The context used to read and write the options file
	 */
	public OptionsStore(Context c)  {
		this.context = c;
        LogHelper.logError(TAG, "Unserializing smart credential options.");
        // A missing file, an unreadable one, or content of another type all leave options null. A
        // wrong type throws ClassCastException, which the general handler catches.
        try {
            this.options = (OptionsTable) FileUtils.readObjectFromFile(this.context, OPTION_FILENAME);
        } catch(FileNotFoundException e) {
            LogHelper.logError(TAG, "Smart credential options data file not found. Creating an initial one.");
        } catch(final Exception e) {
            LogHelper.logWarn(TAG, "Problem reading smart credential options data file: {}", e.getMessage());
        }
        // Falls back to a fresh table with auto-connect off and saves it at once, so the file
        // exists for the next construction.
        if(this.options == null) {
            this.options = new OptionsTable();
            this.setAutoConnect(false);
            saveOptions();
        }
	}

	private void putOption(String key, String value) {
		// A null value removes the key, so the matching getter returns its default afterwards.
		if (value == null) {
			options.remove(key);
		} else {
			options.put(key, value);
		}
		// A save failure is only logged and the map keeps the new value, so memory and file can
		// differ until a later save succeeds.
		saveOptions();
	}

	private void putIntOption(String key, int value) {
		putOption(key, Integer.toString(value));
	}

	/**
	 * The array must not be null, because calling toString on null throws NullPointerException
	 * here.
	 */
	private void putJsonArrayOption(final String key, final JSONArray jsonArray) {
		putOption(key, jsonArray.toString());
	}

	private void saveOptions() {
        try {
            FileUtils.writeObjectToFile(this.context, OPTION_FILENAME, this.options);
        } catch (Exception e) {
            LogHelper.logWarn(TAG, "Unable to store smart credential options: {}", e.getMessage());
        }
	}

	/**
	 * Returns null both when the key is absent and when the stored text does not parse as a JSON
	 * array; the decode methods turn null into an empty collection.
	 */
	private JSONArray getJsonArray(final String key) {
		final String string = getOption(key, null);
		if (string != null) {
			try {
				return new JSONArray(string);
			} catch (JSONException e) {
				LogHelper.logWarn(TAG, "Unable to retrieve JSONArray for option: {}", key);
			}
		}
		return null;
	}

	private String getOption(String key, String defaultValue) {
		String value = options.get(key);
		if (value != null) {
			return value;
		}
		return defaultValue;
	}

	private int getIntOption(String key, int defaultValue) {
		String value = getOption(key, null);
		if (value != null) {
			// A stored value that is not a decimal integer makes parseInt throw
			// NumberFormatException to the caller.
			return Integer.parseInt(value);
		}
		return defaultValue;
	}

	/**
	 * Decoded entries carry no BluetoothDevice, since only name, address and type are stored.
	 */
	public synchronized List<NamedBluetoothDevice> decodeBTPairedDevices() {
		return NamedBluetoothDevice.decode(getBTPairedDevices());
	}

	public synchronized Set<IdentityPinMap> decodeIdentityPinEntries() {
		return IdentityPinMap.fromJsonArray(getPinIdentityEntries());
	}

    public synchronized Set<ProximityDisconnect> decodeProximityDisconnect() {
        return ProximityDisconnect.fromJsonArray(getProximityDisconnect());
    }

	public synchronized String getAutoConnectDevice() {
		return getOption(AUTOCONNECT_DEVICE_KEY, null);
	}

	public synchronized String getAutoConnectIdentity() {
		return getOption(AUTOCONNECT_IDENTITY_KEY, null);
	}

	public synchronized JSONArray getBTPairedDevices() {
		return getJsonArray(BT_PAIRED_DEVICES_KEY);
	}

	public synchronized String getCurrentSmartCredentialSerialNumber() {
		return getOption(CURRENT_SCID_KEY, null);
	}

	public synchronized String getDefaultSmartCredentialSerialNumber() {
		return getOption(DEFAULT_SCID_KEY, null);
	}

	/**
	 * Boolean getters test for exactly 1, so any other stored number reads as false; here an
	 * absent key defaults to false.
	 */
	public synchronized boolean getFaceAuthPreference() {
		return getIntOption(FACE_RECOGNITION_LOCK_PREF, 0) == 1;
	}

	public synchronized boolean getFingerprintStatusPreference() {
		return getIntOption(FINGERPRINT_LOCK_PREF, 0) == 1;
	}

    public synchronized int getLastTab() {
        return getIntOption(LAST_TAB, 0);
    }

	public synchronized String getNotificationRingtone() {
		// While no ringtone is stored, the default is the system's default notification sound URI,
		// looked up again on every call.
		return getOption(NOTIFICATION_RINGTONE, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
	}

	public synchronized JSONArray getPinIdentityEntries() {
		return getJsonArray(PIN_IDENTITY_MAP_KEY);
	}

    public synchronized JSONArray getProximityDisconnect() {
        return getJsonArray(PROXIMITY_DISCONNECT_KEY);
    }

	public synchronized boolean isAutoCertRenewalEnabled() {
		return getIntOption(ENABLE_AUTO_CERT_RENEWAL_KEY, 0) == 1;
	}

	public synchronized boolean isAutoConnect() {
		return getIntOption(AUTOCONNECT_KEY, 0) == 1;
	}

	/**
	 * Logging, LED, sound, vibrate and confirmation default to enabled when never set, while auto
	 * renewal, auto-connect, face and fingerprint default to disabled.
	 */
	public synchronized boolean isLoggingEnabled() {
		return getIntOption(ENABLE_LOGGING, 1) == 1;
	}

	public synchronized boolean isNotificationLedEnabled() {
		return getIntOption(NOTIFICATION_LED, 1) == 1;
	}

	public synchronized boolean isNotificationSoundEnabled() {
		return getIntOption(NOTIFICATION_SOUND, 1) == 1;
	}

	public synchronized boolean isNotificationVibrateEnabled() {
		return getIntOption(NOTIFICATION_VIBRATE, 1) == 1;
	}

	public synchronized boolean isRequireConfirmation() {
		return getIntOption(REQUIRE_CONFIRMATION_KEY, 1) == 1;
	}

	public synchronized void setAutoCertRenewalEnabled(final boolean enable) {
		putIntOption(ENABLE_AUTO_CERT_RENEWAL_KEY, enable ? 1 : 0);
	}

	public synchronized void setAutoConnect(final boolean enable) {
		putIntOption(AUTOCONNECT_KEY, enable ? 1 : 0);
	}


	public synchronized void setAutoConnectDevice(final String device)  {
			putOption(AUTOCONNECT_DEVICE_KEY, device);
	}


	public synchronized void setAutoConnectIdentity(final String identity) {
		putOption(AUTOCONNECT_IDENTITY_KEY, identity);
	}

	public synchronized void setBTPairedDevices(final JSONArray btPairedDevices) {
		putJsonArrayOption(BT_PAIRED_DEVICES_KEY, btPairedDevices);
	}

	/**
	 * Passing null clears the current serial, and the getter then returns null.
	 */
	public synchronized void setCurrentSmartCredentialSerialNumber(String currentSmartCredentialSerialNumber) {
		putOption(CURRENT_SCID_KEY, currentSmartCredentialSerialNumber);
	}

	public synchronized void setDefaultSmartCredentialSerialNumber(String defaultSmartCredentialSerialNumber) {
		putOption(DEFAULT_SCID_KEY, defaultSmartCredentialSerialNumber);
	}

	public synchronized void setFaceAuthPreference(boolean useFaceLock) {
		putIntOption(FACE_RECOGNITION_LOCK_PREF, useFaceLock ? 1 : 0);
	}

	public synchronized void setFingerprintStatusPreference(boolean useFingerprintLock) {
		putIntOption(FINGERPRINT_LOCK_PREF, useFingerprintLock ? 1 : 0);
	}

    /**
     * Any int is accepted and stored as decimal text, with no range check.
     */
    public synchronized void setLastTab(final int tabIndex) {
        putIntOption(LAST_TAB, tabIndex);
    }

	public synchronized void setLoggingEnabled(final boolean enable) {
		putIntOption(ENABLE_LOGGING, enable ? 1 : 0);
	}

	public synchronized void setNotificationLedEnabled(final boolean enable) {
		putIntOption(NOTIFICATION_LED, enable ? 1 : 0);
	}

	public synchronized void setNotificationRingtone(final String notificationRingtone) {
		putOption(NOTIFICATION_RINGTONE, notificationRingtone);
	}

	public synchronized void setNotificationSoundEnabled(final boolean enable) {
		putIntOption(NOTIFICATION_SOUND, enable ? 1 : 0);
	}

	public synchronized void setNotificationVibrateEnabled(final boolean enable) {
		putIntOption(NOTIFICATION_VIBRATE, enable ? 1 : 0);
	}

	public synchronized void setPinIdentityEntry(final JSONArray pinEntries) {
		putJsonArrayOption(PIN_IDENTITY_MAP_KEY, pinEntries);
	}

    public synchronized void setProximityDisconnect(JSONArray pinEntries) {
        putJsonArrayOption(PROXIMITY_DISCONNECT_KEY, pinEntries);
    }

	public synchronized void setRequireConfirmation(final boolean enabled) {
		putIntOption(REQUIRE_CONFIRMATION_KEY, enabled ? 1 : 0);
	}

	/**
	 * This is the name the constructor reads from and every save writes to.
	 */
	public static String getOptionsStorageFileName() {
		return OPTION_FILENAME;
	}

}
