/*
 * Unpacks an activation message into its delegate app id and nonce and hands both to the native
 * activation handler.
 */
package com.solmetro.gd.ndkproxy.ui;

import com.solmetro.gd.messages.ActivationMsg;

public final class GDActivationDelegate
{

    public static void handleClientActivationRequest(ActivationMsg activationMsg)
    {
        handleClientActivationRequest(activationMsg._delegateAppId, activationMsg._nonce);
    }

    private static native void handleClientActivationRequest(String delegateAppId, String nonce);
}
