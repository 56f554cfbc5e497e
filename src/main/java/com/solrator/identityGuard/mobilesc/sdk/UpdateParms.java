package com.solrator.identityGuard.mobilesc.sdk;

/**
 * UpdateParms are the params for updating a smart credential.
 * 
 */
public class UpdateParms
{
    /**
     * Plain holder for update options. Strings stay null and flags stay false until set.
     */
    private String deviceId;
    private boolean encode;
    private EncodingListener encodingListener;
    private String hardwareId;
    private boolean notificationsEnabled;
    private String registrationPassword;
    private String smartCredentialId;
    private String appId;
	/**
	 * Read through skipPinUpdate() rather than an is-prefixed getter.
	 */
	private boolean skipPinUpdate;
    
	/**
	 * @return the app id
	 */
	public String getAppId() {
		return appId;
	}
	
	/**
	 * @return the deviceId
	 */
	public String getDeviceId() {
		return deviceId;
	}
	
	/**
	 * @return the encoding listener
	 */
	public EncodingListener getEncodingListener() {
		return encodingListener;
	}
	
	/**
	 * @return the hardware id
	 */
	public String getHardwareId() {
		return hardwareId;
	}
	
	/**
	 * @return the registration password
	 */
	public String getRegistrationPassword() {
		return registrationPassword;
	}
	
	/**
	 * @return the smart credential id
	 */
	public String getSmartCredentialId() {
		return smartCredentialId;
	}
	
	/**
	 * @return if encode is enabled
	 */
	public boolean isEncode() {
		return encode;
	}
	
	/**
	 * @return if the notifications are enabled
	 */
	public boolean isNotificationsEnabled() {
		return notificationsEnabled;
	}
	
	/**
	 * Set the app id
	 * @param appId The app id
	 */
	public void setAppId(String appId) {
		this.appId = appId;
	}
	
	/**
	 * Set the deviceId
	 * @param deviceId The new device id
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	/**
	 * Set the encode flag, this indicates whether the smart credential should be internally encoded
	 * @param encode <b>true</b> if smart credential is to be encoded, <b>false</b> otherwise
	 */
	public void setEncode(boolean encode) {
		this.encode = encode;
	}
	
	/**
	 * Optional encodingListener to get updates about the progress of (en|de)coding
	 * @param encodingListener The encoding listener
	 */
	public void setEncodingListener(EncodingListener encodingListener) {
		this.encodingListener = encodingListener;
	}
	
	/**
	 * Hardware ID to use for encoding or decoding the smart credential
	 * @param hardwareId The hardware ID
	 */
	public void setHardwareId(String hardwareId) {
		this.hardwareId = hardwareId;
	}
	
	/**
	 * A flag indicating if notifications should be enabled
	 * @param notificationsEnabled <b>true</b> if notifications shall be enabled, <b>false</b> otherwise
	 */
	public void setNotificationsEnabled(boolean notificationsEnabled) {
		this.notificationsEnabled = notificationsEnabled;
	}
	
	/**
	 * Registration password for the smart credential
	 * @param registrationPassword The registration password
	 */
	public void setRegistrationPassword(String registrationPassword) {
		this.registrationPassword = registrationPassword;
	}
	
	/**
	 * A flag indicating if the pin update should be skipped
	 * @param skipPinUpdate <b>true</b> if pin update should be skipped, <b>false</b> otherwise
	 */
	public void setSkipPinUpdate(boolean skipPinUpdate) {
		this.skipPinUpdate = skipPinUpdate;
	}
	
	/**
	 * Smart credential ID of the smart credential
	 * @param smartCredentialId The smart credential ID
	 */
	public void setSmartCredentialId(String smartCredentialId) {
		this.smartCredentialId = smartCredentialId;
	}

    
    /**
     * Returns false unless setSkipPinUpdate(true) was called.
     */
    public boolean skipPinUpdate() {
    	return this.skipPinUpdate;
    }
}
