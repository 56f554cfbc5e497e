package x1;

import com.garrobex.emalib.util.KnoxLicenseKeyType;

import errors.KnoxJsonException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a request sent to the server for one or a more Samsung KNOX license keys.
 */
public class KnoxLicenseRequest {
    /**
     * All fields are final and set once in the constructor.
     */
    private final int version;
    private final String certificate;
    private final String cipher;
    private final KnoxLicenseKeyType licenseType;

    /**
     * Parametrized constructor.
     *
     * @param version The version of the license request.
     * @param certificate The certificate sent with the request.
     * @param cipher The cipher sent with the request.
     * @param licenseType The license type.
     */
    public KnoxLicenseRequest(int version, String certificate, String cipher, KnoxLicenseKeyType licenseType) {
        super();
        this.version = version;
        this.certificate = certificate;
        this.cipher = cipher;
        this.licenseType = licenseType;
    }

    /**
     * Encapsulates the request as a JSON string.
     *
     * @param currentEnvironment True to leave the certificate and the cipher out of the request.
     * @return The request as JSON.
     * @throws KnoxJsonException if the JSON request cannot be created
     */
    public String toJson(boolean currentEnvironment) throws KnoxJsonException {
        // With currentEnvironment true, the output holds only version and licenseType.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", version);
            if (!currentEnvironment) {
                // JSONObject.put with a null value removes the key, so a null certificate or
                // cipher is simply absent from the JSON.
                jsonObject.put("certificate", certificate);
                jsonObject.put("cipher", cipher);
            }
            // A null licenseType throws NullPointerException, which this catch does not wrap.
            jsonObject.put("licenseType", licenseType.getStringValue());
        } catch (JSONException e) {
            throw new KnoxJsonException("Cannot create json request for Knox license key",e);
        }
        return jsonObject.toString();
    }
}
