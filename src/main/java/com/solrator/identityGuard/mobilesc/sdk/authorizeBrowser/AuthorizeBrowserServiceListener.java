/*
 * Callback that receives each AuthorizeBrowserParams the service forwards.
 */
package com.solrator.identityGuard.mobilesc.sdk.authorizeBrowser;

public interface AuthorizeBrowserServiceListener {
    void receiveUpdate(AuthorizeBrowserParams data);
}
