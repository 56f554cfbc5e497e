package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.solrator.identityGuard.mobilesc.sdk.credential.SCUtils;
import com.solrator.identityGuard.mobilesc.sdk.payload.FipsChecker;
import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;
import com.solrator.identityGuard.mobilesc.sdk.util.rootcheck.IgnoreRootCheckFor;
import com.solrator.identityGuard.mobilesc.sdk.util.rootcheck.JniNativeRootCheck;
import com.solrator.identityGuard.mobilesc.sdk.util.rootcheck.NativeRootCheck;
import com.solrator.identityGuard.mobilesc.sdk.util.rootcheck.RootBeerRootCheck;
import com.solrator.identityGuard.mobilesc.sdk.version.VersionInfo;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Locale;

/**
 * The facade class that invokes the various capabilities provided by the SDK.
 */
public class SmartCredentialSDK {
	
	public static final int PIV_AUTH = 0;
	public static final int DIGITAL_SIGN = 1;
	public static final int ENCRYPT = 2;
	public static final int CARD_AUTH = 3;
	public static final int CARD_HOLDER_FACIAL_IMAGE = 4;
    public static final int RETIRED_CERTS = 5;
	
	public static final String SDK_NAME = "Acme SC SDK";
	
	private static Boolean fips140Compliant;                         // Overrides FIPS 140 compliance detection when set.
	private static Boolean deviceRootedOverride;                     // Overrides root detection when set.
	private static VersionInfo versionInfo;
	private static Context context;	
	private static String applicationVersion;
	private static String connectionType;
	private static EnumSet<IgnoreRootCheckFor> ignoreRootChecks;
	private static CommCallback commCallback;
	
	// Determines whether the key pool is prefilled on initialization. Enabled by default.
	private static boolean keyPoolEnabled = true;
	
	/**
	 * Set the list of checks to skip when doing root detections.
	 * @param iRC The root checks to skip.
	 */
	public static void addIgnoreRootChecks(EnumSet<IgnoreRootCheckFor> iRC) {
		ignoreRootChecks = iRC;
	}

	/**
	 * Create P12 file in the local storage device
	 * @param credential A Smart Credential record.
	 * @param filePath Location where the P12 will be saved.
	 * @return P12Result object with password that is used to open the P12 and the P12 keystore
	 * @throws IOException if an error occurred creating the P12 file
	 * @throws KeyStoreException if P12 keystore instance cannot be created
	 * @throws NoSuchAlgorithmException if the algorithm for the P12 keystore cannot be found
	 * @throws CertificateException if an error occurred generating the certificate for the public key
	 */
	public static P12Result createP12(SmartCredential credential, String filePath) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		return createP12(credential.getName(), 
				filePath,
                credential.getCertificate(),
                credential.getCertList(),
				credential.getPrivateKey(0));
	}

	/**
	 * Create P12 file in the local storage device
	 * @param credentialName Alias of the entries in the P12
	 * @param filePath Location where the P12 will be saved
	 * @param encodedCertificate Encoded certificate
	 * @param encodedCertificateChain Additional Base64 encoded certificates
	 * @param key Private key
	 * @throws IOException if an error occurred creating the P12 file
	 * @throws KeyStoreException if P12 keystore instance cannot be created
	 * @throws NoSuchAlgorithmException if the algorithm for the P12 keystore cannot be found
	 * @throws CertificateException if an error occurred generating the certificate for the public key
	 */
    public static P12Result createP12(String credentialName, String filePath, byte[] encodedCertificate, ArrayList<String> encodedCertificateChain, PrivateKey key)
		throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        encodedCertificateChain = encodedCertificateChain == null ? new ArrayList<>() : encodedCertificateChain;
		
		// Generate certificates from raw certificates
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		ByteArrayInputStream byteStream = new ByteArrayInputStream(encodedCertificate);
		X509Certificate certificate = (X509Certificate)factory.generateCertificate(byteStream);
        ArrayList<X509Certificate> certificateChain = new ArrayList<>();
		certificateChain.add(certificate);
		X509Certificate[] x509CertArray = new X509Certificate[encodedCertificateChain.size() + 1];
		for (String chainItem : encodedCertificateChain) {
		    byte[] derCert = Base64.getDecoder().decode(chainItem);
		    byteStream = new ByteArrayInputStream(derCert);
		    certificateChain.add((X509Certificate)factory.generateCertificate(byteStream));
		}

		// Generate password for P12
		SecureRandom random = new SecureRandom();
		byte[] passwordBytes = new byte[32];
		random.nextBytes(passwordBytes);
		String password = SCUtils.arrayToHexStr(passwordBytes);

        // Create P12
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setCertificateEntry(credentialName, certificate);
		store.setKeyEntry(credentialName, key, password.toCharArray(), (Certificate[]) certificateChain.toArray(x509CertArray));

		// Save P12
		try (FileOutputStream fos = new FileOutputStream(filePath, false)) {
			store.store(fos, password.toCharArray());
		}
		
		// Build result object
		P12Result result = new P12Result();
		result.password = password.getBytes();
		result.p12 = store;
		return result;
	}
	
	public static void disabledKeyPool() {
	    keyPoolEnabled = false;
	}
	
	public static String getApplicationVersion() {
	    return applicationVersion == null ? "4.5.0" : applicationVersion;
	}
	
	public static CommCallback getCommCallback(){
		return commCallback;
	}
	
	/**
	 * Get the connection type set by {@link #setConnectionType(String)}.
	 * @return The string based value that was set.
	 */
	public static String getConnectionType() {
		return connectionType;
	}
	
	/**
	 * Used to determine which platform the SDK is installed on.
	 * The SDK is only installed on Android devices.
	 * @return The default value in string format indicating the
	 * module is installed in the Android platform.
	 */
	public static String getPlatform() {
		return "ANDROID";
	}
	
	/**
	 * Gets the full version (version with buildNumber) of the currently ported Smart Credential SDK (used
	 * for Android) so it can be logged.
	 * 
	 * @return the full version of the ported SC SDK
	 */
	public static String getSdkFullVersion() {
		if(versionInfo == null) {
			versionInfo = new VersionInfo();
		}
		
		return versionInfo.getFullVersion();
	}
	
	/**
	 * Gets the version of the currently ported Smart Credential SDK (used for Android)
	 * so it can be logged.
	 * 
	 * @return the version of the ported SC SDK
	 */
	public static String getSdkVersion() {
		if(versionInfo == null) {
			versionInfo = new VersionInfo();
		}
		
		return versionInfo.getVersion();
	}
	
	private static void setUpSdk(Context applicationContext) {

		if (isKeyPoolEnabled()) {
			prefillKeyPool(applicationContext);
		}
		
		// Set version information.
		versionInfo = new VersionInfo();
		
		logSdkInfo();
	}

	private static void prefillKeyPool(Context applicationContext) {
		// Initialize key pool (keys) in a background task.
		try {
			ContextBackgroundTask task = new ContextBackgroundTask(applicationContext);
			task.execute();	
		}
		catch(RuntimeException e) {
			
		}				
	}
	
	private static void logSdkInfo() {
		// Log some relevant information.
		LogHelper.logError("SmartCredentialSDK", "Acme IdentityGuard Smart Credential SDK Version: {}", versionInfo.getFullVersion());
		LogHelper.logError("SmartCredentialSDK", "OS API Level: {}", Build.VERSION.SDK_INT);
		LogHelper.logError("SmartCredentialSDK", "Device Model: {} {} ({})", Build.MANUFACTURER, Build.MODEL, Build.PRODUCT);
		LogHelper.logError("SmartCredentialSDK", "Current language: {}", java.util.Locale.getDefault().getDisplayName(Locale.US));
	}
	
    /**
     * This method determines whether the device is rooted.
     *
     * @param ignoreRootChecks The root checks to skip.
     * @return true if the platform is rooted
     */
    private static boolean checkDeviceRooted(EnumSet<IgnoreRootCheckFor> ignoreRootChecks) {
    	
    	// Bypass root detection logic when an override is set.
    	if(deviceRootedOverride != null) {
    		return deviceRootedOverride;
    	}

    	if(ignoreRootChecks == null)
    		ignoreRootChecks = EnumSet.noneOf(IgnoreRootCheckFor.class);
    	
    	if (!ignoreRootChecks.contains(IgnoreRootCheckFor.BASIC) && NativeRootCheck.getInstance().isDeviceRooted() == true) {
    		return true;
    	}
    	if (!ignoreRootChecks.contains(IgnoreRootCheckFor.STANDARD) && JniNativeRootCheck.getInstance().isDeviceRooted() == true) {
    		return true;
    	}
    	if (!ignoreRootChecks.contains(IgnoreRootCheckFor.ROOTBEER_LIB) && RootBeerRootCheck.getInstance().isRootedByRootBeer(context) == true) {
    		return true;
    	}
    	if (!ignoreRootChecks.contains(IgnoreRootCheckFor.INSTALLED_ROOTED_APPS) && JniNativeRootCheck.getInstance().hasRootAppsInstalled(context) == true) {
    		return true;
    	}
    	
    	return false;
    }
	
	/**
	 * Needs to be called first before any SDK operations will succeed.
	 * @param applicationContext The running Android application's context that will be used to access app specific resources
	 *                         like preferences, local storage, etc.
	 */
	public static void initialize(Context applicationContext) {
		// Initialize the logger instances.
		LogHelper.initLogger(SDK_NAME);

		context = applicationContext;	
		
		//Set the CommCallback. By default, it is the CallbackImpl but may be overwritten using setCommCallback(callback).
		commCallback = DefaultCommCallbackImpl.getInstance(applicationContext);
		
		setUpSdk(applicationContext);
	}
	
	/**
	 * Determine if your application can allow the activation/OTA update/usage of a Smart Credential.
	 * i.e. Do not start activation, OTA update, or execute some protected operation (like signing) if isDeviceRooted
	 * returns true and this method returns false.
	 * @param secureDeviceSwitch True if you want to allow usage even if the device is rooted, otherwise false.
	 * @return True if you should allow the activation/OTA update/usage. False if you should block that operation from the
	 * user.
	 */
	public static boolean isActivationOrUsageAllowed(boolean secureDeviceSwitch) {
		return !isDeviceSecure() || secureDeviceSwitch;
	}
	
	public static boolean isDeviceRooted() {	
		return checkDeviceRooted(ignoreRootChecks);
	}	
	
	/**
	 * @deprecated Use {@link #isDeviceRooted()} instead.
	 *
	 */
	@Deprecated
	public static boolean isDeviceSecure() {
		return isDeviceRooted();
	}
	
	public static boolean isFips140Compliant() {		 

		if(fips140Compliant==null) {
			return FipsChecker.getInstance().isFipsCompliant();
		}
		else {
			return fips140Compliant;
		}		
	}
	
	/**
	 * Checks whether an android device can use a key pool or not.
	 * @return True if the key pool can be used, otherwise false.
	 */
	public static boolean isKeyPoolEnabled() {
		return keyPoolEnabled;
	}	
	
	/**
	 * Parses a given redirect (launch URL) from a claims-based identity provider into a structured object
	 * that will contain the performed action (activate, update or invalid) and it's corresponding parameters
	 * @param intent the launch URL sent from the web browser to the application launching the application
	 * @return the parameter object flushed out depending on URL action
	 */
	public static LaunchUrlParams parseLaunchUrl(Intent intent) {
		Uri launchUri = intent.getData();
		String scheme = launchUri.getScheme();
		String action = launchUri.getQueryParameter("action");
		String registrationUrl = launchUri.getQueryParameter("regurl");

		
		if (action == null || action.trim().equals("")) {
			LogHelper.logWarn(SDK_NAME, "Invalid launch URL.");
				
			return null;
		}
		
		LaunchUrlParams parameters = null;
		
		// Handle the action for activation.
		if (action.equalsIgnoreCase("otaregister")) {
			String registrationPassword = launchUri.getQueryParameter("regpwd");
			String name = launchUri.getQueryParameter("name");
			String smartCredentialId = launchUri.getQueryParameter("scid");          
			
			if(registrationUrl == null ||  registrationUrl.trim().equals("") ||
			   registrationPassword == null || registrationPassword.trim().equals("") ||
			   name == null || name.trim().equals("") ||
			   smartCredentialId == null || smartCredentialId.trim().equals("")) {
				LogHelper.logInfo(SDK_NAME, "Invalid launch URL provided.  At least one parameter is missing.");
				return null;
			}
				    
			if(registrationPassword.length() < 8 || registrationPassword.length() > 32) { 
				LogHelper.logInfo(SDK_NAME, "Invalid registration password provided in the activation link.");
				return null;
			}
			
			if (name.length() > 20) {
				name = name.substring(0, 17) + "...";
			}
			
			parameters = new ActivationLaunchUrlParams();
			ActivationLaunchUrlParams parametersCasted = (ActivationLaunchUrlParams)parameters;
			parametersCasted.setRegistrationPassword(registrationPassword);
			parametersCasted.setRegistrationUrl(registrationUrl);
			parametersCasted.setName(name);
			parametersCasted.setSmartCredentialId(smartCredentialId);
		}
		else if(action.equalsIgnoreCase("otasecregister")) {
		    String encrypted = launchUri.getQueryParameter("enc");
		    String hmac = launchUri.getQueryParameter("mac");
		    
		    if (encrypted == null || encrypted.trim().equals("") ||
		        hmac == null || hmac.trim().equals("")) {
		        LogHelper.logWarn(SDK_NAME, "Invalid secure launch URL.");
		        return null;
		    }

		    parameters = new LaunchParamsAlpha();
		    LaunchParamsAlpha parametersCasted = ((LaunchParamsAlpha) parameters);
		    parametersCasted.setEncrypted(encrypted);
		    parametersCasted.setMac(hmac);
        }
		else if(action.equalsIgnoreCase("otwregister")){
			String serialnum = launchUri.getQueryParameter("serialnum");

			if(registrationUrl == null ||  registrationUrl.trim().equals("") ||
					serialnum == null || serialnum.trim().equals(""))
			{
				return null;
			}				 

			parameters = new RegisterLaunchUrlParams();
			RegisterLaunchUrlParams parametersCasted = (RegisterLaunchUrlParams)parameters;
			parametersCasted.setRegistrationUrl(registrationUrl);
			parametersCasted.setSerialNumber(serialnum);
		}
		// Handle the action for an update.
		else if (action.equalsIgnoreCase("otaupdate")) {
			String registrationPassword = launchUri.getQueryParameter("regpwd");
			String serialNumber = launchUri.getQueryParameter("serialnum");
			String name = launchUri.getQueryParameter("name");
			String smartCredentialId = launchUri.getQueryParameter("scid");
			if(registrationUrl == null ||  registrationUrl.trim().equals("") ||
			   registrationPassword == null || registrationPassword.trim().equals("") ||
			   name == null || name.trim().equals("") ||
			   smartCredentialId == null || smartCredentialId.trim().equals("") ||
			   serialNumber == null || serialNumber.trim().equals("")) {
				LogHelper.logInfo(SDK_NAME, "Invalid launch URL provided.  At least one parameter is missing.");
				return null;
			}			 
			    
			if(registrationPassword.length() < 8 || registrationPassword.length() > 32) {
				LogHelper.logInfo(SDK_NAME, "Invalid registration password provided in the activation link.");
				return null;
			}
			 
			if (name.length() > 20) {
				name = name.substring(0, 17) + "...";
			}
			
			parameters = new UpdateLaunchUrlParams();
			UpdateLaunchUrlParams parametersCasted = (UpdateLaunchUrlParams)parameters;
			parametersCasted.setRegistrationPassword(registrationPassword);
			parametersCasted.setRegistrationUrl(registrationUrl);
			parametersCasted.setSerialNumber(serialNumber);
			parametersCasted.setName(name);
			parametersCasted.setSmartCredentialId(smartCredentialId);
		}
        else if (action.equalsIgnoreCase("otasecupdate")) {
            String encrypted = launchUri.getQueryParameter("enc");
            String hmac = launchUri.getQueryParameter("mac");

            if (encrypted == null || encrypted.trim().equals("") ||
                hmac == null || hmac.trim().equals("")) {
                LogHelper.logWarn(SDK_NAME, "Invalid secure launch URL.");
                return null;
            }

            parameters = new LaunchParamsBeta();
            LaunchParamsBeta parametersCasted = ((LaunchParamsBeta) parameters);
            parametersCasted.setEncrypted(encrypted);
            parametersCasted.setMac(hmac);
        }
		// Handle a security challenge
		else if (action.equalsIgnoreCase("anonchallenge")) {
			String txnId = launchUri.getQueryParameter("txnid");
			String apiVersion = launchUri.getQueryParameter("apiversion");
			String date = launchUri.getQueryParameter("date");
			String hashAlg = launchUri.getQueryParameter("hashalg");
			String summary = launchUri.getQueryParameter("summary");
			String status = launchUri.getQueryParameter("status");
			String challenge = launchUri.getQueryParameter("challenge");
			String provider = launchUri.getQueryParameter("provider");
			String appname = launchUri.getQueryParameter("appname");

			
			parameters = new SecurityChallengeLaunchUrlParams();
			SecurityChallengeLaunchUrlParams sec = (SecurityChallengeLaunchUrlParams)parameters;
			sec.setTransactionId(txnId);
			sec.setApiVersion(apiVersion);
			sec.setAppName(appname);
			sec.setSummary(summary);
			sec.setDate(date);
			sec.setHashAlgorithm(hashAlg);
			sec.setStatus(status);
			sec.setProvider(provider);
			sec.setChallenge(challenge);
			
		}
		else {
			parameters = new LaunchUrlParams();
		}
		
		parameters.setAction(action);		
		parameters.setScheme(scheme);
		parameters.setUrl(launchUri);
		
		return parameters;
	}
	
	public static void setApplicationVersion (String applicationVersion) {
		SmartCredentialSDK.applicationVersion = applicationVersion;
	}
	
	public static void setCommCallback( final CommCallback commCallback ){
		if( commCallback != null ){
			SmartCredentialSDK.commCallback = commCallback;
		}	
	}

	/**
	 * This allows the client application to set the connection type of the device.
	 * @param connectionType The connection type of the device at the time the SDK is called.
	 */
	public static void setConnectionType(String connectionType) {		
		SmartCredentialSDK.connectionType = connectionType;		
	}
	
	public static void setDeviceRooted(Boolean secure) {
		deviceRootedOverride = secure;
	}
	
	public static void setFips140Compliant(Boolean status) {		
		fips140Compliant = status;	
	}
		
	
}
