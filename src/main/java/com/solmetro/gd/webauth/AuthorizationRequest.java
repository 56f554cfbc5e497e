/*
 * Holds the parameters of an OAuth authorization-code request with PKCE. create generates state,
 * nonce and a code verifier, and hashes the verifier with SHA-256 to get an S256 challenge. If
 * SHA-256 is unavailable, it falls back to the plain method, where the challenge is the verifier
 * itself. Every field is final, and the getters only expose what create produced. The response
 * type is fixed to code.
 */
package com.solmetro.gd.webauth;

import android.net.Uri;
import android.util.Base64;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gt.ndkproxy.crypto.GTCrypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class AuthorizationRequest
{
    private final Uri authorizationEndpoint;
    private final String clientId;
    private final String state;
    private final String nonce;
    private final String redirectUri;
    private final String codeVerifier;
    private final String codeChallenge;
    private final String codeChallengeMethod;

    private AuthorizationRequest(Uri authorizationEndpoint, String clientId,
            String state, String nonce, String redirectUri, String codeVerifier,
            String codeChallenge, String codeChallengeMethod)
    {
        this.authorizationEndpoint = authorizationEndpoint;
        this.clientId = clientId;
        this.state = state;
        this.nonce = nonce;
        this.redirectUri = redirectUri;
        this.codeVerifier = codeVerifier;
        this.codeChallenge = codeChallenge;
        this.codeChallengeMethod = codeChallengeMethod;
    }

    public static AuthorizationRequest create(Uri authorizationEndpoint,
            String clientId, String redirectUri)
    {
        // If 64 bytes come back, their unpadded URL-safe encoding is 86 characters, and
        // substring(0, 64) trims the state to exactly 64. A shorter encoding would make substring
        // throw.
        String state = Base64.encodeToString(GTCrypto.getRandomStringBase64(64), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING).substring(0, 64);
        // The nonce is built and trimmed to 64 characters the same way as the state.
        String nonce = Base64.encodeToString(GTCrypto.getRandomStringBase64(64), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING).substring(0, 64);
        // 96 bytes encode to exactly 128 characters with no padding, so the verifier is not
        // trimmed. It uses only letters, digits, '-' and '_'.
        String codeVerifier = Base64.encodeToString(GTCrypto.getRandomStringBase64(96), Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
        String codeChallenge;
        String codeChallengeMethod;

        // Hash the verifier to construct the challenge.
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The verifier holds only Base64 characters, so US-ASCII encoding is lossless. The
            // hash must cover exactly these bytes for the challenge to match the verifier sent
            // later.
            digest.update(codeVerifier.getBytes(StandardCharsets.US_ASCII));
            byte[] bytes = digest.digest();
            // The 32-byte SHA-256 digest encodes to 43 unpadded URL-safe characters.
            codeChallenge = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
            codeChallengeMethod = "S256";
        }
        catch (NoSuchAlgorithmException e)
        {
            try
            {
                // Logs and then rethrows into the inner catch, which picks the plain method, so
                // create never propagates NoSuchAlgorithmException.
                GDLog.DBGPRINTF(12, "SHA-256 is not supported on this device");
                throw e;
            }
            catch (NoSuchAlgorithmException fallback)
            {
                // Without SHA-256 the verifier itself is sent as the challenge.
                codeChallenge = codeVerifier;
                codeChallengeMethod = "plain";
            }
        }

        return new AuthorizationRequest(authorizationEndpoint, clientId,
                state, nonce, redirectUri, codeVerifier, codeChallenge,
                codeChallengeMethod);
    }

    public final String getNonce()
    {
        return nonce;
    }

    public final String getResponseType()
    {
        // Always code, because this request is built for the authorization-code flow only.
        return "code";
    }

    public final String getClientId()
    {
        return clientId;
    }

    public final String getCodeChallenge()
    {
        return codeChallenge;
    }

    public final String getCodeVerifier()
    {
        return codeVerifier;
    }

    public final Uri getAuthorizationEndpoint()
    {
        return authorizationEndpoint;
    }

    public final String getCodeChallengeMethod()
    {
        return codeChallengeMethod;
    }

    public final String getRedirectUri()
    {
        return redirectUri;
    }

    public final String getState()
    {
        return state;
    }
}
