package com.garrobex.android.scep;

/**
 * SCEP Result Codes, this will be passed through the native code on return
 * values:  
 * SCEP_SUCCESS - No error. 
 * SCEP_ERR_UNKOWN - Error: Unknown error. 
 * SCEP_NATIVE_LIBRARY_INITIALIZATION_FAILURE 
 * SCEP_ERR_INVALID_CA_FINGERPRINT - The CA
 * certificate fingerprint configured in the SCEP profile is not a valid hex
 * string. 
 * SCEP_ERR_NO_TRUSTED_CA_CERTIFICATE - No trusted CA certificate
 * found. 
 * SCEP_ERR_NO_TRUSTED_RA_CERTIFICATE - No trusted RA certificate
 * found. 
 * SCEP_ERR_UNSUPPORTED_SCEP_OPERATION - Unsupported SCEP operation. 
 * SCEP_ERR_UNSUPPORTED_KEY_TYPE - The key type propagated is not supported or
 * not recognized. 
 * SCEP_ERR_UNSUPPORTED_KEY_STRENGTH - The key strength
 * of the private key is not supported. 
 * SCEP_ERR_UNSUPPORTED_ENCRYPTION_TYPE - The
 * encryption type configured in the SCEP profile is not supported. 
 * SCEP_ERR_UNSUPPORTED_HASH_TYPE - The hash type configured in the SCEP
 * profile is not supported. 
 * SCEP_ERR_INVALID_SUBJECT_DN - The subject DN supplied is not
 * a valid DER encoded DN string. 
 * SCEP_ERR_INVALID_RA_URL - The specified RA server URL is empty or invalid. 
 * SCEP_ERR_INVALID_CA_IDENTIFIER - The specified CA Identifier is null. 
 * SCEP_ERR_INVALID_RESPONSE_CONTENT_TYPE - The content-type of the response
 * from the server is not a valid PKI content type. 
 * SCEP_ERR_ENROLLMENT_REQUEST_REJECTED - The request was rejected by the RA. 
 * SCEP_ERR_ENROLLMENT_REQUEST_PENDING - The request failed as it was not
 * granted at this time and may be possible later. 
 * SCEP_ERR_CLIENT_CERTIFICATE_NOT_ISSUED - The signing end-entity certificate
 * was not issued by the CA. 
 * SCEP_ERR_TRANSPORT_FAILURE - An error occurred communicating with the SCEP server. 
 * SCEP_ERR_PKI_FAILURE - A PKI operation failed. 
 * SCEP_ERR_OUT_OF_MEMORY - There is not enough
 * free memory to process the scep operation. 
 * SCEP_ERR_MISSING_DEPENDENCY - Dependency missing for operation. 
 * SCEP_ERR_MISSING_CHALLENGE_PASSWORD - Challenge Password Missing. 
 * SCEP_ERR_CONFIG_CHANNEL_NOT_AVAILABLE - MDM Configuration Channel Wasn't
 * Available. 
 * SCEP_ERR_INVALID_SCEP_PROFILE_NAME - SCEP Profile Name was Null or
 * Invalid. 
 * SCEP_ERR_ASSISTED_SCEP_UNSUPPORTED_PROTOCOL_VERSION - The
 * protocol version received from the configuration server is not supported by
 * the client. 
 * SCEP_ERR_ASSISTED_SCEP_SERIALIZATION_ERROR - An error occurred
 * serializing the AssistedSCEPRequest. 
 * SCEP_ERR_ASSISTED_SCEP_DESERIALIZATION_ERROR - An error occurred
 * de-serializing the AssistedSCEPResponse. 
 * SCEP_ERR_ASSISTED_SCEP_SERVER_ERROR - The configuration server responded with an
 * error message. 
 */
public enum ScepResultCode {

	/**
	 * getResultCode returns this for any value that has no match, so native codes this enum does
	 * not list are reported as unknown.
	 */
	SCEP_ERR_UNKOWN(-1),
	SCEP_SUCCESS(0),
	
	SCEP_NATIVE_LIBRARY_INITIALIZATION_FAILURE(1),
	
	/**
	 * Error codes sit in the 7 * 4096 block: 7 * 4096 + 1 = 28673 up to 7 * 4096 + 26 = 28698.
	 * Values must match the codes passed back by JNI, or lookups fall back to SCEP_ERR_UNKOWN.
	 */
	SCEP_ERR_INVALID_CA_FINGERPRINT(7 * 4096 + 1), 
	SCEP_ERR_NO_TRUSTED_CA_CERTIFICATE(7 * 4096 + 2),
	SCEP_ERR_NO_TRUSTED_RA_CERTIFICATE(7 * 4096 + 3), 
	SCEP_ERR_UNSUPPORTED_SCEP_OPERATION(7 * 4096 + 4),
	SCEP_ERR_UNSUPPORTED_KEY_TYPE(7 * 4096 + 5),
	SCEP_ERR_UNSUPPORTED_KEY_STRENGTH(7 * 4096 + 6),
	SCEP_ERR_UNSUPPORTED_ENCRYPTION_TYPE(7 * 4096 + 7),
	SCEP_ERR_UNSUPPORTED_HASH_TYPE(7 * 4096 + 8),
	SCEP_ERR_INVALID_SUBJECT_DN(7 * 4096 + 9), SCEP_ERR_INVALID_RA_URL(
			7 * 4096 + 10), SCEP_ERR_INVALID_CA_IDENTIFIER(7 * 4096 + 11),
	SCEP_ERR_INVALID_RESPONSE_CONTENT_TYPE(7 * 4096 + 12),
	SCEP_ERR_ENROLLMENT_REQUEST_REJECTED(7 * 4096 + 13),
	SCEP_ERR_ENROLLMENT_REQUEST_PENDING(7 * 4096 + 14),
	SCEP_ERR_CLIENT_CERTIFICATE_NOT_ISSUED(7 * 4096 + 15),
	SCEP_ERR_TRANSPORT_FAILURE(7 * 4096 + 16), SCEP_ERR_PKI_FAILURE(7 * 4096
			+ 17), SCEP_ERR_OUT_OF_MEMORY(7 * 4096 + 18),
	SCEP_ERR_MISSING_DEPENDENCY(7 * 4096 + 19),
	SCEP_ERR_MISSING_CHALLENGE_PASSWORD(7 * 4096 + 20),
	
	SCEP_ERR_CONFIG_CHANNEL_NOT_AVAILABLE(7 * 4096 + 21), 
	SCEP_ERR_INVALID_SCEP_PROFILE_NAME(7 * 4096 + 22),
    SCEP_ERR_ASSISTED_SCEP_UNSUPPORTED_PROTOCOL_VERSION(7 * 4096 + 23),
    SCEP_ERR_ASSISTED_SCEP_SERIALIZATION_ERROR(7 * 4096 + 24),
    SCEP_ERR_ASSISTED_SCEP_DESERIALIZATION_ERROR(7 * 4096 + 25),
    SCEP_ERR_ASSISTED_SCEP_SERVER_ERROR(7 * 4096 + 26), 
	
	;
	/**
	 * Package-private so that ScepService can compare native return codes directly against a
	 * constant's code.
	 */
	int code;

	ScepResultCode(int value) {
		this.code = value;
	}

	/**
	 * Static Method to retrieve correct Result code by its code value (as passed back by JNI)
	 * @param val the code value
	 * @return the ScepResultCode value, SCEP_ERR_UNKOWN if no code matches
	 */
	public static ScepResultCode getResultCode(int val) {
		// Linear search with no early exit, so if two constants share a code, the last declared
		// one wins. For example, 28685 gives SCEP_ERR_ENROLLMENT_REQUEST_REJECTED.
		ScepResultCode[] values = ScepResultCode.values();
		ScepResultCode res = SCEP_ERR_UNKOWN;
		for (ScepResultCode code : values) {
			if (code.code == val) {
				res = code;
			}
		}
		return res;
	}

}
