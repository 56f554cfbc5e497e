package com.solrator.identityGuard.mobilesc.sdk;

/**
 * UpdateLaunchUrlParams are the params extracted from an update launch url.
 * 
 */
public class UpdateLaunchUrlParams extends LaunchUrlParams
{
    /**
     * Values are set only through the package-private setters, so code outside this package can
     * read but not change them. Unset fields stay null.
     */
    private String name;
    private String registrationPassword;
    private String registrationUrl;
    private String serialNumber;
    private String smartCredentialId;
	
	void setSerialNumber(String s) {
		this.serialNumber = s;
	}
	
	void setRegistrationPassword(String registrationPassword) {
		this.registrationPassword = registrationPassword;
	}
	
	void setName(String name) {
		this.name = name;
	}
	
	void setSmartCredentialId(String smartCredentialId) {
		this.smartCredentialId = smartCredentialId;
	}
	
	/**
	 * @return the name of created smartcredential
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * @return the registration password
	 */
	public String getRegistrationPassword() {
		return registrationPassword;
	}
	
	/**
	 * @return the registration service url
	 */
	public String getRegistrationUrl() {
		return registrationUrl;
	}
	
	/**
	 * @return the serial number
	 */
	public String getSerialNumber() {
		return serialNumber;
	}
	
	/**
	 * @return the smart credential id
	 */
	public String getSmartCredentialId() {
		return smartCredentialId;
	}
	
	void setRegistrationUrl(String registrationUrl) {
		this.registrationUrl = registrationUrl;
	}
			
}
