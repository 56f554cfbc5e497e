/*
 * Keeps app, platform, version and region values from the constructor, while deviceModel and
 * clientCode are set to fixed values rather than taken from arguments. Equality and hashing cover
 * every field plus the header map with one key filtered out. Two identities that differ only in
 * that header therefore count as the same map key.
 */
package app.proxy;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/* 	This class captures device and app specific information.

  	Note that this class implements equals and hashCode, so
  	instances can be used as keys in a Map.
*/

public class ClientIdentity {
    private final String appName;
    private final String appVersion;
    private final String platform;
    private final String deviceModel;
    private final String mdmVersion;
    private final String clientCode;
    private final String region;
    private final Map<String, String> extraHeaders;

    public ClientIdentity(String applicationName, String applicationVersion,
                          String platform, String mdmVersion, String region) {
        this.appName = applicationName;
        this.appVersion = applicationVersion;
        this.deviceModel = "unknown";
        this.clientCode = "1234";
        this.platform = platform;
        this.mdmVersion = mdmVersion;
        this.region = region;
        // Starts empty and is handed out as-is by getHeaders, so entries callers add there take
        // part in equals and hashCode.
        this.extraHeaders = new HashMap<>();
    }

    public String getRegion() {
        return this.region;
    }

    public String getAppVersion() {
        return this.appVersion;
    }

    public String getPort() {
        return this.appVersion;
    }

    public String getHost() {
        return this.appName;
    }

    public String getClientCode()
    {
        return this.clientCode;
    }

    /**
     * Builds a new map without any entry whose key is exactly "Correlation-Id: "; every other key
     * is kept. A null map stays null, so equality treats a null header map differently from an
     * empty one.
     */
    private Map<String,String> stripCorrelationId(Map<String,String> allHeaders) {
        if (allHeaders == null) return null;
        Map<String, String> filteredHeaders = new HashMap<>();
        for (Map.Entry<String, String> entry : allHeaders.entrySet()) {
            if (!entry.getKey().equals("Correlation-Id: ")) {
                // add the entry if it is not a correlation id header
                filteredHeaders.put(entry.getKey(), entry.getValue());
            }
        }
        return filteredHeaders;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ClientIdentity.class != o.getClass()) return false;
        ClientIdentity that = (ClientIdentity) o;

        // Compares the seven string fields and the filtered header maps; e.g. two identities whose
        // header maps differ only in the "Correlation-Id: " entry are equal.
        return new org.apache.commons.lang.builder.EqualsBuilder().
                append(this.appName, that.appName).
                append(this.appVersion, that.appVersion).
                append(this.deviceModel, that.deviceModel).
                append(this.clientCode, that.clientCode).
                append(this.platform, that.platform).
                append(this.mdmVersion, that.mdmVersion).
                append(this.region, that.region).
                append(stripCorrelationId(this.extraHeaders),
                       stripCorrelationId(that.extraHeaders)).
                isEquals();
    }

    public int hashCode() {
        // Hashes the same fields and the same filtered map as equals, keeping equal instances on
        // equal hash codes.
        return new HashCodeBuilder().
                append(this.appName).
                append(this.appVersion).
                append(this.deviceModel).
                append(this.clientCode).
                append(this.platform).
                append(this.mdmVersion).
                append(this.region).
                append(stripCorrelationId(this.extraHeaders)).
                toHashCode();
    }

    public String getPlatform() {
        return this.platform;
    }

    public String getOriginServerId() {
        return this.platform;
    }

    public String getDeviceModel () {
        return this.deviceModel;
    }

    public String getTenantId() {
        return this.mdmVersion;
    }

    public Map<String,String> getHeaders() {
        return this.extraHeaders;
    }
}
