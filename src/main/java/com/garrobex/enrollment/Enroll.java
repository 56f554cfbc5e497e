package com.garrobex.enrollment;

@SuppressWarnings("unused")
public class Enroll extends EnrollInterface {

	/**
	 * Key type strings passed unchanged to the native create call as its key_type argument.
	 */
	public static final String KEY_TYPE_RSA = "rsa";
	public static final String KEY_TYPE_ECC_SECP521R1 = "ecc-secp521r1";

	/**
	 * Creates an enrollment without a configuration bundle.
	 *
	 * @param userId username to enroll
	 * @param domainId domain to which the user belongs
	 * @param password user credential
	 * @param keyType the type of key to generate.  See KEY_TYPE_* constants
	 * @param emwsUrl url for emws server
	 * @param deviceId device identifier
	 * @throws EnrollException if the native enrollment object could not be created
	 */
	public Enroll(
			String userId,
			String domainId,
			String password,
			String keyType,
			String emwsUrl,
			String deviceId) throws EnrollException {
		// Delegates with a null configuration bundle.
		this(userId, domainId, password, null, keyType, emwsUrl, deviceId);
	}

	/**
	 * @param userId username to enroll
	 * @param domainId domain to which the user belongs
	 * @param password user credential
	 * @param configBundle configuration bundle, may be null
	 * @param keyType the type of key to generate.  See KEY_TYPE_* constants
	 * @param emwsUrl url for emws server
	 * @param deviceId device identifier
	 * @throws EnrollException if the native enrollment object could not be created
	 */
	public Enroll(String userId, String domainId, String password,
				  String configBundle, String keyType,
				  String emwsUrl, String deviceId)
			throws EnrollException {
		// Converts the password to a char array. A null password throws NullPointerException here,
		// before any native object is created.
		this(userId, domainId, password.toCharArray(), configBundle, keyType, emwsUrl, deviceId);
	}

	/**
	 * Creates an enrollment without a configuration bundle.
	 *
	 * @param userId username to enroll
	 * @param domainId domain to which the user belongs
	 * @param token user credential
	 * @param keyType the type of key to generate.  See KEY_TYPE_* constants
	 * @param emwsUrl url for emws server
	 * @param deviceId device identifier
	 * @throws EnrollException if the native enrollment object could not be created
	 */
	public Enroll(
	        String userId,
	        String domainId,
	        char[] token,
	        String keyType,
	        String emwsUrl,
	        String deviceId) throws EnrollException {
		this(userId, domainId, token, null, keyType, emwsUrl, deviceId);
	}

	/**
	 * @param userId username to enroll
	 * @param domainId domain to which the user belongs
	 * @param token user credential
	 * @param configBundle configuration bundle, may be null
	 * @param keyType the type of key to generate.  See KEY_TYPE_* constants
	 * @param emwsUrl url for emws server
	 * @param deviceId device identifier
	 * @throws EnrollException if the native enrollment object could not be created
	 */
	public Enroll(
			String userId,
			String domainId,
			char[] token,
			String configBundle,
			String keyType,
			String emwsUrl,
			String deviceId) throws EnrollException {

		// The native create returns 0 on failure, and the reason is then read from the native last
		// error. Custom variables and the LDAP attribute are always passed as null from this
		// class.
		if ((this.handle = enrollment_create(userId, domainId, token, deviceId, configBundle, null, null, keyType, emwsUrl)) == 0)
			throw new EnrollException(enrollment_get_last_error());
	}
}
