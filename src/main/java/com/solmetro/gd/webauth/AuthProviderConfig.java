/*
 * Reads the authorization endpoint out of a provider discovery JSON object and keeps it as an
 * immutable value built only through fromJson.
 */
package com.solmetro.gd.webauth;

import org.json.JSONException;
import org.json.JSONObject;

final class AuthProviderConfig
{
    private final String authorizationEndpoint;

    private AuthProviderConfig(String authorizationEndpoint)
    {
        this.authorizationEndpoint = authorizationEndpoint;
    }

    public static AuthProviderConfig fromJson(JSONObject json) throws JSONException
    {
        // getString throws JSONException when the key is missing or null, so no config is produced
        // then.
        String authorizationEndpoint = json.getString("authorization_endpoint");
        return new AuthProviderConfig(authorizationEndpoint);
    }

    public final String getAuthorizationEndpoint()
    {
        return authorizationEndpoint;
    }
}
