package com.solmetro.gd.webauth;

/**
 * Immutable holder for the PKCE settings; values are kept exactly as given, with no checks.
 */
public class EidConfig
{
    private final String eidHostDiscovery;
    private final String clientId;
    private final String redirectUri;
    private final String scope;

    /**
     * Sets configuration values which are necessary for authorization code with
     * PKCE authentication.
     * @param eidHostDiscovery a url:port to EID host discovery document.
     * @param clientId         an identifier which is registered in an
     *                         authorization server.
     * @param redirectUri      an uri which an authorization server redirects to
     *                         after successful authentication.
     * @param scope            a space delimited string with claims which tell
     *                         authorization server what data will be returned.
     */
    public EidConfig(String eidHostDiscovery, String clientId, String redirectUri,
            String scope)
    {
        // GDWebAuth runs host discovery and redirect URI through Uri.parse on every start, so both
        // are expected as URI strings.
        this.eidHostDiscovery = eidHostDiscovery;
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.scope = scope;
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getEidHostDiscovery()
    {
        return eidHostDiscovery;
    }

    public String getRedirectUri()
    {
        return redirectUri;
    }

    public String getScope()
    {
        return scope;
    }
}
