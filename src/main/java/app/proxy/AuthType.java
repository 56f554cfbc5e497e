package app.proxy;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import app.device2.SocketFactoryException;

/**
 * How the client authenticates to a server over TLS.
 */
public final class AuthType {

    /**
     * Mutual: the client presents its certificate; Customized: server authentication only, with the client's
     * own trust managers.
     */
    public enum AuthMode {
        Mutual,
        Customized
    }

    /**
     * Mutual offers the key managers' client certificate; Customized offers none. The trust managers also
     * check the proxy when a connection is tunnelled through one.
     */
    public static SSLSocketFactory createSocketFactory(AuthMode authMode, ClientIdentity clientID,
                                                       TrustManager[] trustManagers, KeyManager[] keyManagers,
                                                       CipherSuiteSelector cipherSuiteSelector)
            throws SocketFactoryException {
        try {
            return new ManagedSslContext(clientID, authMode == AuthMode.Mutual ? keyManagers : null,
                    trustManagers, trustManagers, cipherSuiteSelector, new ProtocolFilter());
        } catch (GeneralSecurityException e) {
            throw new SocketFactoryException("Cannot create the TLS socket factory", e);
        }
    }

    /**
     * Opens, without connecting, a connection to endpoint. An https connection uses socketFactory, tunnelled
     * through the proxy that identity names when there is one. A negative timeout keeps the default.
     */
    public static HttpURLConnection openConnection(String endpoint, FailoverHttpClient.HttpMethod method,
                                                   Map<String, String> headers, AuthMode authMode,
                                                   SSLSocketFactory socketFactory, HostnameVerifier hostnameVerifier,
                                                   ClientIdentity identity, int connectTimeout, int readTimeout)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
            if (identity != null && socketFactory instanceof TunnelSocketFactory) {
                socketFactory = tunnelThrough((TunnelSocketFactory) socketFactory, identity);
            }
            if (socketFactory != null) {
                httpsConnection.setSSLSocketFactory(socketFactory);
            }
            if (hostnameVerifier != null) {
                httpsConnection.setHostnameVerifier(hostnameVerifier);
            }
        }
        connection.setRequestMethod(method.name());
        connection.setDoOutput(method == FailoverHttpClient.HttpMethod.POST || method == FailoverHttpClient.HttpMethod.PUT);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (connectTimeout >= 0) {
            connection.setConnectTimeout(connectTimeout);
        }
        if (readTimeout >= 0) {
            connection.setReadTimeout(readTimeout);
        }
        return connection;
    }

    private static TunnelSocketFactory tunnelThrough(TunnelSocketFactory factory, ClientIdentity identity)
            throws SocketFactoryException {
        try {
            TunnelSocketFactory tunnel = new TunnelSocketFactory(identity, factory.cipherSuiteSelector, new ProtocolFilter());
            tunnel.sslContext = factory.sslContext;
            tunnel.trustManagedSslContext = factory.trustManagedSslContext;
            return tunnel;
        } catch (GeneralSecurityException e) {
            throw new SocketFactoryException("Cannot create the proxy tunnel socket factory", e);
        }
    }
}
