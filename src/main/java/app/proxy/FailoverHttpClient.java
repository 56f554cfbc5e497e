/*
 * Sends HTTP requests over HttpURLConnection using one SSL socket factory built at construction,
 * and can fail over across a list of ServerConfig servers. Each public call logs any payload.
 * Without a server list it goes straight to the given URL; with one, tryEndpoints resolves the
 * path against each server's URL and region and moves to the next server after a NetworkException
 * or IllegalStateException. After a success the list is reordered, and that order carries into
 * later calls. Each attempt opens a connection through AuthType, writes any body, reads status,
 * headers and body into an HttpResult, disconnects, reports session changes to AuditLogger, and
 * sorts IOExceptions through handleIoException into retryable NetworkException or final
 * TransportException.
 */
package app.proxy;

import static logging.ReportLogger.errorLevel;
import static logging.ReportLogger.infoLevel;
import static logging.ReportLogger.warningLevel;

import android.text.TextUtils;

import app.device2.NetworkException;
import app.device2.SocketFactoryException;
import logging.AuditLogger;
import logging.ReportLogger;

import com.garrobex.emalib.util.BDMIUtils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public final class FailoverHttpClient {

    /**
     * Both dispatch methods have a case for every constant: POST and PUT carry a body, and the
     * other four are sent without one.
     */
    public enum HttpMethod {
        GET, POST, PUT, DELETE, HEAD, OPTIONS
    }

    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Passed to every AuthType.openConnection call and used once in the constructor to build
     * socketFactory.
     */
    private final AuthType.AuthMode authMode;
    /**
     * Null means no failover, and every call goes to the caller's URL as given. When set, it is
     * not final because rotateEndpoints reorders it after each success, so the next call starts
     * from a different server.
     */
    private ServerConfig[] endpoints;
    /**
     * Built once in the constructor and shared by every connection this client opens, on every
     * server.
     */
    private final SSLSocketFactory socketFactory;

    /**
     * The server array is stored by reference with no copy, so the in-place rotation in
     * rotateEndpoints also reorders the caller's array.
     */
    public FailoverHttpClient(AuthType.AuthMode authMode, ServerConfig[] endpoints, TrustManager[] trustManagers,
                              KeyManager[] keyManagers, CipherSuiteSelector cipherSuiteSelector) throws TransportException {
        this.authMode = authMode;
        this.endpoints = endpoints;

        try {
            this.socketFactory = AuthType.createSocketFactory(authMode, null, trustManagers, keyManagers,
                    cipherSuiteSelector);
        } catch (SocketFactoryException e) {
            // If the factory cannot be built, construction fails and no client exists; the cause
            // is kept on the TransportException.
            throw new TransportException("Fails to create http socket factory", e);
        }
    }

    /**
     * Sends a raw byte body. The body is logged only when non-empty, as a String decoded with the
     * platform default charset. Both timeouts are -1 and reach AuthType.openConnection unchanged.
     */
    public HttpResult send(String serverEndpoint, HttpMethod method, Map<String, String> headers, byte[] requestBody)
            throws NetworkException, TransportException {
        if (requestBody != null && requestBody.length != 0) {
            BDMIUtils.logPayload("Client request: ", FailoverHttpClient.class, new String(requestBody));
        }

        HttpResult response;
        // Without a server list the endpoint must already be a full URL, and it is sent with no
        // client identity and no hostname verifier.
        if (endpoints == null) {
            response = dispatchBytes(serverEndpoint, null, null, method, headers, requestBody, -1, -1);
        } else {
            response = sendFailover(serverEndpoint, method, headers, requestBody, -1, -1);
        }
        return response;
    }

    /**
     * Passes null data, so even a POST or PUT goes out with no body written, because
     * sendStringBody writes only when data is non-null.
     */
    public HttpResult request(String serverEndpoint, HttpMethod method, Map<String, String> headers)
            throws NetworkException, TransportException {
        return sendString(serverEndpoint, method, null, headers);
    }

    /**
     * Calls tryEndpoints directly, so unlike send this needs a non-null server list; with a null
     * list, endpoints.length throws.
     */
    public HttpResult download(String fileUri, String range, OutputStream outputStream, Map<String, String> headers)
            throws NetworkException, TransportException {
        // A non-null range makes this a ranged download whose data comes back in bodyStream rather
        // than in outputStream.
        return tryEndpoints(s -> downloadViaEndpoint(fileUri, range, outputStream, headers, s));
    }

    /**
     * Routes the same way as sendString, but passes the caller's connect and read timeouts through
     * instead of -1.
     */
    public HttpResult sendStringWithTimeouts(String serverEndpoint, HttpMethod method, String data,
                                               Map<String, String> headers, int connectTimeout, int readTimeout) throws NetworkException, TransportException {
        if (!TextUtils.isEmpty(data)) {
            BDMIUtils.logPayload("Client request: ", FailoverHttpClient.class, data);
        }

        HttpResult response;
        if (endpoints == null) {
            response = dispatchString(serverEndpoint, null, null, method, data, headers, connectTimeout, readTimeout);
        } else {
            response = sendStringFailover(serverEndpoint, method, data, headers, connectTimeout, readTimeout);
        }
        return response;
    }

    /**
     * The string body is later encoded as UTF-8, because dispatchString always passes that charset
     * to sendStringBody.
     */
    public HttpResult sendString(String endpoint, HttpMethod method, String data, Map<String, String> headers)
            throws NetworkException, TransportException {
        if (!TextUtils.isEmpty(data)) {
            BDMIUtils.logPayload("Client request: ", FailoverHttpClient.class, data);
        }

        HttpResult response;
        if (endpoints == null) {
            response = dispatchString(endpoint, null, null, method, data, headers, -1, -1);
        } else {
            response = sendStringFailover(endpoint, method, data, headers, -1, -1);
        }
        return response;
    }

    /**
     * Always a PUT through tryEndpoints, so like download it needs a non-null server list.
     */
    public HttpResult uploadFile(String fileUri, String range, byte[] data, Map<String, String> headers)
            throws NetworkException, TransportException {
        return tryEndpoints(s -> uploadViaEndpoint(fileUri, range, data, headers, s));
    }

    /**
     * Chooses the sender by method. POST and PUT write requestBody through sendRequest; the other
     * four go to sendWithoutBody, which ignores any body given.
     */
    private HttpResult dispatchBytes(String endpoint, ClientIdentity useIdentity, HostnameVerifier useVerifier,
                                       HttpMethod method, Map<String, String> headers, byte[] requestBody, int connectTimeout, int readTimeout)
            throws NetworkException, TransportException {
        // token and GUID are masked for logging only
        String sanitizedEndpoint = endpoint.replaceAll("&token=(.*?)&", "&token=<TOKEN>&");
        // The lazy groups stop at the first matching delimiter. For example,
        // ...&token=abc&g=42&authType=1 is logged as ...&token=<TOKEN>&g=<GUID>&authType=1. Only a
        // token followed by & and a g value followed by &authType are masked, and the unmasked
        // endpoint is what is actually sent.
        sanitizedEndpoint = sanitizedEndpoint.replaceAll("g=(.*?)&authType", "g=<GUID>&authType");

        logger.log(infoLevel, FailoverHttpClient.class, "Client sends: " + method + " to " + sanitizedEndpoint);

        HttpResult response;
        switch (method) {
            case POST:
            case PUT:
                response = sendRequest(endpoint, useIdentity, useVerifier, method, headers, requestBody,
                        connectTimeout, readTimeout);
                break;
            case GET:
            case DELETE:
            case OPTIONS:
            case HEAD:
                response = sendWithoutBody(endpoint, useIdentity, useVerifier, method, headers, connectTimeout, readTimeout);
                break;
            // Unreachable while HttpMethod has only these six constants, because each one has a
            // case above.
            default:
                String message = "Unsupported http method [" + method + "] requested";
                logger.log(errorLevel, FailoverHttpClient.class, message);
                throw new TransportException(message);
        }

        return response;
    }

    /**
     * Mirrors dispatchBytes, except that POST and PUT go to sendStringBody with UTF-8 as the
     * charset.
     */
    private HttpResult dispatchString(String endpoint, ClientIdentity useIdentity, HostnameVerifier useVerifier,
                                        HttpMethod method, String data, Map<String, String> headers, int connectTimeout, int readTimeout)
            throws NetworkException, TransportException {
        // token and GUID are masked for logging only
        String sanitizedEndpoint = endpoint.replaceAll("&token=(.*?)&", "&token=<TOKEN>&");
        sanitizedEndpoint = sanitizedEndpoint.replaceAll("g=(.*?)&authType", "g=<GUID>&authType");

        logger.log(infoLevel, FailoverHttpClient.class, "Client sends: " + method + " to " + sanitizedEndpoint);
        HttpResult response;
        switch (method) {
            case POST:
            case PUT:
                response = sendStringBody(endpoint, useIdentity, useVerifier, method, data, "UTF-8", headers,
                        connectTimeout, readTimeout);
                break;
            case GET:
            case DELETE:
            case OPTIONS:
            case HEAD:
                response = sendWithoutBody(endpoint, useIdentity, useVerifier, method, headers, connectTimeout, readTimeout);
                break;
            default:
                String message = "Unsupported http method [" + method + "] requested";
                logger.log(errorLevel, FailoverHttpClient.class, message);
                throw new TransportException(message);
        }

        return response;
    }

    /**
     * One attempt against a single server. It lets tryEndpoints share the same failover loop for
     * byte sends, string sends, downloads and uploads.
     */
    private interface EndpointRequest {
        HttpResult execute(ServerConfig server) throws NetworkException, TransportException;
    }

    // Tries each endpoint in turn; only the last endpoint's failure is rethrown.
    private HttpResult tryEndpoints(EndpointRequest request) throws NetworkException, TransportException {
        HttpResult response = null;
        // An empty server list skips the loop and returns null without sending anything.
        for (int i = 0; i < endpoints.length; i++) {
            try {
                response = request.execute(endpoints[i]);
                // Rotation runs only after a successful attempt, just before returning its result.
                rotateEndpoints(i);
                return response;
            } catch (NetworkException | IllegalStateException e) {
                if (i == endpoints.length - 1) {
                    throw e;
                }
            }
        }
        return response;
    }

    /**
     * Resolves the endpoint against this server's URL, using the client identity's region only
     * when the server has an identity. It then dispatches with that identity and the server's
     * hostname verifier.
     */
    private HttpResult sendViaEndpoint(String endpoint, HttpMethod method,
                                         Map headers, byte[] requestBody, int connectTimeout, int readTimeout, ServerConfig server) throws NetworkException, TransportException {
        return dispatchBytes(resolveUrl(server.getServerUrl(), endpoint,
                server.getClientIdentity() != null ? server.getClientIdentity().getRegion() : null),
                server.getClientIdentity(), server.getHostnameVerifier(), method, headers, requestBody,
                connectTimeout, readTimeout);
    }

    /**
     * Same resolution as sendViaEndpoint, followed by a string dispatch.
     */
    private HttpResult sendStringViaEndpoint(String endpoint, HttpMethod method, String data,
                                               Map headers, int connectTimeout, int readTimeout, ServerConfig server) throws NetworkException, TransportException {
        return dispatchString(resolveUrl(server.getServerUrl(), endpoint,
                server.getClientIdentity() != null ? server.getClientIdentity().getRegion() : null),
                server.getClientIdentity(), server.getHostnameVerifier(), method, data, headers,
                connectTimeout, readTimeout);
    }

    /**
     * Same resolution as sendViaEndpoint. A download always uses -1 for both timeouts.
     */
    private HttpResult downloadViaEndpoint(String fileUri, String range, OutputStream outputStream, Map headers, ServerConfig server) throws NetworkException, TransportException {
        return downloadFile(resolveUrl(server.getServerUrl(), fileUri,
                server.getClientIdentity() != null ? server.getClientIdentity().getRegion() : null), server.getClientIdentity()
                , server.getHostnameVerifier(), range, outputStream, headers, -1, -1);
    }

    /**
     * Same resolution as sendViaEndpoint; uploads also use -1 for both timeouts.
     */
    private HttpResult uploadViaEndpoint(String fileUri, String range, byte[] data, Map headers,
                                           ServerConfig server) throws NetworkException, TransportException {
        return uploadData(resolveUrl(server.getServerUrl(), fileUri,
                server.getClientIdentity() != null ? server.getClientIdentity().getRegion() : null), server.getClientIdentity(), server.getHostnameVerifier(), range,
                data, headers, -1, -1);
    }

    // Moves the endpoints after the successful one to the front and the successful one right behind them.
    private void rotateEndpoints(int successIndex) {
        // For example, with [A, B, C], success at 0 gives [B, C, A], success at 1 gives [C, B, A],
        // and success at 2 gives [C, A, B]. A null list or a single server is left as it is.
        if (endpoints != null && endpoints.length > 1 && successIndex >= 0) {
            List rotated = new ArrayList<>(endpoints.length);
            for (int i = successIndex + 1; i < endpoints.length; ++i) {
                rotated.add(endpoints[i]);
            }
            rotated.add(endpoints[successIndex]);
            for (int i = 0; i < successIndex; ++i) {
                rotated.add(endpoints[i]);
            }

            // The list holds exactly endpoints.length items, so toArray fills the existing array
            // and returns it. The same array object is therefore reordered in place.
            this.endpoints = (ServerConfig[]) rotated.toArray(endpoints);
        }
    }

    /**
     * Builds one byte send per server for tryEndpoints; the same body, headers and timeouts are
     * reused on every attempt.
     */
    private HttpResult sendFailover(String endpoint, HttpMethod method, Map<String, String> headers, byte[] requestBody,
                                      int connectTimeout, int readTimeout) throws NetworkException, TransportException {
        return tryEndpoints(s -> sendViaEndpoint(endpoint, method, headers, requestBody, connectTimeout, readTimeout, s));
    }

    /**
     * String counterpart of sendFailover; each attempt re-encodes the same data.
     */
    private HttpResult sendStringFailover(String endpoint, HttpMethod method, String data,
                                            Map<String, String> headers, int connectTimeout, int readTimeout) throws NetworkException, TransportException {
        return tryEndpoints(s -> sendStringViaEndpoint(endpoint, method, data, headers, connectTimeout, readTimeout, s));
    }

    /**
     * Opens a PUT with zip content types, writes the whole body, and returns a result holding
     * status and headers but no body.
     */
    private HttpResult uploadData(final String endpoint, final ClientIdentity useIdentity, final HostnameVerifier useVerifier,
                                    final String range, final byte[] requestBody, final Map<String, String> headers, final int connectTimeout, final int readTimeout)
            throws NetworkException, TransportException {
        logger.log(infoLevel, FailoverHttpClient.class, "Uploading data and client sends " + HttpMethod.PUT + " request to "
                + endpoint);
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = AuthType.openConnection(endpoint, HttpMethod.PUT, headers, authMode, socketFactory, useVerifier,
                    useIdentity, connectTimeout, readTimeout);
        } catch (SocketFactoryException e) {
            throw new TransportException(e.getMessage());
        } catch (IOException e) {
            // handleIoException always throws, so below this point urlConnection is null only when
            // openConnection returned null.
            handleIoException(e);
        }
        if (urlConnection == null) {
            AuditLogger.getInstance().onFlagCleared(5, false, "Failed to open a connection to " + describeTarget(useIdentity, endpoint, HttpMethod.PUT));
            throw new TransportException("Failed to create http url connection");
        }

        urlConnection.setRequestProperty("Accept", "application/zip");
        urlConnection.setRequestProperty("Content-type", "application/zip");
        // A ranged upload sets Content-Length from requestBody and passes the caller's range
        // string into Content-Range unchanged.
        if (range != null) {
            urlConnection.setRequestProperty("Content-Length", Integer.toString(requestBody.length));
            urlConnection.setRequestProperty("Content-Range", range);
        }
        try {
            urlConnection.connect();
            AuditLogger.getInstance().onFlagChanged(5, true, "Communication session established to " + describeTarget(useIdentity, endpoint, HttpMethod.PUT));
            // The finally still runs after this return, so the connection is disconnected and the
            // audit entry is written either way.
            return writeUpload(urlConnection, requestBody, endpoint);
        } catch (IOException e) {
            AuditLogger.getInstance().onFlagCleared(5, false, "Failed to open a connection to " + describeTarget(useIdentity, endpoint, HttpMethod.PUT));
            handleIoException(e);
        } finally {
            try {
                urlConnection.disconnect();
                AuditLogger.getInstance().onFlagChanged(5, true, "Communication session disconnected from " + describeTarget(useIdentity, endpoint, HttpMethod.PUT));
            } catch (Exception e) {
                logger.log(warningLevel, FailoverHttpClient.class, "Exception while disconnecting", e);
            }
        }
        // Only satisfies the compiler: the try returns and the catch always throws through
        // handleIoException.
        return null;
    }

    /**
     * A write failure becomes NetworkException, which lets tryEndpoints retry the upload on the
     * next server. The response is read with isFileStream true, so its body stays null.
     */
    private HttpResult writeUpload(HttpURLConnection urlConnection, byte[] requestBody,
                                     String endpoint) throws NetworkException, IOException {
        try {
            OutputStream hOutput = urlConnection.getOutputStream();
            DataOutputStream wr = new DataOutputStream(hOutput);
            wr.write(requestBody);
            wr.flush();
            wr.close();
        } catch (IOException e1) {
            throw new NetworkException(
                    "Exception encountered during stream handling for url " + endpoint, e1);
        }
        return readResponse(urlConnection, true);
    }

    /**
     * Opens a GET for octet-stream data. handleDownload either copies into the caller's stream or,
     * when a range is given, buffers the data in memory.
     */
    private HttpResult downloadFile(String endpoint, ClientIdentity useIdentity, HostnameVerifier useVerifier,
                                      String range, OutputStream outputStream, Map<String, String> headers, int connectTimeout, int readTimeout)
            throws NetworkException, TransportException {
        logger.log(infoLevel, FailoverHttpClient.class, "Downloading data and client sends " + HttpMethod.GET
                + " request to " + endpoint);
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = AuthType.openConnection(endpoint, HttpMethod.GET, headers, authMode, socketFactory, useVerifier,
                    useIdentity, connectTimeout, readTimeout);
        } catch (SocketFactoryException e) {
            throw new TransportException(e.getMessage());
        } catch (IOException e) {
            handleIoException(e);
        }
        if (urlConnection == null) {
            AuditLogger.getInstance().onFlagCleared(5, false, "Failed to open a connection to " + describeTarget(useIdentity, endpoint, HttpMethod.GET));
            throw new TransportException("Failed to create http url connection");
        }

        urlConnection.setRequestProperty("Accept", "application/octet-stream");
        urlConnection.setRequestProperty("Content-type", "application/octet-stream");
        if (range != null) {
            // The range string is sent as given, and handleDownload then expects 206 instead of
            // 200.
            urlConnection.setRequestProperty("Range", range);
        }
        try {
            urlConnection.connect();
            AuditLogger.getInstance().onFlagChanged(5, true, "Communication session established to " + describeTarget(useIdentity, endpoint, HttpMethod.GET));
            // The disconnect is in a finally, so it runs whether or not handleDownload returns
            // normally.
            HttpResult response = handleDownload(urlConnection, range != null, outputStream, endpoint);

            return response;
        } catch (IOException e) {
            AuditLogger.getInstance().onFlagCleared(5, false, "Failed to open a connection to " + describeTarget(useIdentity, endpoint, HttpMethod.GET));
            handleIoException(e);
        } finally {
            try {
                urlConnection.disconnect();
                AuditLogger.getInstance().onFlagChanged(5, true, "Communication session disconnected from " + describeTarget(useIdentity, endpoint, HttpMethod.GET));
            } catch (Exception e) {
                logger.log(warningLevel, FailoverHttpClient.class, "Exception while disconnecting", e);
            }
        }
        return null;
    }

    /**
     * Used for GET, DELETE, OPTIONS and HEAD. It connects without writing anything and reads the
     * response body only for 200 and for codes of 400 and above.
     */
    private HttpResult sendWithoutBody(String endpoint, ClientIdentity useIdentity, HostnameVerifier useVerifier,
                                         HttpMethod method, Map<String, String> headers, int connectTimeout, int readTimeout) throws NetworkException, TransportException {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = AuthType.openConnection(endpoint, method, headers, authMode, socketFactory, useVerifier,
                    useIdentity, connectTimeout, readTimeout);
        } catch (SocketFactoryException e) {
            AuditLogger.getInstance().onFlagCleared(5, false, "Failed to open a connection to " + describeTarget(useIdentity, endpoint, method));
            throw new TransportException(e.getMessage());
        } catch (IOException e) {
            // The try/finally writes the audit entry for the failed connection even though
            // handleIoException throws.
            try {
                handleIoException(e);
            } finally {
                AuditLogger.getInstance().onFlagCleared(5, false, "Failed to open a connection to " + describeTarget(useIdentity, endpoint, method));
            }
        } catch (Throwable e) {
            AuditLogger.getInstance().onFlagCleared(5, false, "Failed to open a connection to " + describeTarget(useIdentity, endpoint, method));
            throw new TransportException("Failed to create http url connection");
        }
        if (urlConnection == null) {
            AuditLogger.getInstance().onFlagCleared(5, false, "Failed to open a connection to " + describeTarget(useIdentity, endpoint, method));
            throw new TransportException("Failed to create http url connection");
        }

        try {
            // connect opens the session, and readResponse reads the status before the finally
            // disconnects.
            urlConnection.connect();
            AuditLogger.getInstance().onFlagChanged(5, true, "Communication session established to " + describeTarget(useIdentity, endpoint, method));
            return readResponse(urlConnection, false);
        } catch (IOException e) {
            AuditLogger.getInstance().onFlagCleared(5, false, "Failed to open a connection to " + describeTarget(useIdentity, endpoint, method));
            handleIoException(e);
        } finally {
            try {
                urlConnection.disconnect();
                AuditLogger.getInstance().onFlagChanged(5, true, "Communication session disconnected from " + describeTarget(useIdentity, endpoint, method));
            } catch (Exception ex) {
                logger.log(warningLevel, FailoverHttpClient.class, "Exception while disconnecting", ex);
            }
        }
        // Only satisfies the compiler, because the try returns and the catch always throws.
        return null;
    }

    /**
     * Writes data in the given charset before connecting. The stream chain and the connection are
     * torn down in the finally whether or not the write succeeded.
     */
    private HttpResult sendStringBody(String endpoint, ClientIdentity useIdentity, HostnameVerifier useVerifier,
                                        HttpMethod method, String data, String charsetName, Map<String, String> headers, int connectTimeout, int readTimeout)
            throws NetworkException, TransportException {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = AuthType.openConnection(endpoint, method, headers, authMode, socketFactory, useVerifier,
                    useIdentity, connectTimeout, readTimeout);
        } catch (SocketFactoryException e) {
            AuditLogger.getInstance().onFlagCleared(5, false, "Failed to open a connection to " + describeTarget(useIdentity, endpoint, method));
            throw new TransportException(e.getMessage());
        } catch (IOException e) {
            try {
                handleIoException(e);
            } finally {
                AuditLogger.getInstance().onFlagCleared(5, false, "Failed to open a connection to " + describeTarget(useIdentity, endpoint, method));
            }
        } catch (Throwable e) {
            AuditLogger.getInstance().onFlagCleared(5, false, "Failed to open a connection to " + describeTarget(useIdentity, endpoint, method));
            throw new TransportException("Failed to create http url connection");
        }
        if (urlConnection == null) {
            AuditLogger.getInstance().onFlagCleared(5, false, "Failed to open a connection to " + describeTarget(useIdentity, endpoint, method));
            throw new TransportException("Failed to create http url connection");
        }

        DataOutputStream wr = null;
        try {
            // With null data nothing is written, and the request goes out with no body.
            if (data != null) {
                OutputStream hOutput = urlConnection.getOutputStream();
                wr = new DataOutputStream(hOutput);

                BufferedWriter writer = null;
                // A null or empty charset falls back to the platform default encoding;
                // dispatchString always passes UTF-8.
                if (charsetName != null && !charsetName.isEmpty()) {
                    writer = new BufferedWriter(new OutputStreamWriter(wr, charsetName));
                } else {
                    writer = new BufferedWriter(new OutputStreamWriter(wr));
                }

                writer.write(data);
                writer.flush();
                // Closing the writer also closes wr and the connection's output stream beneath it,
                // which completes the request body before the response is read.
                writer.close();
                wr.close();
            }

            // When a body was written, getOutputStream has already opened the connection, and
            // calling connect on an open connection is ignored. This call therefore opens the
            // session only when data was null.
            urlConnection.connect();
            AuditLogger.getInstance().onFlagChanged(5, true, "Communication session established to " + describeTarget(useIdentity, endpoint, method));
            return readResponse(urlConnection, false);
        } catch (IOException e) {
            AuditLogger.getInstance().onFlagCleared(5, false, "Failed to open a connection to " + describeTarget(useIdentity, endpoint, method));
            logger.log(infoLevel, FailoverHttpClient.class, "IO exception on command " + method, e);
            handleIoException(e);
        } finally {
            // Flushes and closes wr again so it is released even if writing failed before the
            // writer was closed.
            if (wr != null) {
                try {
                    wr.flush();
                    wr.close();
                } catch (IOException e) {
                    handleIoException(e);
                }
            }

            try {
                urlConnection.disconnect();
                AuditLogger.getInstance().onFlagChanged(5, true, "Communication session disconnected from " + describeTarget(useIdentity, endpoint, method));
            } catch (Exception e) {
                logger.log(infoLevel, FailoverHttpClient.class, "Exception on command " + method, e);
            }
        }
        return null;
    }

    /**
     * Turns a relative destination into a URL on this server by dropping a leading path prefix, or
     * a region plus prefix, that the server URL already carries. An absolute http or https
     * destination is returned unchanged.
     */
    private String resolveUrl(String serverUrl, String destination, String region) {
        if (!destination.startsWith("http://") && !destination.startsWith("https://")) {
            String pathPrefix = ServerConfig.extractPathPrefix(serverUrl);
            // The slash is added only when destination has no leading one, so the two parts are
            // joined with a separator in both forms.
            if (!destination.startsWith("/")) {
                serverUrl = serverUrl + "/";
            }

            if (destination.startsWith("/" + pathPrefix + "/")) {
                int prefixLength = pathPrefix.length() + 1;
                return serverUrl + destination.substring(prefixLength);
            } else if (destination.startsWith(pathPrefix + "/")) {
                int prefixLength = pathPrefix.length();
                return serverUrl + destination.substring(prefixLength + 1);
            } else {
                if (!TextUtils.isEmpty(region)) {
                    Locale locale = Locale.ENGLISH;
                    String lowerCaseRegion = region.toLowerCase(locale);
                    String lowerCaseDestination = destination.toLowerCase(locale);
                    String lowerCaseDomain = pathPrefix.toLowerCase(locale);
                    if (lowerCaseDestination.startsWith("/" + lowerCaseRegion + "/" + lowerCaseDomain + "/")) {
                        return serverUrl + destination.substring(("/" + region + "/" + pathPrefix).length());
                    }

                    if (lowerCaseDestination.startsWith(lowerCaseRegion + "/" + lowerCaseDomain + "/")) {
                        return serverUrl + destination.substring((region + "/" + pathPrefix + "/").length());
                    }
                }

                // Anything else is appended as it is, after the separator slash when needed.
                return serverUrl + destination;
            }
        } else {
            // An absolute URL ignores the server URL, so every failover attempt hits the same
            // address and changes only the identity and verifier used.
            return destination;
        }
    }

    /**
     * Byte-body counterpart of sendStringBody for POST and PUT. It writes requestBody, connects,
     * reads the response and always disconnects.
     */
    private HttpResult sendRequest(String endpoint, ClientIdentity useIdentity, HostnameVerifier useVerifier,
                                     HttpMethod method, Map<String, String> headers, byte[] requestBody, int connectTimeout, int readTimeout)
            throws NetworkException, TransportException {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = AuthType.openConnection(endpoint, method, headers, authMode, socketFactory, useVerifier,
                    useIdentity, connectTimeout, readTimeout);
        } catch (SocketFactoryException e) {
            AuditLogger.getInstance().onFlagCleared(5, false, "Failed to open a connection to " + describeTarget(useIdentity, endpoint, method));
            throw new TransportException(e.getMessage());
        } catch (IOException e) {
            try {
                handleIoException(e);
            } finally {
                AuditLogger.getInstance().onFlagCleared(5, false, "Failed to open a connection to " + describeTarget(useIdentity, endpoint, method));
            }
        } catch (Throwable e) {
            AuditLogger.getInstance().onFlagCleared(5, false, "Failed to open a connection to " + describeTarget(useIdentity, endpoint, method));
            throw new TransportException("Failed to create http url connection");
        }
        if (urlConnection == null) {
            AuditLogger.getInstance().onFlagCleared(5, false, "Failed to open a connection to " + describeTarget(useIdentity, endpoint, method));
            throw new TransportException("Failed to create http url connection");
        }

        ByteArrayOutputStream requestBodyStream = null;
        try {

            if (requestBody != null) {
                OutputStream hOutput = urlConnection.getOutputStream();

                // The body is staged in a ByteArrayOutputStream and copied to the connection with
                // writeTo. A null requestBody sends no body.
                requestBodyStream = new ByteArrayOutputStream();
                requestBodyStream.write(requestBody);
                requestBodyStream.writeTo(hOutput);
                requestBodyStream.flush();
                requestBodyStream.close();
            }

            urlConnection.connect();
            AuditLogger.getInstance().onFlagChanged(5, true, "Communication session established to " + describeTarget(useIdentity, endpoint, method));
            // As in sendStringBody, connect has an effect only when no body was written first.
            return readResponse(urlConnection, false);
        } catch (IOException e) {
            AuditLogger.getInstance().onFlagCleared(5, false, "Failed to open a connection to " + describeTarget(useIdentity, endpoint, method));
            logger.log(infoLevel, FailoverHttpClient.class, "IO exception on command " + method, e);
            handleIoException(e);
        } finally {
            if (requestBodyStream != null) {
                try {
                    requestBodyStream.flush();
                    requestBodyStream.close();
                } catch (IOException e) {
                    handleIoException(e);
                }
            }

            try {
                urlConnection.disconnect();
                AuditLogger.getInstance().onFlagChanged(5, true, "Communication session disconnected from " + describeTarget(useIdentity, endpoint, method));
            } catch (Exception e) {
                logger.log(infoLevel, FailoverHttpClient.class, "Exception on command " + method, e);
            }
        }
        return null;
    }

    /**
     * Builds an HttpResult from status, message and headers. The body is read into memory only
     * when the status and the isFileStream flag allow it, and is null otherwise.
     */
    private HttpResult readResponse(HttpURLConnection urlConnection, boolean isFileStream) throws IOException {
        int responseCode = urlConnection.getResponseCode();
        String responseMessage = urlConnection.getResponseMessage();

        final Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
        final Map<String, String> headers = new HashMap<>();

        // Headers with several values keep only the last one, because each put overwrites the
        // earlier value for that key.
        for (final Map.Entry<String, List<String>> headerField : headerFields.entrySet()) {
            List<String> headerFieldValues = headerField.getValue();
            for (String headerValue : headerFieldValues) {
                headers.put(headerField.getKey(), headerValue);
            }
        }

        BufferedInputStream is = null;
        ByteArrayOutputStream baos = null;
        byte[] variable = null;
        // Codes such as 201, 204 and 3xx, a connection with doInput off, and any call with
        // isFileStream true all produce a null body.
        if ((responseCode == HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_BAD_REQUEST)
                && urlConnection.getDoInput() && !isFileStream) {
            try {
                byte[] byteChunk = new byte[1024];
                baos = new ByteArrayOutputStream();

                // A 200 reads the normal input stream. Codes of 400 and above read getErrorStream,
                // and when that is null the result has headers and status but no body.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    is = new BufferedInputStream(urlConnection.getInputStream());
                } else {
                    InputStream errorStream = urlConnection.getErrorStream();
                    if (errorStream == null) {
                        return new HttpResult(headers, responseCode, null, responseMessage);
                    }
                    is = new BufferedInputStream(errorStream);
                }

                int n;
                // Reads in 1024-byte chunks until end of stream, so the whole body is held in
                // memory.
                while (-1 != (n = is.read(byteChunk))) {
                    baos.write(byteChunk, 0, n);
                }
                is.close();

                baos.flush();
                baos.close();
                variable = baos.toByteArray();
            } catch (IOException ex) {
                logger.log(errorLevel, FailoverHttpClient.class, "Error building response", ex);
                throw ex;
            } finally {
                // Closes the streams again in case reading failed before the normal closes above
                // ran.
                if (is != null) {
                    is.close();
                }
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            }
        }

        return new HttpResult(headers, responseCode, variable, responseMessage);
    }

    /**
     * Copies until end of stream, using a 1024-byte buffer for ranged downloads and 4096 bytes
     * otherwise. The input is always closed; the output is flushed but left open for its owner. A
     * read or write failure becomes TransportException, which tryEndpoints does not retry.
     */
    private void copyStream(boolean isFileStream, InputStream inputStream, OutputStream outputStream) throws TransportException {
        byte[] buffer = new byte[(isFileStream ? 1024 : 4096)];
        try {
            for (int len; (len = inputStream.read(buffer)) != -1; ) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
        } catch (IOException e) {
            throw new TransportException("Error flushing output stream data", e);
        } finally {
            closeQuietly(inputStream);
        }
    }

    /**
     * Checks the status, then streams the body either into the caller's stream or into a memory
     * buffer for a ranged download.
     */
    private HttpResult handleDownload(HttpURLConnection urlConnection, boolean isFileStream,
                                        OutputStream outputStream, String endpoint) throws NetworkException, IOException, TransportException {
        // a ranged download answers with 206 Partial Content
        int expectedResult = 200;
        if (isFileStream) {
            expectedResult = 206;
        }
        // An unexpected status returns a result with status and headers but no body instead of
        // throwing, so tryEndpoints counts it as a success and does not fail over.
        if (urlConnection.getResponseCode() != expectedResult) {
            logger.log(errorLevel, FailoverHttpClient.class,
                    "Invalid response code [" + urlConnection.getResponseCode() + "]. Aborting download");
            return readResponse(urlConnection, true);
        }
        try {
            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream == null) {
                // An absent input stream is reported as a TransportException, which ends failover.
                throw new TransportException("Cannot get data for url " + endpoint + ", server does not send data");
            }

            // For a ranged download the data is kept in memory and handed back in bodyStream; the
            // caller's outputStream is not written.
            final OutputStream finalOutputStream = (isFileStream ? new ByteArrayOutputStream() : outputStream);
            copyStream(isFileStream, inputStream, finalOutputStream);

            if (isFileStream) {
                return toBufferedResponse(urlConnection, true, (ByteArrayOutputStream) finalOutputStream);
            }
            // For a full download the data is already in the caller's stream, so this result
            // carries only status and headers.
            return readResponse(urlConnection, true);
        } catch (IOException e1) {
            // I/O failures here become NetworkException, so tryEndpoints can retry the download on
            // the next server.
            throw new NetworkException("Exception encountered during stream handling for url " + endpoint, e1);
        }
    }

    /**
     * Reads status and headers without reading the body again, then attaches the already
     * downloaded bytes as bodyStream.
     */
    private HttpResult toBufferedResponse(HttpURLConnection urlConnection, boolean skipReadInputStream,
                                            ByteArrayOutputStream downloadedFileStream) throws IOException {
        HttpResult res = readResponse(urlConnection, skipReadInputStream);
        res.bodyStream = downloadedFileStream;
        return res;
    }

    /**
     * A close failure is logged as a warning and not rethrown, so it never replaces the outcome of
     * the copy.
     */
    private void closeQuietly(InputStream input) {
        try {
            input.close();
        } catch (IOException e) {
            logger.log(warningLevel, FailoverHttpClient.class, "Error when closing network data input stream: " + e.getMessage());
        }
    }

    // Always throws: NetworkException for recoverable network failures, TransportException otherwise.
    private void handleIoException(IOException e) throws NetworkException, TransportException {
        logger.log(infoLevel, FailoverHttpClient.class, "IOException during network operation.");

        // A direct UnknownHostException, SocketTimeoutException, SSLException or ConnectException
        // counts as a network error that tryEndpoints can fail over on.
        if (e instanceof UnknownHostException || e instanceof SocketTimeoutException || e instanceof SSLException
                || e instanceof ConnectException) {

            // A handshake rejected because of a CertificateException cause is the one SSL case
            // turned into TransportException, so no further server is tried.
            if (e instanceof SSLHandshakeException && e.getCause() instanceof CertificateException) {

                throw new TransportException("Non-recoverable certificate error", e);
            }

            throw new NetworkException("Network error encountered during HTTP connection (detected from exception cause)", e);
        }

        // Otherwise the cause decides. A wrapped NetworkException is rethrown as it is, and a
        // cause of the first three network types becomes NetworkException. Anything else,
        // including a wrapped ConnectException, becomes TransportException.
        Throwable cause = e.getCause();
        if (cause instanceof NetworkException) {
            throw ((NetworkException) cause);
        } else if (cause instanceof UnknownHostException || cause instanceof SocketTimeoutException
                || cause instanceof SSLException) {

            throw new NetworkException("Network error encountered during HTTP connection (detected from exception cause)", e);
        } else {

            throw new TransportException("Non-recoverable HTTP transport error", e);
        }
    }

    private String describeTarget(ClientIdentity useIdentity, String endpoint, HttpMethod method) {
        String identityRegion = useIdentity == null ? "" : "[" + useIdentity.getRegion() + "] via ";
        String targetServer = extractHost(endpoint);
        String methodName = method != null ? ("," + method) : "";
        return identityRegion + targetServer + methodName;
    }

    private String extractHost(String endpoint) {
        String host = endpoint.replaceAll("//", "[");
        int index = host.indexOf("/");
        if (index > 0) {
            host = host.substring(0, index);
        }
        return host + "]";
    }
}
