/*
 * Stores a proxy configuration for DbEnum.PROXY_PROFILE as text entries in the inherited
 * parameters map. Host, port, auto-config URL and type are written and read back unchanged, while
 * the apply-to-browser flag is only read here.
 */
package com.garrobex.ema.service.persistence;

import java.util.Map;

public class ProxyProfile extends Profile {
    private static final String PROXY_APPLY_TO_BROWSER_KEY = "Proxies.applyToBrowser";
    private static final String PROXY_HOST_KEY = "Proxies.HTTPProxy";
    private static final String PROXY_PAC_URL_KEY = "Proxies.ProxyAutoConfigURLString";
    private static final String PROXY_PORT_KEY = "Proxies.HTTPPort";
    private static final String PROXY_TYPE_KEY = ".Proxies";

    public ProxyProfile(String name) {
        super(name, DbEnum.PROXY_PROFILE);
    }

    public boolean getProxyApplyToBrowser() {
        String value = this.parameters.get(PROXY_APPLY_TO_BROWSER_KEY);
        // A missing entry, or any text other than "true" in any letter case, reads as false.
        return value != null && Boolean.parseBoolean(value);
    }

    public void setProxyHost(String value) {
        this.parameters.put(PROXY_HOST_KEY, value);
    }

    public String getProxyHost() {
        return this.parameters.get(PROXY_HOST_KEY);
    }

    public void setProxyPacUrl(String value) {
        this.parameters.put(PROXY_PAC_URL_KEY, value);
    }

    public String getProxyPacUrl() {
        return this.parameters.get(PROXY_PAC_URL_KEY);
    }

    /**
     * The port is kept as the given text; nothing here checks that it is numeric or in range.
     */
    public void setProxyPort(String value) {
        this.parameters.put(PROXY_PORT_KEY, value);
    }

    public String getProxyPort() {
        return this.parameters.get(PROXY_PORT_KEY);
    }

    public void setProxyType(String value) {
        this.parameters.put(PROXY_TYPE_KEY, value);
    }

    public String getProxyType() {
        return this.parameters.get(PROXY_TYPE_KEY);
    }

    /**
     * The given map is kept itself, not copied, so setters write into it.
     */
    public ProxyProfile(int id, String name, String signature, Map<String, String> parameters) {
        this(name);
        this.id = id;
        this.signature = signature;
        this.parameters = parameters;
    }
}
