package com.garrobex.enrollment;

@SuppressWarnings("unused")
public class EnrollInterface {
	/**
	 * Native object handle. 0 means no native object, either because creation failed or because
	 * finalize already destroyed it.
	 */
	protected long handle;

	public class CredentialException extends Exception {
		CredentialException(String message) {
			super(message);}
	}

	public class EnrollException extends Exception {
		EnrollException(String message){
			super(message);
		}
	}

	/**
	 * Filled in place by enrollment_get_result. Fields start empty rather than null, so a field
	 * the native side leaves unset reads as empty.
	 */
	public class EnrollResult {
		public String emws_url = "";
		public String perimeter_id = "";
		public byte[] client_key_pem = new byte[0];
		public byte[] client_cert = new byte[0];
		public byte[] root_cert = new byte[0];
		public String auxiliary_data = "";
		EnrollResult(){
		}
	}

	protected EnrollInterface() {}

	// Last Error

	protected static native String enrollment_get_last_error();

	protected static native long enrollment_create(
			String user_domain,
			String user_id,
			char[] credential,
			String device_id,
			String config_bundle,
			String custom_variables,
			String ldap_attribute,
			String key_type,
			String auth_server_url
	);

	protected static native long renewal_create(String device_token, String device_private_key, String ca_cert, String ldap_attribute);

	/**
	 * Destroys the native enrollment object if it still exists.
	 */
	@Override
	public void finalize() {
		// Zeroing after destroy makes a second finalize a no-op and stops a double destroy of the
		// same native object.
		if (this.handle != 0) {
			enrollment_destroy(this.handle);
			this.handle = 0;
		}
	}

	protected static native int enrollment_destroy(long enrollObjHandle);

	protected static native String enrollment_get_request(long enrollObjHandle);

	// Provide server response for the last challenge request
	// Response - server response to challenge request of the last enrollment_get_request
	// Returns - 0 on success, not 0 on error
	protected static native int enrollment_set_response(long enrollObjHandle, String response);

	// Fetch all the results of the enrollment (Keys, certs etc') after enrollment
	// result - out parameter containing keys and certificate information
	// returns - 0 on success, not - 0 on error
	protected static native int enrollment_get_result(long enrollObjHandle, EnrollResult result);

	/**
	 *
	 * @return the last error reported by the native library.
	 */
	public String getLastError() {
		return enrollment_get_last_error();
	}



	/**
	 *
	 * @return the next request
	 * @throws EnrollException if error getting next request
	 */
	public String getNextRequest() throws EnrollException {
		// Fails fast on a zero handle rather than passing 0 to the native layer.
		if (this.handle == 0) {
			throw new IllegalStateException("Enroll failed to be initialized");
		}
		String nextRequest =  enrollment_get_request(this.handle);

		// A null or empty request both count as failure, and the native last error supplies the
		// message.
		if (nextRequest == null || nextRequest.equals("")) {
			throw new EnrollException(getLastError());
		}

		return nextRequest;
	}

	/**
	 *
	 * @return the result for the enrollment
	 * @throws EnrollException if an error happened getting the result
	 */
	public EnrollResult getResult() throws EnrollException {
		if (this.handle == 0) {
			throw new IllegalStateException("Enroll failed to be initialized");
		}
		EnrollInterface.EnrollResult result = new EnrollResult();

		// A nonzero return means failure. The result object may be partly filled and is discarded.
		int resultFetchErrorCode =  enrollment_get_result(this.handle, result);

		if (resultFetchErrorCode != 0) {
			throw new EnrollException(getLastError());
		}

		return result;
	}

	public void setResponse(String responseString) throws CredentialException, EnrollException {
		if (this.handle == 0) {
			throw new IllegalStateException("Enroll failed to be initialized");
		}
		int responseErrorCode =  enrollment_set_response(this.handle, responseString);

		// Code 555 is reported as a credential problem. It must be checked before the general
		// nonzero test or it would surface as EnrollException.
		if (responseErrorCode == 555) {
			throw new CredentialException(getLastError());
		}

		if (responseErrorCode != 0) {
			throw new EnrollException(getLastError());
		}
	}
}
