package com.solrator.identityGuard.mobilesc.sdk;

import android.content.Context;

import com.solrator.identityGuard.mobilesc.sdk.exception.ConnectionFailedException;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.sdk.exception.NoNetworkAvailableException;
import com.solrator.identityGuard.mobilesc.sdk.exception.ServerSSLException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * The SDK's own CommCallback, used until the application sets another: plain HTTP(S) requests
 * with form-encoded parameters and the server's cookies passed back in the result.
 */
class DefaultCommCallbackImpl implements CommCallback {

    private static DefaultCommCallbackImpl instance;

    static synchronized DefaultCommCallbackImpl getInstance(Context context) {
        if (instance == null) {
            instance = new DefaultCommCallbackImpl();
        }
        return instance;
    }

    @Override
    public CommResult get(CommRequest request) throws IdentityGuardSCException {
        String query = encode(request.getParameters());
        String url = query.isEmpty() ? request.getURL() : request.getURL() + "?" + query;
        return send("GET", url, null, request);
    }

    @Override
    public CommResult post(CommRequest request) throws IdentityGuardSCException {
        return send("POST", request.getURL(), encode(request.getParameters()), request);
    }

    private CommResult send(String method, String url, String body, CommRequest request) throws IdentityGuardSCException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(new TlsSocketFactory());
            }
            connection.setRequestMethod(method);
            connection.setConnectTimeout(request.getTimeout());
            connection.setReadTimeout(request.getTimeout());
            Hashtable cookies = request.getCookies();
            if (cookies != null && !cookies.isEmpty()) {
                StringBuilder cookieHeader = new StringBuilder();
                for (Object name : cookies.keySet()) {
                    if (cookieHeader.length() > 0) {
                        cookieHeader.append("; ");
                    }
                    cookieHeader.append(name).append('=').append(cookies.get(name));
                }
                connection.setRequestProperty("Cookie", cookieHeader.toString());
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }

            CommResult result = new CommResult();
            int responseCode = connection.getResponseCode();
            result.setResponseCode(responseCode);
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = stream.read(buffer)) != -1) {
                        data.write(buffer, 0, read);
                    }
                    result.setData(data.toByteArray());
                }
            }
            Hashtable resultCookies = new Hashtable();
            List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
            if (setCookies != null) {
                for (String header : setCookies) {
                    for (HttpCookie cookie : HttpCookie.parse(header)) {
                        resultCookies.put(cookie.getName(), cookie.getValue());
                    }
                }
            }
            result.setCookies(resultCookies);
            return result;
        } catch (SocketTimeoutException | ConnectException e) {
            throw new ConnectionFailedException("Failed to obtain a connection to the remote server. Reason: " + e.getMessage());
        } catch (UnknownHostException e) {
            throw new NoNetworkAvailableException("Unable to connect to server because the network is not available. Reason: " + e.getMessage());
        } catch (SSLException e) {
            throw new ServerSSLException("There was an issue with the SSL certificate from the remote server. Reason: " + e.getMessage());
        } catch (IOException e) {
            throw new IdentityGuardSCException("Network error encountered during HTTP connection. Reason: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String encode(Hashtable parameters) {
        StringBuilder form = new StringBuilder();
        if (parameters != null) {
            for (Object entry : parameters.entrySet()) {
                Map.Entry parameter = (Map.Entry) entry;
                if (form.length() > 0) {
                    form.append('&');
                }
                try {
                    form.append(URLEncoder.encode(parameter.getKey().toString(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(parameter.getValue().toString(), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return form.toString();
    }
}
