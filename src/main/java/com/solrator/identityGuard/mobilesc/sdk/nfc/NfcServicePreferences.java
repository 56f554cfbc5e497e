package com.solrator.identityGuard.mobilesc.sdk.nfc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Lists all of the preferences of the NFC service stored in the MODE_PRIVATE SharedPreferences.
 */

public class NfcServicePreferences {

	/**
	 *  @return the name of the SmartCredential to use for incoming APDUs, or null when none was
	 *  stored
	 */
	public static String getAutoConnectSmartCredentialName(Context context) {
		// The file name and keys are shared by every method here; renaming one orphans the values
		// already stored.
		SharedPreferences prefs = context.getSharedPreferences("edc_nfc_prefs", Context.MODE_PRIVATE);
		// The key is spelled "auto_conect"; correcting it would lose names already stored.
		String smartCredential = prefs.getString("auto_conect_sc_name", null);
		return smartCredential;
	}

	/**
	 * @return true if the hardware present in this device supports NFC
	 */
	public static boolean isHwSupported(Context context) {
		// Hardware support only; says nothing about whether NFC is switched on.
		return context.getPackageManager().hasSystemFeature("android.hardware.nfc");
	}

	/**
	 * @return whether the incoming APDU will be processed by this NFC service
	 */
	public static boolean isServiceEnabled(Context context) {
	    SharedPreferences prefs = context.getSharedPreferences("edc_nfc_prefs", Context.MODE_PRIVATE);
	    // The default false keeps the service ignoring APDUs until it is enabled.
	    boolean enabled = prefs.getBoolean("enabled", false); // enable/disable the service from listening to the APDUs
	    
	    return enabled;
	}

	/**
	 * @param smartCredential should be the name of the SmartCredential currently in use
	 */
	public static void setAutoConnectSmartCredentialName(Context context, String smartCredential) {
	    SharedPreferences prefs = context.getSharedPreferences("edc_nfc_prefs", Context.MODE_PRIVATE);
	    // commit writes synchronously, so the name is stored before this returns.
	    prefs.edit().putString("auto_conect_sc_name", smartCredential).commit();
	}

	/**
	 * @param isEnabled if false the service drops any incoming APDU; it is false by default
	 */
	public static void setServiceEnabled(Context context, boolean isEnabled) {
	    SharedPreferences prefs = context.getSharedPreferences("edc_nfc_prefs", Context.MODE_PRIVATE);
	    prefs.edit().putBoolean("enabled", isEnabled).commit();
	}

}
