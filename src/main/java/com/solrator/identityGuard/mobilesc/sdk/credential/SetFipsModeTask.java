/*
 * Writes the boolean into the page's fipsSupported flag; string concatenation renders it as the
 * JavaScript literal true or false.
 */
package com.solrator.identityGuard.mobilesc.sdk.credential;

class SetFipsModeTask implements Runnable {
    final JavaScriptCredential owner;
    final boolean fipsSupported;

    SetFipsModeTask(final JavaScriptCredential jsi, final boolean fipsSupported) {
        this.owner = jsi;
        this.fipsSupported = fipsSupported;
    }

    @Override
    public void run() {
        this.owner.webView.loadUrl("javascript:EntrustSC.fipsSupported=" + this.fipsSupported);
    }
}
