package vpnjson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JSON of a BSCP VPN profile: it names the client and CA certificate aliases, and is handed to
 * Knox with the certificates themselves (PEM), the auth method and the format version filled in.
 */
public class VpnJsonProfile {
    private final JSONObject json;

    public VpnJsonProfile(String profileJson) throws JSONException {
        this.json = new JSONObject(profileJson);
    }

    public String getClientCertAlias() {
        return json.optString("clientCertAlias", null);
    }

    public String getCaCertAlias() {
        return json.optString("caCertAlias", null);
    }

    public void setClientCert(String pem) throws JSONException {
        json.put("clientCert", pem);
    }

    public void setCaCert(String pem) throws JSONException {
        json.put("caCert", pem);
    }

    public void setAuthMethod(String authMethod) throws JSONException {
        json.put("authMethod", authMethod);
    }

    public void setVersion(String version) throws JSONException {
        json.put("version", version);
    }

    public String toJson() {
        return json.toString();
    }
}
