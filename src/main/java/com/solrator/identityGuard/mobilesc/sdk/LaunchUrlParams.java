/*
 * Holds the shared launch-link fields: action, scheme and URL. The setters are package-private, so
 * code elsewhere can only read these values.
 */
package com.solrator.identityGuard.mobilesc.sdk;

import android.net.Uri;

public class LaunchUrlParams {
    private String action;
    private String scheme;
    private Uri url;

    public String getAction() {
        return action;
    }

    void setAction(String action) {
        this.action = action;
    }

    public String getScheme() {
        return scheme;
    }

    void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public Uri getUrl() {
        return url;
    }

    void setUrl(Uri url) {
        this.url = url;
    }
}
