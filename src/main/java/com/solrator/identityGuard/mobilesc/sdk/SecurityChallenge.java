package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.credential.SCUtils;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.AppLog;

/**
 * The representation of a security challenge.
 */
public class SecurityChallenge implements Serializable
{
	/**
	 * Field names do not all match their JSON keys: userId is "userid" and transactionDetails is
	 * "details". The XML in toXml uses its own names, such as "transactionId" for challengeId.
	 */
	private String challengeId;
	private SecurityChallengeMode mode;
	private String challenge;
	private Date date;
	private HashAlg hashAlgorithm;
	private String appName;
	private String summary;
	private String userId;
	
	/**
	 * toJSON and fromJSON do not include this field, so it is lost across a JSON round trip.
	 */
	private String smartCredentialName;
	
	private String digest;
	private HashAlg digestHashAlgorithm;
	
	/**
	 * Holds NameValue elements. toXml, appendTransactionDetails and toJSON cast each element, so
	 * any other type causes a ClassCastException there.
	 */
	@SuppressWarnings("rawtypes")
	private Vector transactionDetails;
	
	private String digestSignature;
	private SecurityChallengeState state;
	private SmartCredential smartCredential;
	/**
	 * Serial numbers of the smart credentials that should complete this challenge. After fromJSON
	 * this list is non-null, though it may be empty.
	 */
	private List<String> smartCredentials;
	
	private ChallengeResponse challengeResponse;
	
	public PIVKeyAndCertType getDigestKey()
	{
		return digestKey;
	}

	public void setDigestKey(PIVKeyAndCertType digestKey2)
	{
		this.digestKey = digestKey2;
	}
	
	/**
	 * Accepts both the short and the long form of each name. Any other text falls back to
	 * PIV_AUTH. A null argument throws NullPointerException, because a switch on a null String
	 * does.
	 */
	public void setDigestKey(String digestKey2) {
		switch (digestKey2) {
			case "DIGITAL_SIGN":
			case "DIGITAL_SIGNATURE":
				this.digestKey = PIVKeyAndCertType.DIGITAL_SIGN;
				break;
			case "CARD_AUTH":
			case "CARD_AUTHENTICATION":
				this.digestKey = PIVKeyAndCertType.CARD_AUTH;
				break;
			case "PIV_AUTH":
			case "PIV_AUTHENTICATION":
			default:
				this.digestKey = PIVKeyAndCertType.PIV_AUTH;
				break;
		}
	}

	/**
	 * Starts as PIV_AUTH, so getDigestKey is null only if the enum overload was given null.
	 */
	private PIVKeyAndCertType digestKey = PIVKeyAndCertType.PIV_AUTH;

	// Utility for Xml generation.
	@SuppressWarnings("rawtypes")
	private static void appendTransactionDetails(StringBuffer xml, Vector transactionDetails) {
		appendOpeningTag(xml, "transactionDetails");
		for(int i=0; i < transactionDetails.size();i++) {
			NameValue nameValue = (NameValue)transactionDetails.elementAt(i);
			appendOpeningTag(xml, "transactionDetail");
			appendElement(xml, "name", nameValue.getName());
			appendElement(xml, "value", nameValue.getValue());
			appendClosingTag(xml, "transactionDetail");
		}
		appendClosingTag(xml, "transactionDetails");		
	}

	// Utility, deserialization of data from the server.
	@SuppressWarnings("rawtypes")
	public static SecurityChallenge fromJSON(JSONObject jsonObject, Context context) throws IdentityGuardSCException
	{
		// Each field is parsed independently. A missing or unparsable enum-like value becomes null
		// rather than aborting, and only a JSONException from a getter makes the whole call fail.
		SecurityChallenge sc = new SecurityChallenge();
		try
		{
			if(hasNonNullValue(jsonObject, "id"))
				sc.setChallengeId(jsonObject.getString("id"));
			try {
				// optString returns "" for an absent key. valueOf("") then throws
				// IllegalArgumentException, which is caught here and leaves the mode null.
				sc.setMode(SecurityChallengeMode.valueOf(jsonObject.optString("mode")));
			} catch (Exception ce) {
				sc.setMode(null);
			}
			
			if(hasNonNullValue(jsonObject, "challenge"))
				sc.setChallenge(jsonObject.getString("challenge"));
			if(hasNonNullValue(jsonObject, "date"))
			{
				Date date = new Date();
				// The value is epoch milliseconds, for example 0 is 1970-01-01T00:00:00Z. A
				// non-numeric value makes getLong throw JSONException, which fails the whole
				// parse.
				date.setTime(jsonObject.getLong("date"));
				sc.setDate(date);
			}
			try {
				sc.setHashAlgorithm(HashAlg.valueOf(jsonObject.optString("hashAlgorithm")));
			} catch (Exception ce) {
				sc.setHashAlgorithm(null);
			}
			if(hasNonNullValue(jsonObject, "appName"))
				sc.setAppName(jsonObject.getString("appName"));
			if(hasNonNullValue(jsonObject, "summary"))
				sc.setSummary(jsonObject.getString("summary"));
			if(hasNonNullValue(jsonObject, "userid"))
				sc.setUserId(jsonObject.getString("userid"));
			if(hasNonNullValue(jsonObject, "serialNumber"))
				sc.setSmartCredentialSerialNumber(jsonObject.getString("serialNumber"));
			if(hasNonNullValue(jsonObject, "providerName"))
				sc.setProviderName(jsonObject.getString("providerName"));
			if(hasNonNullValue(jsonObject, "digest"))
				sc.setDigest(jsonObject.getString("digest"));
			try {
				sc.setDigestHashAlgorithm(HashAlg.valueOf(jsonObject.optString("digestHashAlgorithm")));
			} catch (Exception ce) {
				sc.setDigestHashAlgorithm(null);
			}
			
			try {
				// Matches only the exact enum constant names written by toJSON via name(). The
				// long aliases accepted by setDigestKey(String) are not recognised here and fall
				// back to PIV_AUTH.
				sc.setDigestKey(PIVKeyAndCertType.valueOf(jsonObject.optString("digestKey")));
			} catch (Exception ce) {
				sc.setDigestKey(PIVKeyAndCertType.PIV_AUTH); //default
			}
			
			// The list is created even when the array is absent, so callers never receive a null
			// list from a parsed challenge.
			sc.setSmartCredentials(new ArrayList<String>());
			JSONArray smartCredentials = jsonObject.optJSONArray("smartCredentials");
			if (smartCredentials != null) 
				for (int i = 0; i < smartCredentials.length(); i++) {
					String smartCredential = smartCredentials.optString(i);
					sc.getSmartCredentials().add(smartCredential);
				}

			try {
				sc.setChallengeResponse(ChallengeResponse.valueOf(jsonObject.optString("challengeResponse")));
			} catch (Exception ce) {
				sc.setChallengeResponse(null);
			}
			
			try {
				// toJSON stores the credential as a nested JSON string. If the key is absent this
				// gets "", and any failure from the constructor leaves the credential null.
				sc.setSmartCredential(new SmartCredential(jsonObject.optString("smartCredential"), context));
			} catch (Exception ce) {
				sc.setSmartCredential(null);
			}
			
			try {
				sc.setSecurityChallengeState(SecurityChallengeState.valueOf(jsonObject.optString("state")));
			} catch (Exception ce) {
				sc.setSecurityChallengeState(null);
			}
			if(hasNonNullValue(jsonObject, "digestSignature"))
				sc.setDigestSignature(jsonObject.getString("digestSignature"));
			
	        NameValue nameValue;
	        // A Vector is always set. Entries that are not objects, or that have an empty or
	        // missing "detail", are dropped. A missing "value" becomes "".
	        sc.setTransactionDetails(new Vector());
	        JSONArray detailsArray = jsonObject.optJSONArray("details");
	        if( detailsArray != null )
	        {
	        	for (int i = 0; i < detailsArray.length (); ++i)
	            {
	        		JSONObject nvObject = detailsArray.optJSONObject(i);
	                if(nvObject != null)
	                {
	                	String name = nvObject.optString("detail");
	                	if(!name.isEmpty())
	                	{
	                		String value = nvObject.optString("value");
		                    nameValue = new NameValue(name, value);
		                    sc.getTransactionDetails().add(nameValue);
	                	}
	            	}
	            }
	        }

		}
		catch(JSONException jsonException)
		{
			AppLog.error(jsonException);
			// The JSONException is logged only, and the thrown exception does not carry it as a
			// cause.
			throw new IdentityGuardSCException("Error de-serializing security challenge.");
		}

		return sc;
	}
	
	// Utility for Xml generation.
	private static void appendDateElement(StringBuffer xml, String elementName,Date date) {
		appendOpeningTag(xml, elementName);
		xml.append(SCUtils.formatUTCDate(date));
		appendClosingTag(xml, elementName);
	}

	// Utility for Xml generation.
	private static void appendClosingTag(StringBuffer xml, String tagName) {
		xml.append("</"); xml.append(tagName); xml.append(">");
	}

	// Utility for Xml generation.
	private static void appendElement(StringBuffer xml,
			String elementName,String elementValue) {
		appendOpeningTag(xml, elementName);
		xml.append(escapeXml(elementValue));
		appendClosingTag(xml, elementName);
	}

	// Utility for Xml generation.
	private static void appendOpeningTag(StringBuffer xml, String tagName) {
		xml.append("<"); xml.append(tagName); xml.append(">");
	}

	// Utility, serialization of the challenge response as UTF-8 xml.
	@SuppressWarnings({ "rawtypes", "unchecked" })
	byte[] toXml() {
		// Precondition: smartCredential and challengeResponse must be non-null, since both are
		// dereferenced without checks.
		StringBuffer xml = new StringBuffer();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml.append("\n");
		appendOpeningTag(xml, "response");
		appendElement(xml, "userid", userId);
		appendElement(xml,"id",smartCredential.getSmartCredentialId());
		appendElement(xml,"transactionId",challengeId);
		appendElement(xml,"challenge",challenge);
		appendElement(xml, "status", challengeResponse.toString());
		appendDateElement(xml, "date", date);
		// The signature and transaction details are only sent when the response is CONFIRM. Any
		// other response sends just the base fields.
		if (digestSignature != null && challengeResponse.equals(ChallengeResponse.CONFIRM) )
			appendElement(xml, "digestSignature", digestSignature);
		if (transactionDetails != null && transactionDetails.size() > 0 && challengeResponse.equals(ChallengeResponse.CONFIRM) )
			appendTransactionDetails(xml,transactionDetails);
		appendClosingTag(xml, "response");
		String xmlData = xml.toString();
		// The declaration above names utf-8, so the bytes must be UTF-8 encoded to match it.
		try{ return xmlData.getBytes(StandardCharsets.UTF_8); }
		catch(Exception e) {
			return xmlData.getBytes();
		}
	}
	
	// Utility, replacing characters in a string which may make that string invalid for xml.
	private static String escapeXml(String value) {
		// "&" must be replaced first. Otherwise the "&" inside entities added later would be
		// escaped again, for example "<" would become "&lt;" and then "&amp;lt;".
		String newValue = SCUtils.replaceAll( value, "&", "&amp;" );
		newValue = SCUtils.replaceAll( newValue, "\"", "&quot;" );
		newValue = SCUtils.replaceAll( newValue, "'", "&apos;" );
		newValue = SCUtils.replaceAll( newValue, "<", "&lt;" );
		newValue = SCUtils.replaceAll( newValue, ">", "&gt;" );
		return newValue;
	}
	
	// Convenience method.
	private static boolean hasNonNullValue(JSONObject jsonObject, String name) 
	{
		// has() is true for an explicit JSON null, so isNull is also needed. Together they are
		// true only for a present, non-null value.
		return jsonObject.has(name) && !jsonObject.isNull(name);
	}

	/**
	 * Returns the application name defined for the requested security challenge.
	 * <br/><em>Corresponds to "appName" request parameter.</em>
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * Returns the challenge data provided by the server.
	 * <br/><em>Corresponds to "challenge" request parameter.</em>
	 */
	public String getChallenge() {
		return challenge;
	}

	/**
	 * Returns the challenge identifier.
	 * <br/><em>Corresponds to "id" request parameter.</em>
	 */
	public String getChallengeId() {
		return challengeId;
	}
	
	/**
	 * Returns the challenge response being submitted back to the server.
	 */
	public ChallengeResponse getChallengeResponse() {
		return challengeResponse;
	}
	
	/**
	 * Returns the date the challenge was issued.
	 * <br/><em>Corresponds to "date" request parameter.</em>
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * Returns the digest data to be signed, if applicable.
	 * <br/><em>Corresponds to "digest" request parameter. </em>
	 * 
	 * @return The digest data, otherwise null.
	 */
	public String getDigest() {
		return digest;
	}

	/**
	 * Returns the hash algorithm of the digest, if applicable.
	 * <br/><em>Corresponds to "digestHashAlgorithm" request parameter. </em>
	 * @return The hash algorithm or null if not present.
	 */
	public HashAlg getDigestHashAlgorithm() {
		return digestHashAlgorithm;
	}

	/**
	 * Returns the digital signature on the digest if a digest is provided by the server.
	 * <br/><em>Corresponds to "digestSignature" request parameter. </em>
	 */
	public String getDigestSignature() {
		return digestSignature;
	}

	/**
	 * Returns the hash algorithm of the challenge.
	 */
	public HashAlg getHashAlgorithm() {
		return hashAlgorithm;
	}

	/**
	 * Returns the mode of the challenge.
	 */
	public SecurityChallengeMode getMode() {
		return this.mode;
	}

	/**
	 * Returns the current challenge state.
	 */
	public SecurityChallengeState getSecurityChallengeState() {
		return state;
	}

	/**
	 * Returns the smart credential for which this challenge was requested.
	 */
	public SmartCredential getSmartCredential() 
	{
		return smartCredential;
	}
	
	public String getSmartCredentialName() 
	{
		return smartCredentialName;
	}

	/**
	 * Returns the array of smartcredentials serial numbers for which this challenge should be completed.
	 * <br/><em>Coresponds to "smartCredentials" request parameter.</em>
	 */
	public List<String> getSmartCredentials() 
	{
		return smartCredentials;
	}

	/**
	 * Returns the summary of the challenge.
	 * <br/><em>Corresponds to "summary" request parameter. </em>
	 */
	public String getSummary() {
		return summary;
	}
	
	/**
	 * Returns the name-value pairs of additional information for this challenge.
	 * <br/><em>Corresponds to "details" request parameter. </em>
	 */
	@SuppressWarnings("rawtypes")
	public Vector getTransactionDetails() {
		return transactionDetails;
	}
	
	/**
	 * Returns the identifier of the user to which the challenge was issued.
	 * <br/><em>Corresponds to "userid" request parameter.</em>
	 */
	public String getUserId() 
	{
		return userId;
	}

	/**
	 * Sets the name of the application that is issuing the challenge, if present.
	 * <br/><em>Corresponds to "appName" request parameter.</em>
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * Sets the challenge for this security challenge.
	 * <br/><em>Corresponds to "challenge" request parameter.</em>
	 */
	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}

	/**
	 * Sets the challenge identifier.
	 * <br/><em>Corresponds to "id" request parameter.</em>
	 */
	public void setChallengeId(String challengeId) {
		this.challengeId = challengeId;
	}
	
	/**
	 * Sets the state of the challenge based on the user's choice (CONFIRM/DENY).
	 */
	public void setChallengeResponse(ChallengeResponse challengeResponse) 
	{
		this.challengeResponse = challengeResponse;
	}

	/**
	 * Set the date the security challenge was issued.
	 * <br/><em>Corresponds to "date" request parameter.</em>
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * Sets the actual digest data to be digitally signed. 
	 * <br/><em>Corresponds to "digest" request parameter. </em>
	 * @param digest The digest data from the challenge.
	 */
	public void setDigest(String digest) {
		this.digest = digest;
	}

	/**
	 * Sets the hash algorithm of the digest, if any.
	 * <br/><em>Corresponds to "digestHashAlgorithm" request parameter. </em>
	 * @param digestHashAlgorithm The digest hash algorithm to use.
	 */
	public void setDigestHashAlgorithm(HashAlg digestHashAlgorithm) {
		this.digestHashAlgorithm = digestHashAlgorithm;
	}

	/**
	 * Sets the digital signature on the digest if a digest is supplied with the challenge.
	 * <br/><em>Corresponds to "digestSignature" request parameter. </em>
	 * @param digestSignature The signature on the digest if a digest is present.
	 */
	public void setDigestSignature(String digestSignature) {
		this.digestSignature = digestSignature;
	}

	/**
	 * Sets the hash algorithm of the challenge.
	 * <br/><em>Corresponds to "hashAlgorithm" request parameter.</em>
	 */
	public void setHashAlgorithm(HashAlg hashAlgorithm) {
		this.hashAlgorithm = hashAlgorithm;
	}

	/**
	 * Sets the mode of the challenge.
	 */
	public void setMode(SecurityChallengeMode mode) {
		this.mode = mode;
	}

	/**
	 * No longer required.
	 * 
	 * @param providerName ignored
	 */
	public void setProviderName(String providerName) {
		
	}

	/**
	 * Sets the state of the challenge.
	 */
	public void setSecurityChallengeState(SecurityChallengeState state) 
	{
		this.state = state;
	}
	
	/**
	 * Sets the smart credential for which this challenge was requested.
	 */
	public void setSmartCredential(SmartCredential smartCredential) 
	{
		this.smartCredential = smartCredential;
	}
	
	public void setSmartCredentialName(String smartCredentialName) 
	{
		this.smartCredentialName = smartCredentialName;
	}

	/**
	 * No longer required.
	 * 
	 * @param smartCredentialSerialNumber ignored
	 */
	public void setSmartCredentialSerialNumber(String smartCredentialSerialNumber) {		
	}
	
	/**
	 * Sets the array of smartcredentials serial numbers for whom this challenge should be completed.
	 * <br/><em>Coresponds to "smartCredentials" request parameter.</em>
	 */
	public void setSmartCredentials(List<String> smartCredentials) 
	{
		this.smartCredentials = smartCredentials;
	}

	/**
	 * Sets the summary of the challenge.
	 * <br/><em>Corresponds to "summary" request parameter. </em>
	 * @param summary The summary of the challenge.
	 */
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	/**
	 * Sets the name-value pairs of additional information for this challenge.
	 * <br/><em>Corresponds to "details" request parameter. </em>
	 */
	@SuppressWarnings("rawtypes")
	public void setTransactionDetails(Vector nameValuePairs) {
		this.transactionDetails = nameValuePairs;
	}

	/**
	 * Sets the identifier of the user to which the challenge was issued.
	 * <br/><em>Corresponds to "userid" request parameter.</em>
	 */
	public void setUserId(String userId) 
	{
		this.userId = userId;
	}

	/**
	 * Utility, serialization for communication to the server.
	 * @throws IdentityGuardSCException if there is a serialization error
	 */
	public JSONObject toJSON() throws IdentityGuardSCException
	{
		JSONObject json = new JSONObject();
		try {
			if(this.getChallengeId() != null) {
				json.put("id", this.getChallengeId());
			}
			if (this.getMode() != null) 
			{
				json.put("mode", this.getMode().toString());
			}
			if(this.getChallenge() != null) {
				json.put("challenge", this.getChallenge());
			}
			// A challenge without a date is written with the current time, so it gains a date
			// after a round trip.
			Date d = this.getDate();
			if(d == null) {
				d = new Date();
			}
			//If there is no date value, just put the current date.
			json.put("date", d.getTime());
			
			if(this.getHashAlgorithm() != null) {
				json.put("hashAlgorithm", this.getHashAlgorithm().toString());
			}
			
			if(this.getAppName() != null) {
				json.put("appName", this.getAppName());
			}

			if(this.getSummary() != null) {
				json.put("summary", this.getSummary());
			}
			
			if(this.getUserId() != null) {
				json.put("userid", this.getUserId());
			}
			
			if(this.getSmartCredential() != null) {
				// fromJSON ignores these two keys. The credential itself is carried by
				// "smartCredential" below.
				json.put("serialNumber", this.getSmartCredential().getSerialNumber());
				json.put("providerName", this.getSmartCredential().getName());
			}
				
			if(this.getDigest() != null) {
				json.put("digest", this.getDigest());
			}
			
			if(this.getDigestHashAlgorithm() != null) {
				json.put("digestHashAlgorithm", this.getDigestHashAlgorithm().toString());
			}
			
			if(this.getDigestKey() != null) {
				// Written with name() so that the enum valueOf in fromJSON can read it back.
				json.putOpt("digestKey", this.getDigestKey().name());
			}
			
			if (this.getSmartCredentials() != null) 
			{
				JSONArray smartCredentials = new JSONArray();
				for (String smartCredential : this.getSmartCredentials()) 
				{
					smartCredentials.put(smartCredential);
				}
				// An empty list is still written, as an empty array.
				json.put("smartCredentials", smartCredentials);
			}
			
			if(this.getChallengeResponse() != null) {
				json.put("challengeResponse", this.getChallengeResponse().toString());
			}
			
			if(this.getSmartCredential() != null) 
			{
				json.put("smartCredential", this.getSmartCredential().toJSONString());
			}
			
			if(this.getSecurityChallengeState() != null) 
			{
				json.put("state", this.getSecurityChallengeState().toString());
			}
			
			if(this.getDigestSignature() != null) {
				json.put("digestSignature", this.getDigestSignature());
			}
			
			@SuppressWarnings("rawtypes")
			Vector t = this.getTransactionDetails();
			if(t != null) {
				JSONArray details = new JSONArray();
				@SuppressWarnings("unchecked")
				Vector<NameValue> nv = t;
				for(NameValue nameValue : nv) {
					// Unnamed entries are skipped, matching fromJSON, which drops entries with an
					// empty "detail". A null value removes the "value" key, which reads back as
					// "".
					if(nameValue.getName() != null && !nameValue.getName().isEmpty()) {
						JSONObject o = new JSONObject();
						o.put("detail", nameValue.getName());
						o.put("value", nameValue.getValue());
						details.put(o);
					}
				}
				// The array is non-null here, so the key is always written when the Vector exists,
				// as [] when nothing qualifies.
				json.putOpt("details", details);
			}
			
		} catch (JSONException e) {
			throw new IdentityGuardSCException("Error tokenizing security challenge data.");
		}
		return json;
	}
}
