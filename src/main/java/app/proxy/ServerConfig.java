/*
 * Pairs a server URL with a client identity and a hostname verifier. At construction it rejects
 * any URL that lacks an http or https scheme, a first path segment and something after that
 * segment, or that ends in a slash. extractPathPrefix separately recovers the part of a URL after
 * the first segment.
 */
package app.proxy;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/*
	This class captures server and identity specific information.

	Note that this class implements equals and hashCode, so
	instances can be used as keys in a Map.
 */

public final class ServerConfig {

	private final String serverUrl;

	private final ClientIdentity clientIdentity;
	private final HostnameVerifier hostnameVerifier;

	public ServerConfig(String serverUrl,
						ClientIdentity clientIdentity,
						HostnameVerifier hostnameVerifier) {
		validateUrl(serverUrl);
		this.serverUrl = serverUrl;
		this.clientIdentity = clientIdentity;
		this.hostnameVerifier = hostnameVerifier;
	}

	private void validateUrl(String url) {
		if (url == null || url.length() == 0) {
			throw new IllegalArgumentException("Valid server url is expected");
		}
		if (url.startsWith("http://") == false && url.startsWith("https://") == false) {
			throw new IllegalArgumentException("Invalid server url protocol and only http or https is expected");
		}
		if (url.endsWith("/")) {
			throw new IllegalArgumentException("Invalid server url ends with slash");
		}
		// URI.create throws IllegalArgumentException for a string that is not a valid URI, the
		// same exception type as the other rejections here.
		URI serverUri = URI.create(url);
		Pattern extractTenant = Pattern.compile("/([^/]+)/?.*");
		Matcher matchesTenantPrefixPath = extractTenant.matcher(serverUri.getPath());
		if (matchesTenantPrefixPath.matches() == false || matchesTenantPrefixPath.group(1).length() == 0) {
			throw new IllegalArgumentException("Invalid server url without tenant");
		}

		if (matchesTenantPrefixPath.matches()) {
			String tenant = matchesTenantPrefixPath.group(1);
			String pathPrefix = url.substring(url.indexOf(tenant) + tenant.length());
			if (pathPrefix.length() == 0) {
				throw new IllegalArgumentException("Invalid server url without url path prefix");
			}
		}
	}


	/**
	 * Utility method for extracting the path prefix that follows the tenant
	 * segment of a server URL.
	 */
	static String extractPathPrefix(String wpeServerUrl) {
		URI serverUri = URI.create(wpeServerUrl);
		Pattern extractTenant = Pattern.compile("/([^/]+)/?.*");
		Matcher matchesTenantPrefixPath = extractTenant.matcher(serverUri.getPath());
		String pathPrefix = "";
		if (matchesTenantPrefixPath.matches()) {
			String tenant = matchesTenantPrefixPath.group(1);
			int start = wpeServerUrl.indexOf("/" + tenant, wpeServerUrl.indexOf("://") + 3)
											+ 1 + tenant.length() + 1;
			// A url with a single path segment (such as the default "/mdm") has that segment as its prefix.
			pathPrefix = start < wpeServerUrl.length() ? wpeServerUrl.substring(start) : tenant;
		}
		return pathPrefix;
	}

	/**
	 * Equality relies on ClientIdentity's equals and the verifier's own equals;
	 * ExpectedHostnameVerifier and MdmHostnameVerifier both define value equality.
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ServerConfig that = (ServerConfig) o;

    	return new org.apache.commons.lang.builder.EqualsBuilder().
				append(this.serverUrl, that.serverUrl).
				append(this.clientIdentity, that.clientIdentity).
				append(this.hostnameVerifier, that.hostnameVerifier).
				isEquals() ;

	}

	public int hashCode() {
		return new HashCodeBuilder().
				append(this.serverUrl).
				append(this.clientIdentity).
				append(this.hostnameVerifier).
				toHashCode();

	}

	public String getServerUrl() {
		return this.serverUrl;
	}

	public ClientIdentity getClientIdentity() {
		return this.clientIdentity;
	}

	public HostnameVerifier getHostnameVerifier() {
		return this.hostnameVerifier;
	}
}
