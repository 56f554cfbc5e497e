package com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser;

/**
 * Add listener to the AuthorizeBrowserService to monitor the incoming login details from the browser
 */
public interface AuthorizeBrowserApi {

    /**
     * Registers a listener for browser logins. The service ignores a listener already registered.
     */
    void addListener(AuthorizeBrowserServiceListener listener);

    void removeListener(AuthorizeBrowserServiceListener listener);
}
