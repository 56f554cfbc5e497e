package com.solmetro.gd.webauth;

import android.content.Intent;
import android.net.Uri;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.ui.data.WebAuth;
import com.solmetro.gt.context.GTBaseContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One authentication: reads the provider's discovery document, builds the PKCE authorization
 * request and opens the provider's authorization page in the browser.
 */
final class WebAuthenticationSession
{
    private final Uri discoveryUri;
    private final Uri redirectUri;
    private final String clientId;
    private final String scope;
    private final WebAuth.Listener listener;

    WebAuthenticationSession(Uri discoveryUri, Uri redirectUri, String clientId, String scope,
            WebAuth.Listener listener)
    {
        this.discoveryUri = discoveryUri;
        this.redirectUri = redirectUri;
        this.clientId = clientId;
        this.scope = scope;
        this.listener = listener;
    }

    /**
     * Blocks on the discovery request, so it runs off the main thread.
     */
    final void start()
    {
        try
        {
            AuthProviderConfig config = AuthProviderConfig.fromJson(new JSONObject(fetch(discoveryUri)));
            AuthorizationRequest request = AuthorizationRequest.create(
                    Uri.parse(config.getAuthorizationEndpoint()), clientId, redirectUri.toString());
            Uri authorizationUri = request.getAuthorizationEndpoint().buildUpon()
                    .appendQueryParameter("response_type", request.getResponseType())
                    .appendQueryParameter("client_id", request.getClientId())
                    .appendQueryParameter("redirect_uri", request.getRedirectUri())
                    .appendQueryParameter("scope", scope)
                    .appendQueryParameter("state", request.getState())
                    .appendQueryParameter("nonce", request.getNonce())
                    .appendQueryParameter("code_challenge", request.getCodeChallenge())
                    .appendQueryParameter("code_challenge_method", request.getCodeChallengeMethod())
                    .build();
            Intent intent = new Intent(Intent.ACTION_VIEW, authorizationUri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            GTBaseContext.getInstance().getApplicationContext().startActivity(intent);
            listener.onAuthorizationRequested(authorizationUri, request.getState(), request.getNonce(),
                    request.getCodeVerifier());
        }
        catch (IOException | JSONException e)
        {
            GDLog.DBGPRINTF(12, "WebAuthenticationSession: discovery failed: " + e + "\n");
            listener.onError(e.getMessage());
        }
    }

    private static String fetch(Uri uri) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        try
        {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("Discovery returned " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream())
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, read);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
