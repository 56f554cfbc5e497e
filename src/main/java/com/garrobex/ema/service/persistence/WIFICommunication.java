/*
 * A Wi-Fi profile whose settings live in the string parameter map inherited from Profile, under
 * dotted keys. Each getter reads one key and each setter writes one. The two boolean settings are
 * stored as "true" or "false" text and read back as false when missing. compare checks a live
 * WifiConfiguration against the stored SSID and BSSID. getWifiMap gathers all twenty-four settings
 * into one map for callers that want them together.
 */
package com.garrobex.ema.service.persistence;

import android.net.wifi.WifiConfiguration;

import app.device2.ConfigUtils;

import java.util.HashMap;
import java.util.Map;

public class WIFICommunication extends Profile {

	// Parameters
	private static final String ENTERPRISE_AUTHENTICATION_TYPE =
			"security.x.enterprise.authentication.x";
	private static final String PROTOCOL_HIDDEN_KEY = "generic.hidden";
	private static final String PROTOCOL_SECURITY_TYPE_KEY = "security.x";
	private static final String PROTOCOL_BSSID_KEY = "generic.bssid";
	private static final String PROTOCOL_SECURITY_TYPE_PERSONAL_KEY =
			"security.x.personal.type";
	private static final String PROTOCOL_PASSWORD_KEY =
			"security.x.personal.password";
	private static final String PROTOCOL_WEPKEY_KEY =
			"security.x.personal.wepkey";

	/**
	 * DNS entries use short keys outside the dotted security tree and are stored and returned as
	 * raw strings, with no format check.
	 */
	private static final String PRIMARY_DNS_KEY = "primary.dns";
	private static final String SECONDARY_DNS_KEY = "secondary.dns";

	private static final String SECURITY_TYPE_ENTERPRISE_AUTHENTICATION_KEY =
			"security.x.enterprise.authentication.provided";
	private static final String
			SECURITY_TYPE_ENTERPRISE_AUTHENTICATION_USER_NAME_KEY =
			"security.x.enterprise.authentication.username";
	private static final String
			SECURITY_TYPE_ENTERPRISE_AUTHENTICATION_PASSWORD_KEY =
			"security.x.enterprise.authentication.provided.password";
	private static final String SECURITY_TYPE_ENTERPRISE_PEAP_KEY =
			"security.x.enterprise.protocols.peap";
	private static final String SECURITY_TYPE_ENTERPRISE_TLS_KEY =
			"security.x.enterprise.protocols.tls";
	private static final String SECURITY_TYPE_ENTERPRISE_LEAP_KEY =
			"security.x.enterprise.protocols.leap";
	private static final String SECURITY_TYPE_ENTERPRISE_TTLS_KEY =
			"security.x.enterprise.protocols.ttls";
	private static final String SECURITY_TYPE_ENTERPRISE_PROTOCOLS_KEY =
			"security.x.enterprise.protocols.x";
	private static final String TTLS_AUTHENTICATION_KEY =
			"security.x.enterprise.protocols.ttls.authentication.x";
	private static final String USER_CERTIFICATE_NAME_KEY =
			"security.x.enterprise.authentication.x.certificate.x.name";

	private static final String ASSOCIATED_PROXY_NAME_KEY =
			"associated.proxy.profile";
	private static final String CA_CERTIFICATE_NAME_KEY =
			"security.x.enterprise.trust.certificate.x.name";
	private static final String ENTERPRISE_TRUSTED_CA_CERTIFICATE_PROFILE =
			"security.x.enterprise.trust.certificate.x";

	private static final String ENTERPRISE_TRUSTED_SERVER_COMMON_NAME =
			"security.x.enterprise.trust.certificate.server.commonname";
	/**
	 * The only public key, so outside code can name the SSID parameter directly.
	 */
	public static final String PROTOCOL_SSID_KEY = "generic.ssid";

	/**
	 * The parameter map is kept by reference, so every setter here writes into the map the caller
	 * passed in.
	 */
	public WIFICommunication(int id, String name, String signature,
			Map<String, String> parameters) {
		this(name);
		this.id = id;
		this.signature = signature;
		this.parameters = parameters;
	}

	/**
	 * This constructor does not set parameters. It must be non-null before any getter or setter is
	 * called.
	 */
	public WIFICommunication(String name) {
		super(name, DbEnum.WIFI);
	}

	/**
	 * Returns true when the configuration differs from this profile, not when it matches. A
	 * different SSID always counts as a difference. BSSID counts only when both sides have one.
	 * For example, with profile SSID Office and no BSSID, a config for Office with any BSSID
	 * returns false. With profile BSSID set to one value and the config showing another, it
	 * returns true.
	 */
	public boolean compare(WifiConfiguration config) {

		// The profile side uses the SSID after ConfigUtils.stripQuotes, not the raw stored value.
		final String waitSSID = getProfileSSID();
		final String waitBSSID = getProtocolBSSID();

		// wifiSSID is the receiver of equals below, so it must not be null. A null waitSSID just
		// compares unequal and makes the method return true.
		final String wifiSSID = ConfigUtils.stripQuotes(config.SSID);
		final String wifiBSSID = config.BSSID;

		if (!wifiSSID.equals(waitSSID)) {
			return true;
		}

		// equals is case-sensitive, so the same BSSID written in upper case on one side and lower
		// case on the other counts as different. A missing BSSID on either side accepts any access
		// point with the right SSID.
		if (wifiBSSID != null && waitBSSID != null && !wifiBSSID
				.equals(waitBSSID)) {
			return true;
		}
		return false;
	}

	public String getAssociatedProxyName() {
		return parameters.get(ASSOCIATED_PROXY_NAME_KEY);
	}

	public String getCaCertificateName() {
		return parameters.get(CA_CERTIFICATE_NAME_KEY);
	}

	public String getEnterpriseAuthenticationType() {
		return parameters.get(ENTERPRISE_AUTHENTICATION_TYPE);
	}

	public String getEnterpriseTrustedCaCertificateProfile() {
		return parameters.get(ENTERPRISE_TRUSTED_CA_CERTIFICATE_PROFILE);
	}

	public String getEnterpriseTrustedCommonName() {
		return parameters.get(ENTERPRISE_TRUSTED_SERVER_COMMON_NAME);
	}

	public String getPrimaryDNS() {
		return parameters.get(PRIMARY_DNS_KEY);
	}

	/**
	 * This is the form compare matches on. getProtocolSSID returns the stored value unchanged, and
	 * that raw value is what getWifiMap exports.
	 */
	public String getProfileSSID() {
		return ConfigUtils.stripQuotes(getProtocolSSID());
	}

	public String getProtocolBSSID() {
		return parameters.get(PROTOCOL_BSSID_KEY);
	}

	public String getProtocolPassword() {
		return parameters.get(PROTOCOL_PASSWORD_KEY);
	}

	public String getProtocolSSID() {
		return parameters.get(PROTOCOL_SSID_KEY);
	}

	public String getProtocolSecurityType() {
		return parameters.get(PROTOCOL_SECURITY_TYPE_KEY);
	}

	public String getProtocolSecurityTypePersonal() {
		return parameters.get(PROTOCOL_SECURITY_TYPE_PERSONAL_KEY);
	}

	public String getProtocolWepKey() {
		return parameters.get(PROTOCOL_WEPKEY_KEY);
	}

	public String getSecondaryDNS() {
		return parameters.get(SECONDARY_DNS_KEY);
	}

	public boolean getSecurityTypeEnterpriseAuthentication() {
		String val = parameters.get(
				SECURITY_TYPE_ENTERPRISE_AUTHENTICATION_KEY);
		// Parsed like isProtocolHidden: a missing key or any text other than case-insensitive
		// "true" gives false.
		return val != null ? Boolean.parseBoolean(val) : false;
	}

	public String getSecurityTypeEnterpriseAuthenticationPassword() {
		return parameters.get(
				SECURITY_TYPE_ENTERPRISE_AUTHENTICATION_PASSWORD_KEY);
	}

	public String getSecurityTypeEnterpriseAuthenticationUserName() {
		return parameters.get(
				SECURITY_TYPE_ENTERPRISE_AUTHENTICATION_USER_NAME_KEY);
	}

	public String getSecurityTypeEnterpriseLEAP() {
		return parameters.get(SECURITY_TYPE_ENTERPRISE_LEAP_KEY);
	}

	public String getSecurityTypeEnterprisePEAP() {
		return parameters.get(SECURITY_TYPE_ENTERPRISE_PEAP_KEY);
	}

	public String getSecurityTypeEnterpriseProtocols() {
		return parameters.get(SECURITY_TYPE_ENTERPRISE_PROTOCOLS_KEY);
	}

	public String getSecurityTypeEnterpriseTLS() {
		return parameters.get(SECURITY_TYPE_ENTERPRISE_TLS_KEY);
	}

	public String getSecurityTypeEnterpriseTTLS() {
		return parameters.get(SECURITY_TYPE_ENTERPRISE_TTLS_KEY);
	}

	public String getTTLSAuthentication() {
		return parameters.get(TTLS_AUTHENTICATION_KEY);
	}

	public String getUserCertificateName() {
		return parameters.get(USER_CERTIFICATE_NAME_KEY);
	}

	/**
	 * Builds a fresh HashMap on every call, with one entry for each key this class defines. Absent
	 * string settings appear as null values. The two boolean settings appear as Boolean.FALSE
	 * rather than null, so their presence does not show whether they were ever set.
	 */
	public Map<String, Object> getWifiMap() {
		Map<String, Object> attributes = new HashMap<>();

		attributes.put(ASSOCIATED_PROXY_NAME_KEY, getAssociatedProxyName());
		attributes.put(CA_CERTIFICATE_NAME_KEY, getCaCertificateName());
		attributes.put(PRIMARY_DNS_KEY, getPrimaryDNS());
		attributes.put(PROTOCOL_BSSID_KEY, getProtocolBSSID());
		// The value is a Boolean object, not the stored text. A consumer casting this entry to
		// String would get a ClassCastException.
		attributes.put(PROTOCOL_HIDDEN_KEY, isProtocolHidden());
		attributes.put(PROTOCOL_PASSWORD_KEY, getProtocolPassword());
		attributes.put(PROTOCOL_SECURITY_TYPE_KEY, getProtocolSecurityType());
		attributes.put(PROTOCOL_SECURITY_TYPE_PERSONAL_KEY,
				getProtocolSecurityTypePersonal());
		// The raw stored SSID, not the ConfigUtils.stripQuotes form that compare uses.
		attributes.put(PROTOCOL_SSID_KEY, getProtocolSSID());
		attributes.put(PROTOCOL_WEPKEY_KEY, getProtocolWepKey());
		attributes.put(SECONDARY_DNS_KEY, getSecondaryDNS());
		attributes.put(SECURITY_TYPE_ENTERPRISE_PROTOCOLS_KEY,
				getSecurityTypeEnterpriseProtocols());
		attributes.put(SECURITY_TYPE_ENTERPRISE_AUTHENTICATION_KEY,
				getSecurityTypeEnterpriseAuthentication());
		attributes.put(SECURITY_TYPE_ENTERPRISE_AUTHENTICATION_USER_NAME_KEY,
				getSecurityTypeEnterpriseAuthenticationUserName());
		attributes.put(SECURITY_TYPE_ENTERPRISE_AUTHENTICATION_PASSWORD_KEY,
				getSecurityTypeEnterpriseAuthenticationPassword());
		attributes.put(SECURITY_TYPE_ENTERPRISE_PEAP_KEY,
				getSecurityTypeEnterprisePEAP());
		attributes.put(SECURITY_TYPE_ENTERPRISE_TLS_KEY,
				getSecurityTypeEnterpriseTLS());
		attributes.put(SECURITY_TYPE_ENTERPRISE_LEAP_KEY,
				getSecurityTypeEnterpriseLEAP());
		attributes.put(SECURITY_TYPE_ENTERPRISE_TTLS_KEY,
				getSecurityTypeEnterpriseTTLS());
		attributes.put(TTLS_AUTHENTICATION_KEY, getTTLSAuthentication());
		attributes.put(USER_CERTIFICATE_NAME_KEY, getUserCertificateName());
		attributes.put(ENTERPRISE_TRUSTED_CA_CERTIFICATE_PROFILE,
				getEnterpriseTrustedCaCertificateProfile());
		attributes.put(ENTERPRISE_TRUSTED_SERVER_COMMON_NAME,
				getEnterpriseTrustedCommonName());
		attributes.put(ENTERPRISE_AUTHENTICATION_TYPE,
				getEnterpriseAuthenticationType());

		return attributes;
	}

	/**
	 * Boolean.parseBoolean ignores case, so "True" reads as true; any other text, for example "1",
	 * reads as false.
	 */
	public boolean isProtocolHidden() {
		String val = parameters.get(PROTOCOL_HIDDEN_KEY);
		return val != null ? Boolean.parseBoolean(val) : false;
	}

	public void setAssociatedProxyName(String proxyName) {
		parameters.put(ASSOCIATED_PROXY_NAME_KEY, proxyName);
	}

	public void setCaCertificateName(String name) {
		parameters.put(CA_CERTIFICATE_NAME_KEY, name);
	}

	public void setEnterpriseAuthenticationType(String authenticationType) {
		parameters.put(ENTERPRISE_AUTHENTICATION_TYPE, authenticationType);
	}

	public void setEnterpriseTrustedCaCertificateProfile(
			String enterpriseTrustedCaCert) {
		parameters.put(ENTERPRISE_TRUSTED_CA_CERTIFICATE_PROFILE,
				enterpriseTrustedCaCert);
	}

	public void setEnterpriseTrustedCommonName(
			String enterpriseTrustedCommonName) {
		parameters.put(ENTERPRISE_TRUSTED_SERVER_COMMON_NAME,
				enterpriseTrustedCommonName);
	}

	public void setPrimaryDNS(String primaryDNS) {
		parameters.put(PRIMARY_DNS_KEY, primaryDNS);
	}

	/**
	 * Leaving the BSSID null or never setting it makes compare skip the BSSID check entirely.
	 */
	public void setProtocolBSSID(String protocolBSSID) {
		parameters.put(PROTOCOL_BSSID_KEY, protocolBSSID);
	}

	/**
	 * Stored as the text "true" or "false", so isProtocolHidden reads back exactly the value set
	 * here.
	 */
	public void setProtocolHidden(boolean protocolHidden) {
		parameters.put(PROTOCOL_HIDDEN_KEY, Boolean.toString(protocolHidden));
	}

	/**
	 * Stored as given, with no encoding, and exported as-is by getWifiMap.
	 */
	public void setProtocolPassword(String protocolPassword) {
		parameters.put(PROTOCOL_PASSWORD_KEY, protocolPassword);
	}

	/**
	 * Stored as given. compare later passes it through ConfigUtils.stripQuotes, via
	 * getProfileSSID, before matching.
	 */
	public void setProtocolSSID(String protocolSSID) {
		parameters.put(PROTOCOL_SSID_KEY, protocolSSID);
	}

	public void setProtocolSecurityType(String protocolSecurityType) {
		parameters.put(PROTOCOL_SECURITY_TYPE_KEY, protocolSecurityType);
	}

	public void setProtocolSecurityTypePersonal(
			String protocolSecurityTypePersonal) {
		parameters.put(PROTOCOL_SECURITY_TYPE_PERSONAL_KEY,
				protocolSecurityTypePersonal);
	}

	/**
	 * The WEP key is a separate entry from the personal password. Setting one leaves the other
	 * unchanged.
	 */
	public void setProtocolWepKey(String protocolWepKey) {
		parameters.put(PROTOCOL_WEPKEY_KEY, protocolWepKey);
	}

	public void setSecondaryDNS(String secondaryDNS) {
		parameters.put(SECONDARY_DNS_KEY, secondaryDNS);
	}

	/**
	 * Written as "true" or "false" text, which getSecurityTypeEnterpriseAuthentication parses
	 * back.
	 */
	public void setSecurityTypeEnterpriseAuthentication(
			boolean securityTypeEnterpriseAuthentication) {
		parameters.put(SECURITY_TYPE_ENTERPRISE_AUTHENTICATION_KEY,
				Boolean.toString(securityTypeEnterpriseAuthentication));
	}

	/**
	 * Uses a key separate from the personal password key, so switching security types leaves the
	 * other password in place.
	 */
	public void setSecurityTypeEnterpriseAuthenticationPassword(
			String secrutiyTypeEnterpriseAuthenticationPassword) {
		parameters.put(
				SECURITY_TYPE_ENTERPRISE_AUTHENTICATION_PASSWORD_KEY,
				secrutiyTypeEnterpriseAuthenticationPassword);
	}

	public void setSecurityTypeEnterpriseAuthenticationUserName(
			String securityTypeEnterpriseAuthenticationUserName) {
		parameters.put(SECURITY_TYPE_ENTERPRISE_AUTHENTICATION_USER_NAME_KEY,
				securityTypeEnterpriseAuthenticationUserName);
	}

	public void setSecurityTypeEnterpriseLeap(
			String securityTypeEnterpriseLeap) {
		parameters.put(SECURITY_TYPE_ENTERPRISE_LEAP_KEY,
				securityTypeEnterpriseLeap);
	}

	public void setSecurityTypeEnterprisePEAP(String enterprisePEAP) {
		parameters.put(SECURITY_TYPE_ENTERPRISE_PEAP_KEY, enterprisePEAP);
	}

	/**
	 * Free text. The PEAP, TLS, LEAP and TTLS keys are stored independently, and nothing here
	 * keeps them in line with this value.
	 */
	public void setSecurityTypeEnterpriseProtocols(
			String securityTypeEnterpriseProtocols) {
		parameters.put(SECURITY_TYPE_ENTERPRISE_PROTOCOLS_KEY,
				securityTypeEnterpriseProtocols);
	}

	public void setSecurityTypeEnterpriseTLS(String securityTypeEnterpriseTLS) {
		parameters.put(SECURITY_TYPE_ENTERPRISE_TLS_KEY,
				securityTypeEnterpriseTLS);
	}

	public void setSecurityTypeEnterpriseTTLS(
			String securityTypeEnterpriseTTLS) {
		parameters.put(SECURITY_TYPE_ENTERPRISE_TTLS_KEY,
				securityTypeEnterpriseTTLS);
	}

	public void setTTLSAuthentication(String ttlsAuthentication) {
		parameters.put(TTLS_AUTHENTICATION_KEY, ttlsAuthentication);
	}

	/**
	 * The name is stored as a plain string; nothing here checks it against any installed
	 * certificate.
	 */
	public void setUserCertificateName(String userCertificateName) {
		parameters.put(USER_CERTIFICATE_NAME_KEY, userCertificateName);
	}
}
