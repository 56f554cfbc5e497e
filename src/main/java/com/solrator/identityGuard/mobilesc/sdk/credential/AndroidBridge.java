package com.solrator.identityGuard.mobilesc.sdk.credential;

/**
 * The object the credential's page script reaches as the global "Android", and the way back from
 * Java into that script. It holds the virtual smart card that the script currently works on.
 */
class AndroidBridge {
    final JavaScriptCredential credential;
    VirtualSmartCard activeCard;

    AndroidBridge(JavaScriptCredential credential) {
        this.credential = credential;
    }

    /**
     * Makes the card the active one and asks the page script to load it.
     *
     * @param reload true when the page is already loaded and only the card changes
     */
    void initialize(VirtualSmartCard card, boolean reload) {
        activeCard = card;
        runScript("EntrustSC.initialize(" + reload + ")");
    }

    /**
     * Runs the script in the credential's web view, on the main thread.
     */
    void runScript(String script) {
        credential.handler.post(new LoadUrlViaSessionTask(this, "javascript:" + script));
    }
}
