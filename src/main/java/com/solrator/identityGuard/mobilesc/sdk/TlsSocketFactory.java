package com.solrator.identityGuard.mobilesc.sdk;

import com.solrator.identityGuard.mobilesc.sdk.util.LogHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS socket factory extends SSLSocketFactory and sets enabled TLS protocols and ciphers
 */
public class TlsSocketFactory extends SSLSocketFactory {
    private static final String TAG = TlsSocketFactory.class.getSimpleName();

    /**
     * Suggested list of TLS protocols.
     */
    public static final String[] PROTOCOLS = {
            "TLSv1.2",
            "TLSv1.3",
    };

    /**
     * Suggested list of cipher suites.
     */
    public static final String[] CIPHER_SUITES = new String[]{
            // Cipher suite for TLSv1.3
            "TLS_AES_128_GCM_SHA256",
            "TLS_AES_256_GCM_SHA384",
            "TLS_CHACHA20_POLY1305_SHA256",
            // Cipher suites for Elliptic Curve Diffie-Hellman (ECDHE) key exchange
            "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
            "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256",
            // Cipher suites for Diffie-Hellman exchange (DHE) key exchange
            "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
            "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
            "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256",
            // CBC cipher suites for ECDHE key exchange
            "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
            "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
            "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
            "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
    };

    /**
     * An empty override means the built-in PROTOCOLS or CIPHER_SUITES list is used.
     */
    private static String[] protocolOverride = {};
    private static String[] cipherOverride = {};

    /**
     * Returns supported cipher suites.
     *
     * @return supported cipher suites
     */
    public static String[] getCipherSuites() {
        // Any non-empty override fully replaces the built-in suites rather than adding to them.
        return cipherOverride.length > 0 ? cipherOverride : CIPHER_SUITES;
    }

    /**
     * Returns supported protocols.
     *
     * @return supported protocols
     */
    public static String[] getProtocols() {
        return protocolOverride.length == 0 ? PROTOCOLS : protocolOverride;
    }

    /**
     * Filters supported TLS protocols.
     *
     * @param protocolsList a list of protocols
     * @return array of supported TLS protocols
     * @throws IOException if an I/O error occurs when creating the socket
     */
    private static String[] filterSupportedProtocols(String[] protocolsList) throws IOException {
        // An unconnected socket from the platform default factory is made only to ask which
        // protocols it supports.
        SSLSocket sock = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket();
        List<String> supportedProtocols;
        try {
            supportedProtocols = new ArrayList<>(Arrays.asList(sock.getSupportedProtocols()));
        } finally {
            sock.close();
        }
        List<String> sslProtocols = new ArrayList<>(Arrays.asList(protocolsList));
        // retainAll keeps the requested order and drops unknown names. With the defaults on a
        // platform lacking TLSv1.3, the result is just TLSv1.2. If nothing matches, the result is
        // empty.
        sslProtocols.retainAll(supportedProtocols);
        return sslProtocols.toArray(new String[0]);
    }

    /**
     * Filters supported TLS ciphers.
     *
     * @param ciphersList a list of cipher suites
     * @return array of supported ciphers
     */
    private static String[] filterSupportedCipherSuites(String[] ciphersList) {
        List<String> cipherSuites = new ArrayList<>(Arrays.asList(ciphersList));
        List<String> supportedCipherSuites = new ArrayList<>(Arrays.asList(HttpsURLConnection.getDefaultSSLSocketFactory().getSupportedCipherSuites()));
        // Same filtering for suites; requested suites the platform does not support are dropped.
        cipherSuites.retainAll(supportedCipherSuites);
        return cipherSuites.toArray(new String[0]);
    }

    /**
     * Set enabled supported protocols and ciphers to socket.
     *
     * @param sock socket to set protocols and ciphers
     * @throws IOException if an I/O error occurs when creating the socket
     */
    private void configureSocket(SSLSocket sock) throws IOException {
        // Filtering first is needed because setEnabledProtocols and setEnabledCipherSuites throw
        // IllegalArgumentException for names the socket does not support. The supported lists are
        // queried again for every socket.
        String[] protocolsList = filterSupportedProtocols(getProtocols());
        sock.setEnabledProtocols(protocolsList);
        String[] ciphersList = TlsSocketFactory.filterSupportedCipherSuites(TlsSocketFactory.getCipherSuites());
        sock.setEnabledCipherSuites(ciphersList);

        // Reads the lists back from the socket, so the log shows what is actually enabled.
        LogHelper.logInfo(TAG, "Enabled {} TLS protocols: {}", sock.getEnabledProtocols().length, String.join(", ", sock.getEnabledProtocols()));
        LogHelper.logInfo(TAG, "Enabled {} TLS ciphers: {}", sock.getEnabledCipherSuites().length, String.join(", ", sock.getEnabledCipherSuites()));
    }

    @Override
    public Socket createSocket() throws IOException {
        // Every createSocket variant delegates to the platform default factory, then configures
        // the socket before returning it.
        SSLSocket sock = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket();
        configureSocket(sock);
        return sock;

    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing connected socket; autoClose is passed through unchanged.
        SSLSocket sock = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(socket, host, port, autoClose);
        configureSocket(sock);
        return sock;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Default and supported lists come straight from the platform factory, so they may include
        // suites that configureSocket never enables.
        return HttpsURLConnection.getDefaultSSLSocketFactory().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return HttpsURLConnection.getDefaultSSLSocketFactory().getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        SSLSocket sock = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(host, port);
        configureSocket(sock);
        return sock;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        SSLSocket sock = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(host, port, localHost, localPort);
        configureSocket(sock);
        return sock;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket sock = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(host, port);
        configureSocket(sock);
        return sock;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        SSLSocket sock = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(address, port, localAddress, localPort);
        configureSocket(sock);
        return sock;
    }
}
