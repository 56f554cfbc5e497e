package com.solmetro.gd.http;

import java.util.HashMap;

import okhttp3.Interceptor;

/**
 * Holds the NTLM and Negotiate flags and the options (follow redirects,
 * connect timeout from the interceptor chain) handed to the executor.
 */

public final class RequestOptions {
    // NTLM Configuration support
    private boolean ntlmEnabled = false;
    // Negotiate Configuration support
    private boolean negotiateEnabled = false;
    /**
     * Read by RequestExecutor.setup. Holds an Integer of milliseconds under "connect-timeout" and
     * a Boolean under "handle-redirect".
     */
    private HashMap<String, Object> options =  new HashMap<>();

    public boolean isNegotiateEnabled() {
        return negotiateEnabled;
    }

    public void recordConnectTimeout(Interceptor.Chain chain) {
        // Overwritten on every intercepted call.
        options.put("connect-timeout", chain.connectTimeoutMillis());
    }

    public void setFollowRedirects(boolean followRedirects) {
        options.put("handle-redirect", followRedirects);
    }

    public HashMap<String, Object> getOptions() {
        return options;
    }

    public void enableNegotiate() {
        negotiateEnabled = true;
    }

    public void enableNtlm() {
        ntlmEnabled = true;
    }

    public boolean getNtlmEnabled() {
        return this.ntlmEnabled;
    }
}
