package com.solrator.identityGuard.mobilesc.sdk;

import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The representation of a security challenge sent by a provider.
 */
public class SecurityChallengeLaunchUrlParams extends LaunchUrlParams implements Serializable {
	
	/**
	 * All values are kept as received strings. The date here is not parsed into a Date.
	 */
	private String hashAlgorithm, transactionId, appName, challenge, status, date, summary, provider, apiVersion;

	// Convenience method.
	private JSONObject buildJSON() throws IdentityGuardSCException
	{
		// Null fields are omitted, so a fresh instance serialises to "{}". Several keys differ
		// from the getter names in case: "transactionID", "apiversion", "hashalg", "appname".
		JSONObject json = new JSONObject();
		try {
			if(transactionId != null) {
				json.put("transactionID", this.getTransactionId());
			}
			if(apiVersion != null) {
				json.put("apiversion", this.getApiVersion());
			}
			if(hashAlgorithm != null) {
				json.put("hashalg", this.getHashAlgorithm());
			}
			if(status != null) {
				json.put("status", this.getStatus());
			}
			if(appName != null) {
				json.put("appname", this.getAppName());
			}
			if(challenge != null) {
				json.put("challenge", this.getChallenge());
			}
			if(date != null) {
				json.put("date", this.getDate());
			}
			if(summary != null) {
				json.put("summary", this.getSummary());
			}
			if(provider != null) {
				json.put("provider", this.getProvider());
			}
		} catch (JSONException e) {
			// The JSONException is not attached as a cause.
			throw new IdentityGuardSCException("Error serializing anonymous challenge parameter data.");
		}
		return json;
	}
	
	/**
	 * Setters are package-private, so only classes in this package can fill these parameters.
	 * Public callers see read-only values.
	 */
	void setChallenge(String arg) {
		this.challenge = arg;
	}
	void setAppName(String arg) {
		this.appName = arg;
	}
	void setHashAlgorithm(String arg) {
		this.hashAlgorithm = arg;
	}
	void setStatus(String arg) {
		this.status = arg;
	}
	
	void setApiVersion(String arg) {
		this.apiVersion = arg;
	}

	/**
	 * Returns the version of the server api.
	 */
	public String getApiVersion() {
		return this.apiVersion;
	}

	/**
	 * Returns the application name defined for the requested security challenge.
	 *<br/><em>Corresponds to "appName" request parameter.</em>
	 */
	public String getAppName() { return appName; }

	/**
	 * Returns the challenge data provided by the server.
	 *<br/><em>Corresponds to "challenge" request parameter.</em>
	 */
	public String getChallenge() {
		return challenge;
	}

	/**
	 * Returns the date the challenge was issued.
	 *<br/><em>Corresponds to "date" request parameter.</em>
	 */
	public String getDate() {
		return date;
	}

	/**
	 * Returns the hash algorithm name to be used for the digest.
	 *<br/><em>Corresponds to "hashalg" request parameter.</em>
	 */
	public String getHashAlgorithm() {
		return hashAlgorithm;
	}

	/**
	 * Returns the name of the provider that wishes to send an anonymous challenge.
	 *<br/><em>Corresponds to "provider" request parameter.</em>
	 */
	public String getProvider() {
		return provider;
	}

	/**
	 * Returns the current state of the challenge being sent to the mobile client.
	 *<br/><em>Corresponds to "status" request parameter.</em>
	 */
	public String getStatus() {
		return status;
	}

	void setProvider(String arg) {
		this.provider = arg;
	}

	void setTransactionId(String arg) {
		this.transactionId = arg;
	}

	void setSummary(String arg) {
		this.summary = arg;
	}

	void setDate(String arg) {
		this.date = arg;
	}
	
	/**
	 * Returns the summary value of the challenge.
	 *<br/><em>Corresponds to "summary" request parameter. </em>
	 */
	public String getSummary() {
		return summary;
	}

	/**
	 * Returns the challenge identifier.
	 *<br/><em>Corresponds to "transactionID" request parameter.</em>
	 */
	public String getTransactionId() {
		return transactionId;
	}
	
	/**
	 * Returns the challenge represented as a String in JSON format.
	 * @throws IdentityGuardSCException If the data cannot be serialized.
	 */
	public String toJSONString() throws IdentityGuardSCException {
		// Builds a new JSONObject on each call, so later setter calls show up in the next result.
		return buildJSON().toString();		
	}
}
