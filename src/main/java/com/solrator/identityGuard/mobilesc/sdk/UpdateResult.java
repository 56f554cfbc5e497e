package com.solrator.identityGuard.mobilesc.sdk;

/**
 * UpdateResult contains the result of an update credential action.
 * 
 */
public class UpdateResult
{
    private boolean encode;
    /**
     * Null when the update carried no PIN. The PIN is held as a plain String.
     */
    private String pin;
    private boolean pinChangeRequired;
    /**
     * Stays 0 when the update carried no timeout; no unit is fixed by this class.
     */
    private int pinSessionTimeout;
    /**
     * Null when the update carried no policy.
     */
    private PinPromptPolicy pinPromptPolicy;
    /**
     * Both flags start false, so a result that never sets them allows neither.
     */
    private boolean allowUnsecuredDevice = false;
    private boolean allowFingerPrint = false;
    
    /**
     * Whether or not the smartcredential will allow using fingerprint
     * @return if fingerprint is allowed
     */
    public boolean getAllowFingerPrint() {
    	return this.allowFingerPrint;
    }
    
    /**
     * Whether or not the smartcredential will allow usage for devices which are unsecured
     * @return if unsecured devices are allowed
     */
    public boolean getAllowUnsecuredDevice() {
    	return this.allowUnsecuredDevice;
    }
	
    /**
	 * If pin was included in update returns the user's pin
	 * @return the pin
	 */
	public String getPin() {
		return pin;
	}
	
	/**
	 * If pin policy was included in update returns the pin policy
	 * @return the pinPromptPolicy
	 */
	public PinPromptPolicy getPinPromptPolicy() {
		return pinPromptPolicy;
	}
	
	/**
	 * If pin session timeout was included in update returns the pin session timeout
	 * @return the pinSessionTimeout
	 */
	public int getPinSessionTimeout() {
		return pinSessionTimeout;
	}
	
	/**
	 * Returns the encoding status of the smart credential
	 * @return the encode status
	 */
	public boolean isEncode() {
		return encode;
	}
	
	/**
	 * If pin change required was included in update returns whether or not user needs to change pin 
	 * @return the pinChangeRequired status
	 */    
	public boolean isPinChangeRequired() {
		return pinChangeRequired;
	}
	
    /**
     * Whether or not the smartcredential will allow using fingerprint
     * @param allowFingerPrint if fingerprint is enabled
     */
    public void setAllowFingerPrint(boolean allowFingerPrint) {
    	this.allowFingerPrint = allowFingerPrint;
    }
	    
    /**
     * Whether or not the smartcredential will allow usage for devices which are unsecured
     * @param allowUnsecuredDevice if unsecured device is enabled
     */
    public void setAllowUnsecuredDevice(boolean allowUnsecuredDevice) {
    	this.allowUnsecuredDevice = allowUnsecuredDevice;
    }
    
    /**
	 * Sets the encoding status of the smart credential
	 * @param encode enocde status
	 */
	public void setEncode(boolean encode) {
		this.encode = encode;
	}
	
	/**
	 * @param pin the pin to set
	 */
	public void setPin(String pin) {
		this.pin = pin;
	}
	
	/**
	 * @param required the pinChangeRequired to set
	 */
	public void setPinChangeRequired(boolean required) {
		this.pinChangeRequired = required;
	}
	
	/**
	 * @param pinPromptPolicy the pinPromptPolicy to set
	 */
	public void setPinPromptPolicy(PinPromptPolicy pinPromptPolicy) {
		this.pinPromptPolicy = pinPromptPolicy;
	}
	
	/**
	 * @param pinSessionTimeout the pinSessionTimeout to set
	 */
	public void setPinSessionTimeout(int pinSessionTimeout) {
		this.pinSessionTimeout = pinSessionTimeout;
	}        
}
