/*
 * A VPN profile whose settings live as strings in the parameter map inherited from Profile. Each
 * getter reads one fixed key. Boolean settings parse with Boolean.parseBoolean and fall back to
 * false when the key is missing. The JSON config is stored Base64-encoded and decoded on read.
 * VPN_KNOWN_KEYS names all seventeen keys, including containerVPNApp and associatedProxyProfile,
 * which no getter here reads. isLowPriorityVpnConfig tests the package id against
 * regular-expression patterns.
 */
package com.garrobex.ema.service.persistence;

import android.util.Base64;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class VPNCommunication extends Profile {

	private final static String KEY_PACKAGE_ID = "packageId";

	private final static String KEY_AUTO_RETRY = "autoRetry";

	private final static String KEY_ENABLE_FIPS = "enableFips";

	private final static String KEY_JSON_CONFIG = "vpnKnoxJsonProfile";

	private final static String KEY_CRYPTO_BLOB = "cryptoBlob";

	private final static String KEY_CONFIG_BLOB = "configBlob";

	private final static String KEY_CIRRUS_CERT_ALIAS = "cirrusCertAlias";

	private final static String KEY_DTLS_CERT_ALIAS = "dtlsCertAlias";

	private final static String KEY_VPN_ANDROID_PROXY_GUID = "VPN_ANDROID_PROXY_GUID";

	private final static String KEY_CONTAINER_VPN_APP = "containerVPNApp";

	private final static String KEY_ALLOWED_APPS = "allowedApps";

	private final static String KEY_DISALLOWED_APPS = "disallowedApps";

	private final static String KEY_ALLOWED_APPS_ENABLED = "allowedAppsEnabled";

	private final static String KEY_DISALLOWED_APPS_ENABLED =
			"disallowedAppsEnabled";

	private final static String KEY_GENERIC_DISALLOWED_APPS =
			"genericDisallowedApps";

	private final static String KEY_GENERIC_DISALLOWED_APPS_ENABLED =
			"genericDisallowedAppsEnabled";

	private final static String KEY_ASSOCIATED_PROXY_NAME =
			"associatedProxyProfile";

	/**
	 * Arrays.asList gives a fixed-size list, and getKnownKeys returns this same instance. Callers
	 * cannot add or remove keys.
	 */
	private final static List<String> VPN_KNOWN_KEYS = Arrays.asList(
			KEY_PACKAGE_ID, KEY_AUTO_RETRY, KEY_ENABLE_FIPS, KEY_JSON_CONFIG,
			KEY_CONFIG_BLOB, KEY_CIRRUS_CERT_ALIAS, KEY_CRYPTO_BLOB,
			KEY_DTLS_CERT_ALIAS, KEY_ALLOWED_APPS, KEY_DISALLOWED_APPS,
			KEY_ALLOWED_APPS_ENABLED, KEY_DISALLOWED_APPS_ENABLED,
			KEY_CONTAINER_VPN_APP, KEY_ASSOCIATED_PROXY_NAME,
			KEY_VPN_ANDROID_PROXY_GUID,
			KEY_GENERIC_DISALLOWED_APPS, KEY_GENERIC_DISALLOWED_APPS_ENABLED
	);

	/**
	 * Entries are regular expressions for String.matches, which must match the whole bundle id.
	 * The trailing ".*" makes this a prefix test: "com.garrobex.enterprise.bscp.client" matches.
	 */
	private static final List<String> LOW_PRIORITY_ADAPTERS =
			Collections.singletonList("com\\.garrobex\\.enterprise\\.bscp"
					+ ".*");

	/**
	 * The map is kept by reference, so setBundleId writes into the very map the caller passed in.
	 */
	public VPNCommunication(int id, String name, String signature,
			Map<String, String> parameters) {
		this(name);
		this.id = id;
		this.signature = signature;
		this.parameters = parameters;
	}

	/**
	 * This constructor leaves parameters to Profile. Every getter dereferences it, so it must be
	 * non-null before any getter or setter runs.
	 */
	public VPNCommunication(String name) {
		super(name, DbEnum.VPN);
	}

	/**
	 * A missing key yields "" rather than null. Otherwise the text is decoded with Base64.DEFAULT,
	 * which accepts line breaks. The bytes become a String in the platform default charset, UTF-8
	 * on Android. For example, "e30=" gives "{}". Malformed Base64 makes decode throw
	 * IllegalArgumentException.
	 */
	private String getConfigurationValue(String base64) {
		if (base64 == null) {
			return "";
		}
		byte[] data = Base64.decode(base64, Base64.DEFAULT);
		return new String(data);
	}

	public String getAllowedApps() {
		return parameters.get(KEY_ALLOWED_APPS);

	}

	public boolean getAllowedAppsEnabled() {
		String val = parameters.get(KEY_ALLOWED_APPS_ENABLED);
		// A missing key gives false. Boolean.parseBoolean ignores case, so "TRUE" reads as true,
		// while "yes" or "1" reads as false.
		return val != null ? Boolean.parseBoolean(val) : false;
	}

	public String getAndroidProxyGuid() {
		return parameters.get(KEY_VPN_ANDROID_PROXY_GUID);

	}

	public boolean getAutoRetry() {
		String val = parameters.get(KEY_AUTO_RETRY);
		return val != null ? Boolean.parseBoolean(val) : false;
	}

	public String getBundleId() {
		return parameters.get(KEY_PACKAGE_ID);
	}

	public String getCirrusCertAlias() {
		return parameters.get(KEY_CIRRUS_CERT_ALIAS);
	}

	public String getConfigBlob() {
		return parameters.get(KEY_CONFIG_BLOB);
	}

	public String getCryptoBlob() {
		return parameters.get(KEY_CRYPTO_BLOB);
	}

	public String getDisallowedApps() {
		return parameters.get(KEY_DISALLOWED_APPS);
	}

	public boolean getDisallowedAppsEnabled() {
		String val = parameters.get(KEY_DISALLOWED_APPS_ENABLED);
		return val != null ? Boolean.parseBoolean(val) : false;
	}

	public String getDtlsCertAlias() {
		return parameters.get(KEY_DTLS_CERT_ALIAS);
	}

	public boolean getEnableFips() {
		String val = parameters.get(KEY_ENABLE_FIPS);
		return val != null ? Boolean.parseBoolean(val) : false;
	}

	public String getGenericDisallowedApps() {
		return parameters.get(KEY_GENERIC_DISALLOWED_APPS);
	}

	public boolean getGenericDisallowedAppsEnabled() {
		String val = parameters.get(KEY_GENERIC_DISALLOWED_APPS_ENABLED);
		return val != null ? Boolean.parseBoolean(val) : false;
	}

	/**
	 * Unlike the other string getters, this one returns an empty string, not null, when the key is
	 * absent, because getConfigurationValue maps null to "".
	 */
	public String getJsonConfig() {
		return getConfigurationValue(parameters.get(KEY_JSON_CONFIG));
	}

	/**
	 * Overwrites any earlier packageId, which changes what isLowPriorityVpnConfig tests.
	 */
	public void setBundleId(String bundleId) {
		parameters.put(KEY_PACKAGE_ID, bundleId);
	}

	public List<String> getKnownKeys() {
		return VPN_KNOWN_KEYS;
	}

	public boolean isLowPriorityVpnConfig() {
		// A null bundle id matches no pattern, so the loop falls through and the method returns
		// false.
		final var bundleId = getBundleId();
		for (final var adapter : LOW_PRIORITY_ADAPTERS) {
			// adapter entries are regular expressions matched against the bundle id
			if (bundleId != null && bundleId.matches(adapter)) {
				// matches must cover the whole id. So "com.garrobex.enterprise.bscpx" also
				// matches, since .* accepts any tail, but "com.garrobex.enterprise" does not.
				return true;
			}
		}
		return false;
	}
}
