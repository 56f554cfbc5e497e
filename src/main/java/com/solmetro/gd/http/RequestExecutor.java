/*
 * Runs one OkHttp request through an ApacheHttpClientAdapter transport and rebuilds the result as
 * an OkHttp Response. The constructor maps request options onto transport parameters. sendRequest
 * records the URL, copies the request onto the transport with prepareRequest and executes it. It
 * then copies headers, cookies, status and body back into the caller's builder and calls
 * handleAuthentication. That method resends the request while the newest response is a 401 or 407
 * that an authenticator answers, rebuilding the response each round. The url field is shared by
 * all these steps, so sendRequest must set it before the others run.
 */
package com.solmetro.gd.http;

import static java.net.HttpURLConnection.HTTP_PROXY_AUTH;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

import com.garrobex.okhttpsupport.interceptor.BBAuthenticator;
import com.solmetro.gd.apachehttp.impl.auth.KerberosHandler;
import com.solmetro.gd.httpadapter.ApacheHttpClientAdapter;
import com.solmetro.gd.ndkproxy.GDLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import okhttp3.Authenticator;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

/**
 * This class is responsible for sending the request to the GD container secure Apache HTTP engine.
 */

public final class RequestExecutor {

    /**
     * Created in the constructor; prepareRequest sets the method, headers, cookies and body on it,
     * and after executeRequest it supplies the status, headers, cookies, content type and body
     * stream.
     */
    private final ApacheHttpClientAdapter transport;
    /**
     * Source of the proxy and server authenticators; while it is null, handleAuthentication never
     * builds a follow-up request.
     */
    private OkHttpClient client = null;
    /**
     * Target URL of the current sendRequest; prepareRequest and every follow-up round read it for
     * the cookie lookup and for execution.
     */
    private String url;
    /**
     * Configures the transport and decides whether sendRequest calls shutdownConnections when it
     * finishes.
     */
    private boolean keepAlive = false;

    public RequestExecutor(RequestOptions requestOptions, boolean keepAlive, CookieJar cookieJar) {

        // Enabling NTLM or Negotiate forces keepAlive on; for example, a caller passing false with
        // NTLM enabled still gets true.
        this.keepAlive = (keepAlive || requestOptions.getNtlmEnabled() || requestOptions.isNegotiateEnabled());
        this.transport = com.solmetro.gd.httpfactory.HttpClientAdapterFactory.create(this.keepAlive, cookieJar);
        setup(requestOptions);
    }

    /**
     * Only the keys connect-timeout and handle-redirect, matched case-insensitively, are
     * forwarded, and any other option is ignored. The value passes through unchanged, so a connect
     * timeout of 10000 milliseconds reaches the transport as the Integer 10000.
     */
    private void setup(RequestOptions requestOptions) {
        GDLog.DBGPRINTF(16, "RequestExecutor: setup IN\n");
        for (Map.Entry<String, Object> entry : requestOptions.getOptions().entrySet()) {
            // Map the option key onto the HTTP engine parameter name
            String key = entry.getKey();
            String option;
            if ("connect-timeout".equalsIgnoreCase(key)) {
                option = "http.connection.timeout";
            } else if ("handle-redirect".equalsIgnoreCase(key)) {
                option = "http.protocol.handle-redirects";
            } else {
                option = null;
            }
            if (option != null) {
                this.transport.setParameter(entry.getValue(), option);
            }
        }
    }

    /**
     * Copies the method, cookies, headers and body of the OkHttp request onto the transport.
     **/
    private void prepareRequest(Request request) throws IOException {
        transport.setMethod(request.method());
        //Get cookie jar
        CookieJar jar = transport.getCookieJar();
        // Cookies the jar holds for the current url are copied into the transport in addition to
        // those parsed from the Cookie header below.
        if (null != jar) {
            // HttpUrl.parse returns null for a string that is not an http or https URL, so url
            // must hold a valid HTTP URL by this point.
            HttpUrl httpUrl = HttpUrl.parse(url).newBuilder().build();
            List<Cookie> cookies = jar.loadForRequest(httpUrl);
            if (cookies != null && cookies.size() > 0) {
                transport.addCookiesToJar(cookies);
            }
        }

        // Set when the request already carries Content-Type, so the fallback below does not add it
        // a second time.
        boolean flag = false;
        // Apply Request headers on the request object
        for (int i = 0; i < request.headers().size(); i++) {
            Pair<String, String> header = new Pair<String, String>(request.headers().name(i), request.headers().value(i));
            // A Cookie header is never forwarded as a header. Each ";"-separated part containing
            // "=" becomes one cookie: "a=b" gives name "a" and value "b".
            if (header.getFirst().equalsIgnoreCase("Cookie")) {
                // Parts without "=" are dropped, and the limit of 2 splits only at the first "=",
                // so "token=a=b" gives name "token" and value "a=b".
                for (String cookie : header.getSecond().split(";")) {
                    if (cookie.contains("=")) {
                        String[] parts = cookie.split("=", 2);
                        transport.addCookie(url, parts[0].trim(), parts[1].trim());
                    }
                }
            } else {
                if (header.getFirst().equalsIgnoreCase("Content-Type")) {
                    flag = true;
                }
                transport.setHeader(header.getFirst().toString(), header.getSecond().toString());
            }
        }

        // If request header doesn't have content-type and request method is either POST or PUT then set up some Content-Type
        if (!flag && ("POST".equals(request.method()) || "PUT".equals(request.method())) && request.body().contentType() != null){
            // Set Content-Type header
            String msg_ContentType = String.valueOf(request.body().contentType());
            MessageLogger.log("prepareRequestHeaders: adding header Content-Type: ", msg_ContentType, "\n", 14);
            transport.setHeader("Content-Type", msg_ContentType);
        }

        // Apply Request body for POST request
        if (request.body() != null && request.body().contentLength() != 0)
        {
            // The body is written into an okio Buffer and then copied into a byte array in
            // 8192-byte chunks. A contentLength of -1, meaning unknown, still takes this branch
            // because only 0 is excluded.
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            InputStream inputStream = buffer.inputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] byteentity = new byte[8192];
            int len = 0;
            while ((len = inputStream.read(byteentity)) > 0) {
                baos.write(byteentity, 0, len);
            }
            transport.setRequestBody(baos.toByteArray());
        }
        else if( request.method()=="PUT" || request.method() =="POST"){
            // Reached for a missing or zero-length body; it only logs, and the request is still
            // sent without a body.
            GDLog.DBGPRINTF(12, "HttpPostRequest: prepareRequestBody: request body cannot be null for %s\n", request.method());
        }
    }

    /**
     * Drains the transport stream completely before the body is built, so the returned Response
     * does not depend on the stream; the caller remains responsible for closing it.
     */
    private void populateResponseBody(Response.Builder okHttpResponseBuilder, BufferedInputStream contentStream) throws IOException {
        GDLog.DBGPRINTF(16, "RequestExecutor: populateOkHttpResponseBody - IN\n");
        OutputStream oStream = null;
        try {
            Buffer buffer = new Buffer();
            oStream = buffer.outputStream();

            byte[] dataBuf = new byte[8192];
            int readLen = -1;
            // read returns -1 at end of stream; a return of 0 would also end the loop.
            while ((readLen = contentStream.read(dataBuf)) > 0) {
                oStream.write(dataBuf, 0, readLen);
            }

            // A null content type from the transport leaves the body's MediaType null instead of
            // being parsed.
            MediaType mediaType = null;
            if(transport.getContentType()!=null){
                mediaType = MediaType.parse(transport.getContentType());
            }
            // The body reads the buffered bytes through peek, while its declared length comes from
            // the transport rather than from the number of bytes read.
            okHttpResponseBuilder.body(ResponseBody.create(mediaType, transport.getContentLength(), buffer.peek()));
            // Response.Builder.build rejects a null message, so an empty one is set.
            okHttpResponseBuilder.message("");
        } finally {
            if (null != oStream) {
                try {
                    oStream.close();
                } catch (IOException e) {
                    GDLog.DBGPRINTF(12, "RequestExecutor: IO Exception while closing the output stream", e);
                }
            }
        }
    }

    /**
     * Each round examines the newest response and stores the rebuilt one in responseHolder, so the
     * caller always gets the last response produced.
     */
    private void handleAuthentication(Response initialResponse, ResponseHolder responseHolder, Response.Builder okHttpResponseBuilder) throws IOException {
        int followUpCount = 0;
        while (true) {
            Request followUp = null;
            Response userResponse = initialResponse;
            // Only a 401 or 407 with a client set is examined; any other status leaves followUp
            // null and ends the loop.
            if (client != null && (userResponse.code() == HTTP_UNAUTHORIZED || userResponse.code() == HTTP_PROXY_AUTH)) {
                Authenticator authenticator = null;
                Map<String, List<String>> headers = null;
                boolean responseIsProxyAuthentication = false;
                boolean isNegotiate = false;
                boolean isNTLM = false;
                // Stays -1 when no authenticator is configured, which produces no follow-up.
                int authenticationScheme = -1;
                String authCredentials = "";
                String initialResponseMessage = "";
                Request userRequest = null;
                String host = "";
                int port = 0;
                if (userResponse.code() == HTTP_PROXY_AUTH) {
                    responseIsProxyAuthentication = true;
                }
                // A 407 consults the proxy authenticator and reads Proxy-Authenticate, while a 401
                // consults the server authenticator and reads WWW-Authenticate.
                authenticator = responseIsProxyAuthentication ? client.proxyAuthenticator() : client.authenticator();
                headers = userResponse.headers().toMultimap();
                if (authenticator != null) {
                    // 0: let the authenticator build the follow-up, 1: Negotiate, 2: NTLM
                    authenticationScheme = 0;
                    if (responseIsProxyAuthentication && headers.get("Proxy-Authenticate") != null) {
                        for (String auth : headers.get("Proxy-Authenticate")) {
                            // A challenge containing negotiate or NTLM in any letter case sets the
                            // flag; for example, "Negotiate abc" sets isNegotiate.
                            if (auth.toLowerCase(Locale.ROOT).contains("negotiate"))
                                isNegotiate = true;

                            if (auth.toUpperCase(Locale.ROOT).contains("NTLM"))
                                isNTLM = true;
                        }

                        if (isNTLM || isNegotiate) {
                            // Schemes 1 and 2 are chosen only for a BBAuthenticator; any other
                            // authenticator keeps scheme 0.
                            if (authenticator instanceof BBAuthenticator) {
                                BBAuthenticator btAuth = (BBAuthenticator)authenticator;
                                // The transport handles the handshake only when the
                                // BBAuthenticator does not handle this response itself.
                                // Negotiate wins over NTLM when both are offered with non-empty
                                // credentials. Otherwise the scheme falls back to 0.
                                if (!btAuth.canHandle(userResponse)) {
                                    // Example: challenges "Negotiate" and "NTLM" with an empty
                                    // Negotiate credential but a non-empty NTLM credential give
                                    // scheme 2.
                                    if (isNegotiate && !btAuth.credentialFor(BBAuthenticator.AuthScheme.BB_TRY_NEGOTIATE, userResponse).isEmpty()) {
                                        authenticationScheme = 1;
                                    } else {
                                        if (isNTLM && !btAuth.credentialFor(BBAuthenticator.AuthScheme.BB_TRY_NTLM, userResponse).isEmpty()) {
                                            authenticationScheme = 2;
                                        } else {
                                            authenticationScheme = 0;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (!responseIsProxyAuthentication && headers.get("WWW-Authenticate") != null) {
                        // The same selection as the proxy branch, applied to the server
                        // challenges.
                        for (String auth : headers.get("WWW-Authenticate")) {
                            if (auth.toLowerCase(Locale.ROOT).contains("negotiate"))
                                isNegotiate = true;

                            if (auth.toUpperCase(Locale.ROOT).contains("NTLM"))
                                isNTLM = true;
                        }

                        if (isNTLM || isNegotiate) {
                            if (authenticator instanceof BBAuthenticator) {
                                BBAuthenticator btAuth = (BBAuthenticator)authenticator;
                                if (!btAuth.canHandle(userResponse)) {
                                    if (isNegotiate && !btAuth.credentialFor(BBAuthenticator.AuthScheme.BB_TRY_NEGOTIATE, userResponse).isEmpty()) {
                                        authenticationScheme = 1;
                                    } else {
                                        if (isNTLM && !btAuth.credentialFor(BBAuthenticator.AuthScheme.BB_TRY_NTLM, userResponse).isEmpty()) {
                                            authenticationScheme = 2;
                                        } else {
                                            authenticationScheme = 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }


                //handle negotiate or ntlm separately in personalised way
                if (authenticationScheme != -1) {
                    if (authenticationScheme == 1 || authenticationScheme == 2) {

                        // The cast holds because schemes 1 and 2 are only chosen for a
                        // BBAuthenticator.
                        BBAuthenticator btAuth = (BBAuthenticator)authenticator;
                        BBAuthenticator.AuthScheme negotiateOrNTLM = (authenticationScheme == 1) ? BBAuthenticator.AuthScheme.BB_TRY_NEGOTIATE : BBAuthenticator.AuthScheme.BB_TRY_NTLM;
                        authCredentials = btAuth.credentialFor(negotiateOrNTLM, userResponse);
                        // Both the credential and the fallback credential are handed to the
                        // transport, which carries out the handshake when the request is resent.
                        initialResponseMessage = btAuth.fallbackCredential(negotiateOrNTLM, userResponse);
                        userRequest = userResponse.request();

                        // Proxy authentication is not bound to the target host and port
                        if (userResponse.code() == HTTP_PROXY_AUTH) {
                            host = "";
                            port = 0;
                        } else {
                            host = userRequest.url().host();
                            port = userRequest.url().port();
                        }

                        // The last argument is true only for Negotiate.
                        transport.setCredentials(port, host, authCredentials, initialResponseMessage, authenticationScheme == 1);

                        // The original request is resent unchanged; the credentials now held by
                        // the transport do the authenticating.
                        followUp = userResponse.request();
                    }
                    //honour developer authenticator behaviour
                    else {
                        if (authenticationScheme == 0) {
                            try {
                                // Scheme 0 lets the authenticator build the follow-up, passing a
                                // null route; a thrown exception or a null result ends the loop.
                                followUp = authenticator.authenticate(null, userResponse);
                            } catch (Exception e) {
                                // no follow-up request
                            }
                            followUp = (followUp == null ? null : followUp);
                        }
                    }

                }
            }

            if (followUp == null) {
                break;
            }
            // When a proxy follow-up carries Proxy-Authorization, the built response records that
            // follow-up as its request.
            if (userResponse.code() == HTTP_PROXY_AUTH && followUp.header("Proxy-Authorization") != null) {
                okHttpResponseBuilder.request(followUp);
            }
            if (null != userResponse.body()){
                // The previous response is closed before it is replaced by the resent one.
                userResponse.close();
            }
            // Resending uses the stored url rather than the follow-up's URL. It also reuses the
            // same response builder, whose code, body and message are set again.
            prepareRequest(followUp);
            transport.executeRequest(url);
            transport.populateResponseHeaders(okHttpResponseBuilder);
            CookieJar jar = transport.getCookieJar();
            if(jar!=null) {
                HttpUrl httpUrl = HttpUrl.parse(this.url).newBuilder().build();
                jar.saveFromResponse(httpUrl, transport.getCookiesFromResponse(url));
            }
            okHttpResponseBuilder.code(transport.getResponseStatusCode());

            InputStream inputStream = transport.getInputStream();
            try {
                populateResponseBody(okHttpResponseBuilder, new BufferedInputStream(inputStream));
            } finally {
                if (null != inputStream) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        GDLog.DBGPRINTF(12, "RequestExecutor: IOException while closing the input stream contentEntity", e);
                    }
                }
            }

            initialResponse = okHttpResponseBuilder.protocol(Protocol.HTTP_1_1).build();
            responseHolder.response = initialResponse;
            responseHolder.failure = null;

            // Post-increment means the round with count 5 returns, so a server that keeps
            // answering 401 receives at most six follow-up requests.
            if(followUpCount++ >= 5)
                return;
        }
    }

    /**
     * Sends the request to the GD container secure Apache HTTP engine.
     **/
    final ResponseHolder sendRequest(Request request, Response.Builder okHttpResponseBuilder) {
        // Stored first because prepareRequest and handleAuthentication both read this field.
        this.url = request.url().toString();
        GDLog.DBGPRINTF(14, "RequestExecutor:" + "sendRequest " + "url=" + this.url + "\n");
        ResponseHolder responseHolder = new ResponseHolder();
        InputStream inputStream = null;
        try
        {
            prepareRequest(request);
            transport.executeRequest(url);
            transport.populateResponseHeaders(okHttpResponseBuilder);
            //Get cookie jar
            CookieJar jar = transport.getCookieJar();
            if(jar!=null) {
                HttpUrl httpUrl = HttpUrl.parse(this.url).newBuilder().build();
                jar.saveFromResponse(httpUrl, transport.getCookiesFromResponse(url));
            }

            // Get the response status code
            okHttpResponseBuilder.code(transport.getResponseStatusCode());
            // Populate the OkHttp client response message type based on the retrieved response content type.
            inputStream = transport.getInputStream();
            // The body is fully read here, so the finally block can close the stream afterward.
            populateResponseBody(okHttpResponseBuilder, new BufferedInputStream(inputStream));

            Response okHttpResponse = okHttpResponseBuilder.protocol(Protocol.HTTP_1_1).build();
            responseHolder.response = okHttpResponse;
            responseHolder.failure = null;

            // Runs only after the first response is complete and stored, so when no follow-up is
            // made the holder keeps this response.
            handleAuthentication(okHttpResponse,responseHolder,okHttpResponseBuilder );
        } catch (IOException e) {
            GDLog.DBGPRINTF(12, "RequestExecutor: Exception processing response from GD Http layer", e);
            okHttpResponseBuilder.body(ResponseBody.create(MediaType.parse("text/plain"), "Exception while processing the request"));
            okHttpResponseBuilder.message("Exception while processing the request");
            okHttpResponseBuilder.code(500);
            responseHolder.response = okHttpResponseBuilder.protocol(Protocol.HTTP_1_1).build();
            responseHolder.failure = e;

        } finally {
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
                // Connections are shut down only when keepAlive is set.
                if (null != transport && keepAlive) {
                    transport.shutdownConnections();
                }
            } catch (IOException e) {
                GDLog.DBGPRINTF(12, "RequestExecutor: IOException while closing the input stream contentEntity", e);
            }
        }
        return responseHolder;
    }

    /**
     * Clears the KerberosHandler instance's cache as well as this transport's credentials, so the
     * next handshake starts without stored state.
     */
    public final void reset() {
        KerberosHandler.getInstance().clearCache();
        this.transport.clearCredentials();
    }

    /**
     * Must be called before sendRequest for authentication follow-ups to take place.
     */
    public final void setClient(OkHttpClient client) {
        this.client = client;
    }
}
