/*
 * Declares the routines a GD runtime offers an Android app, without implementing them. It covers
 * initialization from a service, an application, an activity or a programmatic start with a
 * saved-state Bundle. It also covers activation and authorization checks; reads of configuration,
 * policy, shared preferences and service providers; broadcast receiver registration; and UI and
 * listener setup. String constants name configuration keys and TLS protocol labels.
 */
package com.solmetro.gd;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.util.Map;
import java.util.Vector;

/**
* 
* Defines the interface for the GD Android service routines.
*
*/
public interface GDAndroidAPI
{

	/**
	 * For Background Initialization - Service Init
	 */
	public boolean serviceInit (Context context);

	/**
	 * The annotation only silences Android lint warnings about newer-API calls and adds no runtime
	 * behaviour.
	 */
	@SuppressLint("NewApi")
	public void applicationInit(Context context);

	/**
	 * For Background Initialization - Activity Init
	 */
	@SuppressLint("NewApi")
	public void activityInit (android.app.Activity activity);

	/**
	 * For Background Initialization - Programmatic Initialization
	 */
	public void programmaticActivityInit (android.app.Activity activity, android.os.Bundle savedInstanceState);
	/**
	 * Service counterpart of the programmatic activity initializer: it takes a Context instead of
	 * an Activity, along with the saved-state Bundle.
	 */
	public void programmaticServiceInit (Context context, android.os.Bundle savedInstanceState);

	/**
	 * Activation State
	 */
	public boolean isActivated (Context context);
	public boolean canAuthorizeAutonomously (Context context);
	/**
	 * Returns void, so the outcome can only reach the caller through the supplied listener.
	 */
	public void authorize(GDAppEventListener listener);

	/**
	 * GD integration APIs
	 */
	public String getClientVersion();
	public String getApplicationId();
	public String getAppVersion();
	public String getApplicationPolicyString();

	/**
	 * Both maps pair String keys with Object values, so callers must cast each value to the type
	 * they expect.
	 */
	public Map <String, Object> getApplicationConfig();
	public Map <String, Object> getApplicationPolicy();
	/**
	 * Takes a name and an int mode, matching the parameters of Context.getSharedPreferences.
	 */
	public SharedPreferences getGDSharedPreferences (String identifier, int mode);

	public Vector<GDServiceProvider> getServiceProviders();
	/**
	 * Narrows providers by service ID, address and type; the result is a Vector, whose methods are
	 * synchronized.
	 */
	public Vector<GDServiceProvider> getServiceProvidersFor(String serviceID, String address, GDServiceType type);

	public GDAuthDelegateInfo getAuthDelegate();
	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter);
	public void unregisterReceiver(BroadcastReceiver receiver);

	/**
	 * Sets GD internal UI elements to the supplied values.
	 */
	public void configureUI (Drawable logoImage, Drawable loginScreenBackgroundImage, Integer progressColor);

	/**
	 * Android Keyboard App Configuration keys
	 */
	public static final String GDAppConfigKeyAndroidKeyboardRestrictedMode = "keyboardRestrictedMode";

	/**
	 * App Configuration keys
	 */
	public static final String GDAppConfigKeyPreventAndroid3rdPartyKeyboards = "preventKeyboardExtensions";

	// Regular App Configuration Keys
	public static final String GDAppConfigKeyUserId = "userId";
	public static final String GDAppConfigKeyConfig = "appConfig";
	public static final String GDAppConfigKeyExtraInfo = "extraInfo";
	public static final String GDAppConfigKeyServers = "appServers";
	public static final String GDAppConfigKeyCommunicationProtocols= "communicationProtocols";

	public static final String GDAppConfigKeyPreventScreenCapture = "preventScreenCapture";
	public static final String GDAppConfigKeyPreventAndroidDictation = "preventAndroidDictation";
	public static final String GDAppConfigKeyInstanceIdentifier = "containerId";

	public static final String GDAppEnterpriseIdActivated ="enterpriseIdActivated";
	public static final String GDAppConfigKeyEnterpriseIdFeatures ="enterpriseIdFeatures";
	public static final String GDAppConfigKeyProtectedByPassword = "protectedByPassword";

	public static final String GDAppConfigKeyPreventDataLeakageOut = "copyPasteOn";
	public static final String GDAppConfigKeyPreventDataLeakageIn = "preventPasteFromNonGDApps";
	public static final String GDAppConfigKeyPreventUserDetailedLogs = "preventUserDetailedLogs";
	public static final String GDAppConfigKeyDetailedLogsOn        = "detailedLogsOn";

	public static final String GDAppConfigKeyUserPrincipalName = "upn";


	/**
	 * The values are the standard JSSE protocol names, in the form accepted by
	 * SSLSocket.setEnabledProtocols.
	 */
	public static final String GDProtocolsKeyTLSv1_2 = "TLSv1.2";
	public static final String GDProtocolsKeyTLSv1_1 = "TLSv1.1";
	public static final String GDProtocolsKeyTLSv1_0 = "TLSv1";

	/** @hide */
	public void setGDAppEventListener (GDAppEventListener listener);

	/** @hide */
	public void setGDStateListener (GDStateListener listener);

	/**
	 * The int return is separate from the version data, which arrives through the callback.
	 */
	public int getEntitlementVersions (String entitlementID, GDEntitlementVersionsRequestCallback callback);

	public boolean openSafeWiFiSetupUI();

	public boolean openChangePasswordUI();

	public void executeLocalBlock(String serverName, String method, String data);

	/**
	 * Takes only a request ID string, while the matching block call returns nothing.
	 */
	public void executeLocalUnblock(String requestID);


	/**
	 * A boolean capability check that callers can make before opening the fingerprint settings
	 * screen.
	 */
	public boolean supportsFingerprintAuthentication();
	public boolean openFingerprintSettingsUI();
}
