package app.credentials;

import app.device2.HttpClientException;
import app.device2.NetworkException;

import com.garrobex.ema.service.platform.PlatformManager;
import com.solrator.identityGuard.mobilesc.sdk.CommCallback;
import com.solrator.identityGuard.mobilesc.sdk.CommRequest;
import com.solrator.identityGuard.mobilesc.sdk.CommResult;
import com.solrator.identityGuard.mobilesc.sdk.exception.BadServerResponseException;
import com.solrator.identityGuard.mobilesc.sdk.exception.ConnectionFailedException;
import com.solrator.identityGuard.mobilesc.sdk.exception.IdentityGuardSCException;
import com.solrator.identityGuard.mobilesc.sdk.exception.MaxSizeReachedException;
import com.solrator.identityGuard.mobilesc.sdk.exception.NoNetworkAvailableException;
import com.solrator.identityGuard.mobilesc.sdk.exception.ServerSSLException;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import com.solmetro.gd.net.GDHttpClient;

import activation.GoodDynamicsActivation;

import features.CustomTrustManagers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import app.proxy.AuthType;
import app.proxy.FailoverHttpClient;
import app.proxy.HttpResult;
import app.proxy.TransportException;

/**
 * {@link CommCallback} to allow the Entrust SDK to communicate with the server.
 */
public class HttpCommCallback implements CommCallback {
    private final PlatformManager platformManager;
    private final boolean secure;

    /**
     * Activation event, used to discover if the container is or was activated.
     */
    private final GoodDynamicsActivation activation;


    /**
     * Default constructor.
     * @param activation activation event
     * @param secure flag passed on to the socket factory of the platform client
     * @param platformManager PlatformManager, used to send requests with the platform client if activation did
     *                        not complete
     */
    HttpCommCallback(GoodDynamicsActivation activation, boolean secure, PlatformManager platformManager) {
        this.activation = activation;
        this.platformManager = platformManager;
        this.secure = secure;
    }

    /**
     * Send a request to a server.
     * @param get true if the request is a get, false otherwise
     * @param url the url of the request
     * @param parameters the parameters of the requests, or null if empty
     * @param cookies the cookies of the request, or null if empty
     * @return the result of the request
     * @throws IdentityGuardSCException exception when there is network issue due to the
     * connection/SSL, or if the response is malformed
     */
    private CommResult send(boolean get, String url, Hashtable parameters, Hashtable cookies) throws IdentityGuardSCException {
        // Activated containers use the GD client. While activation runs, or whenever no activation
        // error is recorded (including before it starts), the platform client is used. Only a
        // recorded error with no activation under way rejects the request.
        if (activation.isGoodSdkActivated()) {
            return sendWithGdClient(get, url, parameters, cookies);
        } else if (activation.isActivating() || !activation.hasError()) {
            return sendWithPlatformClient(get, url, parameters, cookies);
        } else {
            throw new IdentityGuardSCException("Inappropriate state. Unable to send request to the URL: " + url);
        }
    }

    /**
     * Convert an {@link IOException} into the matching {@link IdentityGuardSCException}.
     * @param e the network error
     * @throws IdentityGuardSCException always, of the type matching the network error
     */
    private void handleNetworkError(IOException e) throws IdentityGuardSCException {
        // Each check tests one exception type. Anything not listed falls through to the generic
        // IdentityGuardSCException, so the caller can still tell timeouts, unknown hosts and SSL
        // failures apart.
        if (e instanceof SocketTimeoutException || e instanceof ConnectException) {
            throw new ConnectionFailedException("Failed to obtain a connection to the remote server. Reason: " + e.getMessage());
        } else if (e instanceof UnknownHostException) {
            throw new NoNetworkAvailableException("Unable to connect to server because the network is not available. Reason: " + e.getMessage());
        } else if (e instanceof SSLException) {
            throw new ServerSSLException("There was an issue with the SSL certificate from the remote server. Reason: " + e.getMessage());
        } else {
            throw new IdentityGuardSCException("Network error encountered during HTTP connection. Reason: " + e.getMessage());
        }
    }

    /**
     * Send an HTTP request to a server over the {@link com.solmetro.gd.net.GDHttpClient}.
     * This method should be used after activation has completed.
     * @param get true if get, false otherwise
     * @param url the url of the request
     * @param parameters the parameters of the requests, or null if empty
     * @param cookies the cookies of the request, or null if empty
     * @return the result of the request
     * @throws IdentityGuardSCException whenever there is error getting from the server
     */
    private CommResult sendWithGdClient(boolean get, String url, Hashtable parameters, Hashtable cookies) throws IdentityGuardSCException {
        final CommResult commResult = new CommResult();
        final GDHttpClient httpClient = new GDHttpClient();
        final HttpRequestBase request;
        if (get) {
            request = new HttpGet(url);
        } else {
            final HttpPost httpPost = new HttpPost(url);
            request = httpPost;

            // Rebuild the POST request parameters from the hashtable
            if (parameters != null) {
                final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                for (Object key : parameters.keySet()) {
                    // A Hashtable cannot hold null values, so toString() here always has a value.
                    // Its iteration order is unspecified, so the field order in the form body is
                    // not fixed.
                    nameValuePairs.add(new BasicNameValuePair(key.toString(), parameters.get(key).toString()));
                }
                try {
                    // No charset is passed, so the library's default form encoding applies to
                    // every name and value.
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                } catch (UnsupportedEncodingException e) {
                    throw new IdentityGuardSCException("The Character Encoding is not supported. Reason: " + e.getMessage());
                }
            }
        }

        // Add the HTTP headers
        if (cookies != null) {
            // Each entry in the cookie table becomes one header named by its key. setHeaders
            // replaces any headers already on the request.
            final List<Header> headers = new ArrayList<Header>();
            for (Object key : cookies.keySet()) {
                headers.add(new BasicHeader(key.toString(), cookies.get(key).toString()));
            }
            request.setHeaders(headers.toArray(new Header[headers.size()]));
        }

        try {
            final HttpResponse response = httpClient.execute(request);

            // Set the response code
            int statusCode = response.getStatusLine().getStatusCode();
            // Any status outside 2xx throws before the result is filled, so a returned CommResult
            // always carries a 2xx code.
            checkStatusCode(statusCode);
            commResult.setResponseCode(statusCode);

            // Set data if any
            byte[] entity = readEntity(response.getEntity());
            if (entity != null) {
                commResult.setData(entity);
            }

            // Add the cookies in result
            Hashtable cookieResult = new Hashtable();
            // Cookies come from the client's cookie store after execute, not from the raw response
            // headers. This path always sets a cookie table, even an empty one.
            for (Cookie cookie : httpClient.getCookieStore().getCookies()) {
                cookieResult.put(cookie.getName(), cookie.getValue());
            }
            commResult.setCookies(cookieResult);
        } catch (IOException e) {
            handleNetworkError(e);
            // Never reached, because handleNetworkError always throws. It is there only so the
            // method compiles.
            return null;
        } finally {
            // The connection manager is shut down on success and on failure. The body has already
            // been copied into memory by readEntity, so nothing is read after this.
            if (httpClient.getConnectionManager() != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }

        return commResult;
    }

    /**
     * Read the content of an HTTP entity into bytes.
     * @param entity entity to convert
     * @return an array of bytes, or null if the entity is null
     * @throws IOException whenever the entity content can't be read
     */
    private byte[] readEntity(HttpEntity entity) throws IOException {
        // The whole body is buffered in memory. A null entity yields null, and callers then leave
        // the result data unset.
        byte[] data = null;

        if (entity != null) {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                entity.writeTo(baos);
                data = baos.toByteArray();
            } finally {
                baos.flush();
                baos.close();
            }
        }

        return data;
    }

    /**
     * @param statusCode HTTP status code
     * @throws IdentityGuardSCException
     *      check status codes for failures and throw appropriate exceptions
     */
    private void checkStatusCode(final int statusCode) throws IdentityGuardSCException {
        // Integer division keeps only the hundreds digit. For example, 204 / 100 = 2 passes, while
        // 302 / 100 = 3 and -1 / 100 = 0 both fail. Only 408, 400 and 413 get specific exception
        // types.
        if (statusCode/100 != 2) {
            if (statusCode == 408) {
                throw new ConnectionFailedException("Failed to obtain a connection to the remote server. HTTP response code is " + statusCode);
            }
            if (statusCode == 400) {
                throw new BadServerResponseException("The remote server returned an unexpected or malformed response. HTTP response code is " + statusCode);
            }
            if (statusCode == 413) {
                throw new MaxSizeReachedException("The server response is larger than the configured maximum size. HTTP response code is " + statusCode);
            }
            throw new IdentityGuardSCException("Network error encountered during HTTP connection. HTTP response code is" + statusCode);
        }
    }

    @Override
    public CommResult get(CommRequest crq) throws IdentityGuardSCException {
        // A GET never carries form parameters, so null is passed and no body is built.
        return send(true, crq.getURL(), null, crq.getCookies());
    }

    @Override
    public CommResult post(CommRequest crq) throws IdentityGuardSCException {
        return send(false, crq.getURL(), crq.getParameters(), crq.getCookies());
    }

    /**
     * Send an HTTP request to a server over the platform HTTP client.
     * This method should only be used before or during activation.
     * @param isGet true if the request is a get, false otherwise
     * @param url the url of the request
     * @param parameters the parameters of the requests, or null if empty
     * @param cookies the cookies of the request, or null if empty
     * @return the result of the request
     * @throws IdentityGuardSCException whenever there is an error getting from the server
     */
    private CommResult sendWithPlatformClient(boolean isGet, String url, Hashtable parameters, Hashtable cookies)
            throws IdentityGuardSCException {
        final CommResult commResult = new CommResult();

        try {
            // A new client is built for every request. The secure flag only reaches the socket
            // factory.
            final FailoverHttpClient httpClient = new FailoverHttpClient(AuthType.AuthMode.Customized, null, CustomTrustManagers.getTrustManagers(platformManager, false, secure), null, null);

            // Add the headers
            final Map<String, String> headers = new HashMap<String, String>();
            // These defaults go in before the cookie entries, so a cookie entry with the same key
            // replaces them.
            headers.put("Accept", "text/*");
            headers.put("Content-type", "application/x-www-form-urlencoded");
            if (cookies != null) {
                for (Object key : cookies.keySet()) {
                    headers.put(key.toString(), cookies.get(key).toString());
                }
            }

            // Get the parameters
            final FailoverHttpClient.HttpMethod httpMethod;
            final byte[] requestBody;
            if (isGet) {
                httpMethod = FailoverHttpClient.HttpMethod.GET;
                requestBody = null;
            } else {
                httpMethod = FailoverHttpClient.HttpMethod.POST;
                if (parameters != null) {
                    final List<NameValuePair> formParameters = new ArrayList<NameValuePair>();
                    for (Object key : parameters.keySet()) {
                        formParameters.add(new BasicNameValuePair(key.toString(), parameters.get(key).toString()));
                    }
                    final HttpEntity entity = new UrlEncodedFormEntity(formParameters);
                    requestBody = readEntity(entity);
                    // Content-Length is the size of the buffered form body, for example 7 for
                    // "a=1&b=2". A POST without parameters sends no body and no Content-Length.
                    headers.put("Content-Length", Integer.toString(requestBody.length));
                } else {
                    requestBody = null;
                }
            }

            // Send the request and handle the response
            final HttpResult proxyResponse = httpClient.send(url, httpMethod, headers, requestBody);
            final int statusCode = proxyResponse.statusCode;
            checkStatusCode(statusCode);
            commResult.setResponseCode(statusCode);
            if (proxyResponse.body != null) {
                commResult.setData(proxyResponse.body);
            }

            final Hashtable cookieResponse = new Hashtable();
            // Only the single value stored under "Set-Cookie" is parsed. A malformed value makes
            // HttpCookie.parse throw IllegalArgumentException, which none of the catch clauses
            // below handle.
            final String setCookie = proxyResponse.headers.get("Set-Cookie");
            if (setCookie != null) {
                final List<HttpCookie> cookieList = HttpCookie.parse(setCookie);
                if (cookieList != null && !cookieList.isEmpty()) {
                    CookieManager cookieManager = new CookieManager();
                    // This replaces the process-wide default CookieHandler on every response that
                    // carries cookies, not just for this client.
                    CookieHandler.setDefault(cookieManager);
                    for (HttpCookie cookie : cookieList) {
                        cookieManager.getCookieStore().add(URI.create(url), cookie);
                        cookieResponse.put(cookie.getName(), cookie.getValue());
                    }
                    // Cookies are set on the result only when at least one was parsed. Otherwise
                    // the result keeps whatever default CommResult has.
                    commResult.setCookies(cookieResponse);
                }
            }
        } catch (TransportException e) {
            throw new ServerSSLException("There was an issue with the SSL certificate from the remote server. Reason: " + e.getMessage());
        } catch (NetworkException e) {
            throw new ConnectionFailedException("Failed to obtain a connection to the remote server. Reason: " + e.getMessage());
        } catch (HttpClientException e) {
            throw new IdentityGuardSCException("Error getting HTTP client. Reason: " + e.getMessage());
        } catch (IOException e) {
            handleNetworkError(e);
            // Never reached, because handleNetworkError always throws.
            return null;
        }

        return commResult;
    }
}
