/*
 * Wraps a GDHttpClient, an Apache HttpClient, so that an OkHttp-based caller can build, send and
 * read one HTTP request at a time. Call setMethod first to create the request, then setHeader and
 * setRequestBody, then executeRequest with the URL. The stored response is then read through the
 * status, header, content and cookie getters. The request and response fields carry state between
 * calls: a new setMethod discards the pending request, and each execute replaces the previous
 * response. Credentials, parameters, the cookie store and connection shutdown all act on the one
 * client that lives as long as the adapter.
 */
package com.solmetro.gd.httpadapter;

import com.garrobex.okhttpsupport.cookie.BBCookieJar;
import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.cookie.BasicClientCookie;
import com.solmetro.gd.apachehttp.auth.Kerberos5Credentials;
import com.solmetro.gd.apachehttp.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.auth.NegotiateSchemeFactory;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.net.GDHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.Response;

public final class ApacheHttpClientAdapter {
   /**
    * Shared instance, created on the first getInstance call; the public constructor still allows
    * separate instances with their own client.
    */
   private static ApacheHttpClientAdapter instance;
   /**
    * Result of the last executeRequest; null until then, and read by every response getter.
    */
   private HttpResponse response;
   private GDHttpClient httpClient = null;
   /**
    * Built by setMethod and null before it, so setHeader and executeRequest need setMethod to have
    * run first.
    */
   private HttpRequestBase request;
   /**
    * Supplied by the caller; getCookiesFromResponse uses it only as an on/off gate, and
    * addCookiesToJar stores into it only when it is a BBCookieJar.
    */
   private CookieJar cookieJar;

   public ApacheHttpClientAdapter() {
      this.httpClient = new GDHttpClient();
   }

   public static ApacheHttpClientAdapter getInstance() {
      if(instance == null) {
         instance = new ApacheHttpClientAdapter();
      }

      return instance;
   }

   public final CookieJar getCookieJar() {
      return this.cookieJar;
   }

   public final void setCredentials(int port, String host, String user, String password, boolean useKerberos) {
      AuthScope scope;
      // An empty host means the port argument is ignored and the scope comes from the proxy set
      // through setParameter under "http.route.default-proxy". With no proxy, the scope stays
      // null: the auth scheme registry is still replaced, but no credentials are stored.
      if(host.isEmpty()) {
         // No host given: scope the credentials to the default proxy, if one is configured
         HttpHost proxy = (HttpHost)this.httpClient.getParams().getParameter("http.route.default-proxy");
         if(proxy != null) {
            scope = new AuthScope(proxy.getHostName(), proxy.getPort());
         } else {
            scope = null;
         }
      } else {
         scope = new AuthScope(host, port);
      }

      Credentials credentials;
      if(useKerberos) {
         // Receives the raw host, which is empty in the proxy case.
         credentials = new Kerberos5Credentials(user, password, host);
         AuthSchemeRegistry negotiateRegistry = new AuthSchemeRegistry();
         negotiateRegistry.register("negotiate", new NegotiateSchemeFactory());
         // Each call installs a registry holding a single scheme, so switching between Kerberos
         // and NTLM drops the other scheme for later requests.
         this.httpClient.setAuthSchemes(negotiateRegistry);
      } else {
         String normalizedUser = user.replace('\\', '/');
         // NTCredentials splits this string at ':' and then at '/'. For example, "CORP\alice" with
         // password "pw" becomes "CORP/alice:pw", giving domain CORP and user alice.
         credentials = new NTCredentials(normalizedUser + ":" + password);
         AuthSchemeRegistry ntlmRegistry = new AuthSchemeRegistry();
         ntlmRegistry.register("NTLM", new NTLMSchemeFactory());
         this.httpClient.setAuthSchemes(ntlmRegistry);
      }

      if(scope != null) {
         this.httpClient.getCredentialsProvider().setCredentials(scope, credentials);
      }

   }

   public final void setParameter(Object value, String name) {
      // Arguments arrive value-first, the reverse of the client's params call.
      this.httpClient.getParams().setParameter(name, value);
   }

   public final void executeRequest(String url) {
      GDLog.DBGPRINTF(16, "executeRequest IN\n");
      // The URL is attached only here, so the request from setMethod has no URI before this; a
      // malformed URL throws IllegalArgumentException from URI.create.
      this.request.setURI(URI.create(url));

      try {
         this.response = this.httpClient.execute(this.request);
      } catch (IOException e) {
         GDLog.DBGPRINTF(12, "BBApacheHttpClientAdapterImpl.executeRequest: IOException: ", e);
         GDLog.DBGPRINTF(12, "BBApacheHttpClientAdapterImpl.executeRequest: IOException: cause: " + e.getCause());
         // rethrow never returns; it throws the original IOException unchecked, so callers see it
         // even though this method declares no checked exception.
         throw ApacheHttpClientAdapter.<RuntimeException>rethrow(e);
      }
   }

   public final void setHeader(String name, String value) {
      GDLog.DBGPRINTF(16, "BBApacheHttpClientAdapterImpl: setRequestBody IN\n");
      // Skipped because the client derives Content-Length from the entity set by setRequestBody,
      // and a second copy of the header would clash with it.
      if("content-length".equalsIgnoreCase(name)) {
         GDLog.DBGPRINTF(16, "BBApacheHttpClientAdapterImpl: ignore content-length header\n");
      } else {
         this.request.setHeader(name, value);
      }

   }

   public final void addCookie(String url, String name, String value) {
      // "best-match" lets the spec choose its rules from the cookie; a null spec is reported only
      // after the URL has been parsed.
      CookieSpec cookieSpec = this.httpClient.getCookieSpecs().getCookieSpec("best-match");

      try {
         URL parsedUrl = new URL(url);
         int port = parsedUrl.getPort() != -1 ? parsedUrl.getPort() : parsedUrl.getDefaultPort();
         CookieOrigin origin = new CookieOrigin(parsedUrl.getHost(), port, parsedUrl.getPath(), true);
         if(cookieSpec == null) {
            GDLog.DBGPRINTF(12, "BBApacheHttpClientAdapter::addCookie - CookieSpec not available in HTTP context\n");
            return;
         }

         BasicClientCookie cookie = new BasicClientCookie(name, value);
         // The domain is set to the URL's own host so that validation against an origin with that
         // same host can pass; the origin is always marked secure.
         cookie.setDomain(parsedUrl.getHost());
         // A cookie that fails validation throws MalformedCookieException, which is logged, and
         // the cookie is never stored.
         cookieSpec.validate(cookie, origin);
         this.httpClient.getCookieStore().addCookie(cookie);
      } catch (MalformedURLException | MalformedCookieException e) {
         GDLog.DBGPRINTF(12, "BBApacheHttpClientAdapter::addCookie - Exception while adding a cookie", e);
      }

   }

   /**
    * Only a BBCookieJar receives the cookies; with no jar or another jar type the list is
    * ignored.
    */
   public final void addCookiesToJar(List<Cookie> cookies) {
      if(this.cookieJar != null) {
         CookieJar jar = this.cookieJar;
         if(jar instanceof BBCookieJar) {
            for(Cookie cookie : cookies) {
               BBCookieJar storingJar = (BBCookieJar)this.cookieJar;
               storingJar.saveCookie(cookie);
            }
         }
      }
   }

   public final void setCookieJar(CookieJar cookieJar) {
      this.cookieJar = cookieJar;
   }

   public final void populateResponseHeaders(Response.Builder builder) {
      GDLog.DBGPRINTF(16, "BBApacheHttpClientAdapterImpl: populateOkHttpBuilderWithResponseHeaders IN\n");
      // With no response yet, the builder is left untouched; repeated headers are copied as
      // separate entries, in order.
      if(this.response != null && this.response.getAllHeaders() != null) {
         Header[] headers = this.response.getAllHeaders();
         int count = headers.length;

         for(int i = 0; i < count; ++i) {
            Header header = headers[i];
            builder.addHeader(header.getName(), header.getValue());
         }
      }

   }

   public final void setRequestBody(byte[] body) {
      GDLog.DBGPRINTF(16, "BBApacheHttpClientAdapterImpl.setRequestBody IN\n");
      // Only POST, PUT and PATCH requests implement HttpEntityEnclosingRequest, so a body given
      // for GET, HEAD and the other methods is logged and dropped. Call this after setMethod,
      // because a new setMethod discards the entity.
      if(this.request instanceof HttpEntityEnclosingRequest) {
         HttpEntityEnclosingRequest enclosingRequest = (HttpEntityEnclosingRequest)this.request;
         enclosingRequest.setEntity(new ByteArrayEntity(body));
      } else {
         GDLog.DBGPRINTF(13, "BBApacheHttpClientAdapterImpl: unexpected entity\n");
      }

   }

   public final void shutdownConnections() {
      // Closes every connection held by the client's connection manager.
      this.httpClient.getConnectionManager().shutdown();
   }

   public final List<Cookie> getCookiesFromResponse(String url) {
      GDLog.DBGPRINTF(16, "BBApacheHttpClientAdapterImpl: getCookiesFromResponse IN\n");
      // With no jar set, the result is empty even when the response carries Set-Cookie headers.
      // The parsed cookies are not saved here; the caller hands them to addCookiesToJar.
      if(this.cookieJar == null) {
         return Collections.emptyList();
      } else {
         ArrayList<Cookie> cookies = new ArrayList<>();

         List<Cookie> emptyResult;
         try {
            if(this.response != null && this.response.getAllHeaders() != null) {
               HeaderIterator iterator = this.response.headerIterator("Set-Cookie");

               while(iterator.hasNext()) {
                  String headerValue = iterator.nextHeader().getValue();
                  // Each header is parsed against the request URL; Cookie.parse returns null for a
                  // header it rejects, and that header alone is skipped.
                  Cookie cookie = Cookie.parse(HttpUrl.parse(url), headerValue);
                  if(cookie != null) {
                     cookies.add(cookie);
                  } else {
                     GDLog.DBGPRINTF(13, "BBApacheHttpClientAdapterImpl: getCookiesFromResponse Failed to parse a Set-Cookie header \n");
                  }
               }
            }

            return cookies;
         } catch (Exception e) {
            GDLog.DBGPRINTF(12, "BBApacheHttpClientAdapter::getCookiesFromResponse - Exception while populating cookies from response", e);
            // Any exception while iterating or parsing discards every cookie already parsed.
            emptyResult = Collections.emptyList();
         }

         return emptyResult;
      }
   }

   public final void disableHostVerification() {
      this.httpClient.disableHostVerification();
   }

   public final String getContentType() {
      HttpEntity entity = this.response.getEntity();
      // Returns null when there is no entity or the entity has no Content-Type header.
      if(entity != null) {
         Header contentType = entity.getContentType();
         if(contentType != null) {
            return contentType.getValue();
         }
      }

      return null;
   }

   public final InputStream getInputStream() {
      GDLog.DBGPRINTF(16, "BBApacheHttpClientAdapterImpl: getInputStreamFromResponse IN\n");
      if(this.response == null) {
         GDLog.DBGPRINTF(12, "BBApacheHttpClientAdapterImpl: Response cannot be null\n");
         return null;
      } else {
         HttpEntity entity = this.response.getEntity();
         if(entity == null) {
            // Callers get a readable, already-ended stream for a response without a body, such as
            // HEAD, instead of null.
            return new EmptyInputStream();
         } else {
            try {
               // The stream reads from the live connection, so the consumer must read it to the
               // end or close it before the client can release that connection.
               return entity.getContent();
            } catch (IOException e) {
               GDLog.DBGPRINTF(12, "BBApacheHttpClientAdapterImpl: IO Exception at getInputStream\n", e);
               throw ApacheHttpClientAdapter.<RuntimeException>rethrow(e);
            }
         }
      }
   }

   public final void disablePeerVerification() {
      this.httpClient.disablePeerVerification();
   }

   public final void setMethod(String method) throws IOException {
      GDLog.DBGPRINTF(16, "BBApacheHttpClientAdapterImpl::setMethod %s\n", method);
      // Matching ignores case, so "get" and "GET" both work. Each call builds a fresh request
      // object, which drops any headers and body set earlier.
      if(method.equalsIgnoreCase("DELETE")) {
         this.request = new HttpDelete();
      } else if(method.equalsIgnoreCase("GET")) {
         this.request = new HttpGet();
      } else if(method.equalsIgnoreCase("HEAD")) {
         this.request = new HttpHead();
      } else if(method.equalsIgnoreCase("OPTIONS")) {
         this.request = new HttpOptions();
      } else if(method.equalsIgnoreCase("PATCH")) {
         this.request = new HttpPatch();
      } else if(method.equalsIgnoreCase("POST")) {
         this.request = new HttpPost();
      } else if(method.equalsIgnoreCase("PUT")) {
         this.request = new HttpPut();
      } else {
         if(!method.equalsIgnoreCase("TRACE")) {
            // The previous request, if any, stays in place when the method is not supported.
            throw new IOException("unsupported method");
         }

         this.request = new HttpTrace();
      }

   }

   public final long getContentLength() {
      HttpEntity entity = this.response.getEntity();
      // -1 means there is no entity; an entity whose length is unknown also reports a negative
      // value.
      return entity != null?entity.getContentLength():-1L;
   }

   public final int getResponseStatusCode() {
      GDLog.DBGPRINTF(16, "BBApacheHttpClientAdapterImpl: getResponseStatusCode IN\n");
      if(this.response == null) {
         GDLog.DBGPRINTF(12, "BBApacheHttpClientAdapterImpl: Response cannot be null\n");
         // -1 stands for "no response yet", since no real HTTP status code is negative.
         return -1;
      } else {
         return this.response.getStatusLine().getStatusCode();
      }
   }

   public final void clearCredentials() {
      // Removes credentials for every scope, but the auth scheme registry from the last
      // setCredentials stays in place.
      this.httpClient.getCredentialsProvider().clear();
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast is erased at runtime, so the original exception object is thrown unchanged. The
      // declared return type only lets callers write "throw rethrow(e)" and so satisfy flow
      // analysis.
      throw (T) thrown;
   }
}
