/*
 * Holds one VPN profile's settings, keyed by the id given at construction, through setters and
 * getters that store and return values without checks. Several fields are shared: the app VPN
 * client setters write into fields that also back network settings. Whichever setter runs last
 * wins, and the network getter then returns that value.
 */
package vpn;

import java.util.List;

public class VpnProfile {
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
    private List<String> routes;
    private Boolean splitTunnel;
    /**
     * Fixed at construction, and both getId and getProfileName return it.
     */
    private final String id;
    private String hostname;
    private String username;
    private String password;
    private String ipAddress;
    private String gateway;
    // App VPN client settings that have no field of their own among the ones above.
    private boolean autoRetry;
    /**
     * These client settings keep fields of their own, unlike the ones that the setters below store
     * in shared fields.
     */
    private String cryptoBlob;
    private String cirrusCertAlias;
    private String allowedApps;
    private boolean allowedAppsEnabled;
    private List<String> caCertificates;
    private wifi.ProxyConfig proxyConfig;

    public VpnProfile(String str) {
        // These four start FALSE because their getters unbox them, while ipv4Enabled and
        // splitTunnel stay null and are returned boxed.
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

    public void setDnsEnabled(Boolean bool) {
        // A null passed here, or to setLanAccess or setIpv6Enabled, makes the matching boolean
        // getter throw NullPointerException when it unboxes.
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

    public void setIpv6Enabled(Boolean bool) {
        this.ipv6Enabled = bool;
    }

    public void setName(String str) {
        this.name = str;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns the stored list itself, or null until setRoutes runs, so edits made through it
     * change the profile.
     */
    public List<String> getRoutes() {
        return this.routes;
    }

    /**
     * The Credentials object keeps its own domain, user, password and realm, separate from this
     * profile's fields of those names.
     */
    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void setHostname(String str) {
        this.hostname = str;
    }

    public String getHostname() {
        return this.hostname;
    }

    /**
     * Can be null, since nothing sets it at construction, and setEnableFips also writes it.
     */
    public Boolean getSplitTunnel() {
        return this.splitTunnel;
    }

    public String getDnsServer() {
        return this.dnsServer;
    }

    public String getGateway() {
        return this.gateway;
    }

    public void setPersistent(boolean z) {
        this.persistent = Boolean.valueOf(z);
    }

    public void setRealm(String str) {
        this.realm = str;
    }

    /**
     * Reads the same field as isContainerScoped.
     */
    public boolean isPersistent() {
        return this.persistent.booleanValue();
    }

    public void setUsername(String str) {
        this.username = str;
    }

    /**
     * Null until setIpv4Enabled runs, unlike the four flags that default to FALSE.
     */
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

    // The app VPN client settings below are kept in the fields that the VPN managers read: the
    // client package is the gateway, the JSON configuration the hostname, the BSCP config blob the
    // username, its DTLS alias the DNS server, the BSCP disallowed list the domain (enabled by
    // dnsEnabled), the Knox exclusion list the password (enabled by lanAccess) and FIPS mode the
    // split-tunnel flag.
    public void setBundleId(String bundleId) {
        this.gateway = bundleId;
    }

    public void setAutoRetry(boolean autoRetry) {
        // Primitive, so false until set, and it shares no field with the network settings.
        this.autoRetry = autoRetry;
    }

    public boolean isAutoRetry() {
        return this.autoRetry;
    }

    public void setEnableFips(boolean enableFips) {
        // Autoboxes, so after this call getSplitTunnel returns TRUE or FALSE, never null.
        this.splitTunnel = enableFips;
    }

    public void setJsonConfig(String jsonConfig) {
        this.hostname = jsonConfig;
    }

    public void setConfigBlob(String configBlob) {
        // setUsername(u) followed by setConfigBlob(b) leaves getUsername() returning b, and the
        // reverse order leaves u.
        this.username = configBlob;
    }

    public void setCryptoBlob(String cryptoBlob) {
        this.cryptoBlob = cryptoBlob;
    }

    public String getCryptoBlob() {
        return this.cryptoBlob;
    }

    public void setDtlsCertAlias(String dtlsCertAlias) {
        // Overwrites dnsServer, so getDnsServer returns the alias after this call.
        this.dnsServer = dtlsCertAlias;
    }

    public void setCirrusCertAlias(String cirrusCertAlias) {
        this.cirrusCertAlias = cirrusCertAlias;
    }

    public String getCirrusCertAlias() {
        return this.cirrusCertAlias;
    }

    public void setAllowedApps(String allowedApps) {
        this.allowedApps = allowedApps;
    }

    // The comma separated packages routed through the VPN.
    public String getAllowedPackages() {
        return this.allowedApps;
    }

    public void setDisallowedApps(String disallowedApps) {
        // setDomain(d) followed by setDisallowedApps(x) leaves getDomain() returning x, not d.
        this.domain = disallowedApps;
    }

    public void setGenericDisallowedApps(String genericDisallowedApps) {
        // Replaces any password set by setPassword, and getPassword then returns this list.
        this.password = genericDisallowedApps;
    }

    public void setAllowedAppsEnabled(boolean allowedAppsEnabled) {
        this.allowedAppsEnabled = allowedAppsEnabled;
    }

    /**
     * Primitive field, so false until setAllowedAppsEnabled(true) is called.
     */
    public boolean isAllowList() {
        return this.allowedAppsEnabled;
    }

    public void setDisallowedAppsEnabled(boolean disallowedAppsEnabled) {
        // Takes a primitive and autoboxes it, so getDnsEnabled can no longer fail on null after
        // this call.
        this.dnsEnabled = disallowedAppsEnabled;
    }

    public void setGenericDisallowedAppsEnabled(boolean genericDisallowedAppsEnabled) {
        // Overwrites lanAccess, so getLanAccess afterwards reports this exclusion-list flag.
        this.lanAccess = genericDisallowedAppsEnabled;
    }

    public void setCaCertificates(List<String> caCertificates) {
        this.caCertificates = caCertificates;
    }

    public void setProxyConfig(wifi.ProxyConfig proxyConfig) {
        // Stored as given, and getProxyConfig returns the same object, or null if it was never
        // set.
        this.proxyConfig = proxyConfig;
    }

    public wifi.ProxyConfig getProxyConfig() {
        return this.proxyConfig;
    }

    // The profile name is the id the profile was built with.
    public String getProfileName() {
        return this.id;
    }

    // Profiles are built persistent unless their client is moved to the personal side, so a
    // persistent profile is the one scoped to the container.
    public boolean isContainerScoped() {
        return this.persistent.booleanValue();
    }
}
