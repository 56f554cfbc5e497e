package com.solrator.identityGuard.mobilesc.sdk;

/**
 * ActivationLaunchUrlParams are the params extracted from an activation launch url.
 */
public class ActivationLaunchUrlParams extends LaunchUrlParams
{
    private String name;
    private String registrationPassword;
    private String registrationUrl;
    private String smartCredentialId;

	void setRegistrationPassword(String registrationPassword) {
		this.registrationPassword = registrationPassword;
	}

	void setName(String name) {
		this.name = name;
	}

	void setSmartCredentialId(String smartCredentialId) {
		this.smartCredentialId = smartCredentialId;
	}

	void setRegistrationUrl(String registrationUrl) {
		this.registrationUrl = registrationUrl;
	}

	/**
	 * @return the name of the smart credential to create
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
	 * @return the smart credential id
	 */
	public String getSmartCredentialId() {
		return smartCredentialId;
	}
}
