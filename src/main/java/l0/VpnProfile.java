package l0;

import java.util.List;

/**
 * Mutable VPN settings holder. Only id is fixed at construction.
 */
public class VpnProfile {
    /**
     * Stored separately from the username, password, realm and domain fields. Setting one never
     * changes the other.
     */
    private Credentials credentials;
    private Boolean dnsEnabled;
    private String dnsServer;
    private String domain;
    private Boolean ipv4Enabled;
    private Boolean ipv6Enabled;
    private Boolean lanAccess;
    private String name;
    private Boolean persistent;
    private String realm;
    /**
     * Stored by reference, so the caller's list is kept, not copied.
     */
    private List<String> routes;
    /**
     * Left null by default, like ipv4Enabled. Both getters return the boxed value, which may be
     * null.
     */
    private Boolean splitTunnel;
    private final String id;
    private String hostname;
    private String username;
    private String password;
    private String ipAddress;
    private String gateway;
    // App VPN client settings: the client package, its configuration and the apps routed through it.
    private String bundleId;
    private boolean autoRetry;
    private boolean enableFips;
    private String jsonConfig;
    private String configBlob;
    private String cryptoBlob;
    private String dtlsCertAlias;
    private String cirrusCertAlias;
    private String allowedApps;
    private String disallowedApps;
    private String genericDisallowedApps;
    private boolean allowedAppsEnabled;
    private boolean disallowedAppsEnabled;
    private boolean genericDisallowedAppsEnabled;
    private List<String> caCertificates;
    private i0.ProxyConfig proxyConfig;

    public VpnProfile(String str) {
        // These four flags start FALSE so that their primitive getters never unbox null.
        Boolean bool = Boolean.FALSE;
        this.ipv6Enabled = bool;
        this.dnsEnabled = bool;
        this.lanAccess = bool;
        this.persistent = bool;
        this.id = str;
    }

    public void setGateway(String str) {
        this.gateway = str;
    }

    /**
     * Passing null makes getDnsEnabled throw NullPointerException.
     */
    public void setDnsEnabled(Boolean bool) {
        this.dnsEnabled = bool;
    }

    public String getUsername() {
        return this.username;
    }

    public boolean getLanAccess() {
        return this.lanAccess.booleanValue();
    }

    public String getPassword() {
        return this.password;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public void setDomain(String str) {
        this.domain = str;
    }

    public void setIpv4Enabled(Boolean bool) {
        this.ipv4Enabled = bool;
    }

    /**
     * Passing null makes isIpv6Enabled throw NullPointerException.
     */
    public void setIpv6Enabled(Boolean bool) {
        this.ipv6Enabled = bool;
    }

    public void setName(String str) {
        this.name = str;
    }

    public String getName() {
        return this.name;
    }

    public List<String> getRoutes() {
        return this.routes;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setHostname(String str) {
        this.hostname = str;
    }

    public String getHostname() {
        return this.hostname;
    }

    public Boolean getSplitTunnel() {
        return this.splitTunnel;
    }

    public String getDnsServer() {
        return this.dnsServer;
    }

    public String getGateway() {
        return this.gateway;
    }

    /**
     * Takes a primitive, so persistent can never become null.
     */
    public void setPersistent(boolean z) {
        this.persistent = Boolean.valueOf(z);
    }

    public void setRealm(String str) {
        this.realm = str;
    }

    public boolean isPersistent() {
        return this.persistent.booleanValue();
    }

    public void setUsername(String str) {
        this.username = str;
    }

    public Boolean getIpv4Enabled() {
        return this.ipv4Enabled;
    }

    public boolean getDnsEnabled() {
        return this.dnsEnabled.booleanValue();
    }

    public boolean isIpv6Enabled() {
        return this.ipv6Enabled.booleanValue();
    }

    public void setIpAddress(String str) {
        this.ipAddress = str;
    }

    public Credentials getCredentials() {
        return this.credentials;
    }

    public String getId() {
        return this.id;
    }

    public void setRoutes(List<String> list) {
        this.routes = list;
    }

    public String getRealm() {
        return this.realm;
    }

    /**
     * Passing null makes getLanAccess throw NullPointerException.
     */
    public void setLanAccess(Boolean bool) {
        this.lanAccess = bool;
    }

    public void setPassword(String str) {
        this.password = str;
    }

    public void setSplitTunnel(Boolean bool) {
        this.splitTunnel = bool;
    }

    public void setDnsServer(String str) {
        this.dnsServer = str;
    }

    public String getDomain() {
        return this.domain;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public void setAutoRetry(boolean autoRetry) {
        this.autoRetry = autoRetry;
    }

    public void setEnableFips(boolean enableFips) {
        this.enableFips = enableFips;
    }

    public void setJsonConfig(String jsonConfig) {
        this.jsonConfig = jsonConfig;
    }

    public void setConfigBlob(String configBlob) {
        this.configBlob = configBlob;
    }

    public void setCryptoBlob(String cryptoBlob) {
        this.cryptoBlob = cryptoBlob;
    }

    public void setDtlsCertAlias(String dtlsCertAlias) {
        this.dtlsCertAlias = dtlsCertAlias;
    }

    public void setCirrusCertAlias(String cirrusCertAlias) {
        this.cirrusCertAlias = cirrusCertAlias;
    }

    public void setAllowedApps(String allowedApps) {
        this.allowedApps = allowedApps;
    }

    // The comma separated packages routed through the VPN.
    public String getAllowedPackages() {
        return this.allowedApps;
    }

    public void setDisallowedApps(String disallowedApps) {
        this.disallowedApps = disallowedApps;
    }

    public void setGenericDisallowedApps(String genericDisallowedApps) {
        this.genericDisallowedApps = genericDisallowedApps;
    }

    public void setAllowedAppsEnabled(boolean allowedAppsEnabled) {
        this.allowedAppsEnabled = allowedAppsEnabled;
    }

    public void setDisallowedAppsEnabled(boolean disallowedAppsEnabled) {
        this.disallowedAppsEnabled = disallowedAppsEnabled;
    }

    public void setGenericDisallowedAppsEnabled(boolean genericDisallowedAppsEnabled) {
        this.genericDisallowedAppsEnabled = genericDisallowedAppsEnabled;
    }

    public void setCaCertificates(List<String> caCertificates) {
        this.caCertificates = caCertificates;
    }

    public void setProxyConfig(i0.ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }
}
