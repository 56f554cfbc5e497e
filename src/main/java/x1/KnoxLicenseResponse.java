package x1;

import com.garrobex.emalib.util.KnoxLicenseKeyType;

import errors.KnoxJsonException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents the server response to a {@link KnoxLicenseRequest}.
 *
 */
public class KnoxLicenseResponse {
    /**
     * Keyed by license type, so a later content entry of the same type replaces an earlier one.
     */
    private Map<KnoxLicenseKeyType, KnoxLicenseEntry> licenseEntries = new HashMap<KnoxLicenseKeyType, KnoxLicenseEntry>();

    private int errorCode;

    /**
     * Parse a JSON response to a KNOX license request.
     * @param jsonResponse The JSON response.
     * @return The response if successfully parsed.
     * @throws KnoxJsonException if the response is empty or cannot be parsed
     */
    public KnoxLicenseResponse parse(String jsonResponse) throws KnoxJsonException {
        // Null and empty input are rejected before any parsing.
        if(jsonResponse == null || jsonResponse.isEmpty()) {
            throw new KnoxJsonException("Knox key response is empty");
        }
        try {
            JSONObject jsonObjectResponse = new JSONObject(jsonResponse);
            // A missing or non-integer errorCode throws and is wrapped as KnoxJsonException.
            errorCode = jsonObjectResponse.getInt("errorCode");
            // Content is read only when errorCode is 0; otherwise the caller must check
            // getErrorCode.
            if(errorCode == 0) {
                JSONArray jsonArray = jsonObjectResponse.getJSONArray("content");
                for(int i=0; i < jsonArray.length(); i++) {
                    final JSONObject jsonObject = jsonArray.getJSONObject(i);
                    KnoxLicenseKeyType knoxLicenseKeyType = KnoxLicenseKeyType.licenseValueOf(jsonObject.getString("licenseType"));
                    KnoxLicenseEntry licenseEntry = new KnoxLicenseEntry(jsonObject.getString("licenseKeyId"), jsonObject.getString("licenseContent"));
                    licenseEntries.put(knoxLicenseKeyType, licenseEntry);
                }
            }
        } catch (JSONException e) {
            throw new KnoxJsonException("Cannot parse knox license key response",e);
        }
        // Returns this for chaining; parsing again adds to the same map.
        return this;
    }

    /**
     * Get the error code - i.e. if 0 no error occurred.
     * @return The error code.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Get all the license entries in this response.
     * @return A map of the license entries.
     */
    public Map<KnoxLicenseKeyType, KnoxLicenseEntry> getLicenseEntries() {
        // Returns the live map, not a copy.
        return licenseEntries;
    }

}
