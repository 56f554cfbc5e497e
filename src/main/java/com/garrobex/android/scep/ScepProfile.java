package com.garrobex.android.scep;

/**
 * Scep Profile Specifications.
 */
public interface ScepProfile {
	
	/**
	 * Get SCEP Server Uri.
	 * @return String the scep server uri
	 */
	public abstract String getUri();
	
	/**
	 * Get Certificate Authority ID.
	 * @return String the certificate authority id
	 */
	public abstract String getCaIdentifier();
	
	/**
	 * Get the SCEP Profile Certificate Subject DER.
	 * @return String the certificate subject der
	 */
	public abstract String getSubjectDerBase64();
	
	/**
	 * Get the SCEP Profile Certificate Subject Alternative Name list DER.
	 * @return String the subject alternative name list der
	 */
	public abstract String getSubjectAlternativeNameDerBase64();
	
	/**
	 * Get the SCEP Profile ID.
	 * @return String the profile name
	 */
	public abstract String getScepProfileName();
	
	/**
	 * Get the SCEP CA Certificate Fingerprint in Hex Format.
	 * @return String the cA certificate fingerprint in hex format
	 */
	public abstract String getCaCertificateFingerprintHex();
	
	/**
	 * Get the requested SCEP Client Certificate Key Type - RSA or ECC
	 * @return integer the key type
	 */
	public abstract int getKeyType();
	
	/**
	 * Get the requested SCEP Client Certificate Key Strength
	 * @return integer the key strength
	 */
	public abstract int getKeyStrength();
	
	/**
	 * Get the requested SCEP Client Certificate Key Usage bitstring
	 * @return integer the key usage
	 */
	public abstract int getKeyUsage();
	
	/**
	 * Get the requested SCEP Client Certificate Key Extension Usage bitstring
	 * @return integer the key extension type
	 */
	public abstract int getKeyExtUsage();

	/**
	 * Get the requested SCEP Client Certificate Encryption type
	 * @return integer the encryption type
	 */
	public abstract int getEncryptionType();

	/**
	 * Get the requested SCEP Client Certificate Hash Type
	 * @return integer the hash type
	 */
	public abstract int getHashType();
	
	/**
	 * Get the SCEP Server RA Certificate Url
	 * @return String the ra certificate url
	 */
	public abstract String getRaUrl();
}
