package com.solmetro.gd.webauth;

import android.net.Uri;

import com.solmetro.gd.ndkproxy.ui.data.WebAuth;

/**
 * Implementation of WebAuth interface which is used in application
 * to authenticate user in external identity storage using authorization code
 * with PKCE OAuth 2.0 flow.
 */
public class GDWebAuth implements WebAuth
{
    private final EidConfig eidConfig;

    /**
     * Initializes a GDWebAuth with all necessary parameters.
     * @param eidConfig provides configuration information for PKCE flow.
     */
    public GDWebAuth(EidConfig eidConfig)
    {
        this.eidConfig = eidConfig;
    }

    @Override
    public void start(Listener listener)
    {
        // The listener gets onStart on the caller's thread, before the session is built.
        listener.onStart();
        WebAuthenticationSession webAuthenticationSession = new WebAuthenticationSession(
                Uri.parse(eidConfig.getEidHostDiscovery()),
                Uri.parse(eidConfig.getRedirectUri()),
                eidConfig.getClientId(),
                eidConfig.getScope(),
                listener);

        // The session runs on its own thread, so start returns at once; every call builds a new
        // session and thread.
        final Thread sessionThread = new Thread(new SessionStarter(webAuthenticationSession));
        sessionThread.start();
    }
}
