package com.solrator.identityGuard.mobilesc.sdk;

import java.util.Hashtable;

/**
 * An HTTP request of the smart credential SDK: address, timeout in milliseconds, form parameters and cookies.
 */
public class CommRequest {

    private String url;
    private int timeout;
    private Hashtable parameters;
    private Hashtable cookies;

    public String getURL() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Hashtable getParameters() {
        return parameters;
    }

    public void setParameters(Hashtable parameters) {
        this.parameters = parameters;
    }

    public Hashtable getCookies() {
        return cookies;
    }

    public void setCookies(Hashtable cookies) {
        this.cookies = cookies;
    }
}
