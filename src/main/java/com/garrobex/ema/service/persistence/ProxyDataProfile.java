/*
 * Read-only wrapper over a DbEnum.PROXY_DATA parameters map exposing the proxyHost entry; both
 * constructors are package-private, so only classes in this package create it.
 */
package com.garrobex.ema.service.persistence;

import java.util.Map;

public class ProxyDataProfile extends Profile {
    private static final String PROXY_HOST_KEY = "proxyHost";

    ProxyDataProfile(String name) {
        super(name, DbEnum.PROXY_DATA);
    }

    public String getProxyHost() {
        return this.parameters.get(PROXY_HOST_KEY);
    }

    ProxyDataProfile(int id, String name, String signature, Map<String, String> parameters) {
        this(name);
        this.id = id;
        this.signature = signature;
        this.parameters = parameters;
    }
}
