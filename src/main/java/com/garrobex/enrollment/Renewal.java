/*
 * Creates a native renewal object from a device token and throws EnrollException with the
 * library's last error if creation fails.
 */
package com.garrobex.enrollment;

@SuppressWarnings("unused")
class Renewal extends EnrollInterface {

	public Renewal(
	        String deviceToken
	) throws EnrollException {

		if ((handle = renewal_create(deviceToken, "", "", "")) == 0) {
			throw new EnrollException(EnrollInterface.enrollment_get_last_error());
		}
	}
}
