package com.garrobex.android.scep;

/**
 * Supported SCEP crypto operation codes, as requested by the native code via
 * the scepKeyOperation callback. RSA Sign - RSA with no padding (encrypt mode
 * with the private key). RSA Decrypt - RSA with no padding. ECDSA Sign -
 * NONEwithECDSA. ECDH Generate - ECC shared secret generation. ECDHC Generate -
 * ECC cofactor shared secret generation.
 */
public enum ScepOperation {
	SCEP_KEY_OPERATION_RSA_SIGN(0), SCEP_KEY_OPERATION_RSA_DECRYPT(1), SCEP_KEY_OPERATION_ECDSA_SIGN(
			2), SCEP_KEY_OPERATION_ECDH_GENERATE(3), SCEP_KEY_OPERATION_ECDHC_GENERATE(
			4), SCEP_KEY_OPERATION_UNKNOWN(99);

	/**
	 * Indexed by the native operation id, so the order must match ids 0 to 4. UNKNOWN (99) has no
	 * slot and is only returned for ids outside the array.
	 */
	private static ScepOperation[] operations = {
									   			 SCEP_KEY_OPERATION_RSA_SIGN,
									             SCEP_KEY_OPERATION_RSA_DECRYPT,
											     SCEP_KEY_OPERATION_ECDSA_SIGN,
											     SCEP_KEY_OPERATION_ECDH_GENERATE, 
											     SCEP_KEY_OPERATION_ECDHC_GENERATE
											     };

	private int operationId;

	private ScepOperation(int opId) {
		this.setOperationId(opId);
	}

	public static ScepOperation getOperation(int id) {
		// Ids below 0 or above 4 give UNKNOWN. So does 99, because it has no slot.
		if (id < 0 || id > operations.length - 1) {
			return SCEP_KEY_OPERATION_UNKNOWN;
		}
		return operations[id];
	}

	public int getOperationId() {
		return operationId;
	}

	public void setOperationId(int operationId) {
		this.operationId = operationId;
	}

}
