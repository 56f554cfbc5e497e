package com.solmetro.gd.net;

import com.solmetro.gd.apachehttp.impl.client.GDPersistentCookieStore;

import org.apache.http.client.CookieStore;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTP client of the GD runtime, an Apache HttpClient. TLS checks the server's certificate chain and host name
 * unless a caller turns either check off (for test servers).
 */
public class GDHttpClient extends DefaultHttpClient {

    private boolean peerVerification = true;
    private boolean hostVerification = true;

    /**
     * Accepts any server certificate chain from now on.
     */
    public void disablePeerVerification() {
        peerVerification = false;
        registerHttps();
    }

    /**
     * Accepts a server certificate that does not name the requested host from now on.
     */
    public void disableHostVerification() {
        hostVerification = false;
        registerHttps();
    }

    /**
     * The clients share the runtime's cookie store, where BBCookieJar keeps the cookies it is given.
     */
    @Override
    protected CookieStore createCookieStore() {
        return GDPersistentCookieStore.getInstance();
    }

    private void registerHttps() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, peerVerification ? null : new TrustManager[]{new AcceptAllTrustManager()}, null);
            getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, new TlsSocketFactory(context, hostVerification)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot set up TLS", e);
        }
    }

    /**
     * Opens TLS sockets from an SSLContext and, when asked to, checks that the server's certificate names the
     * host.
     */
    private static final class TlsSocketFactory implements SchemeLayeredSocketFactory {

        private final javax.net.ssl.SSLSocketFactory factory;
        private final boolean verifyHost;

        TlsSocketFactory(SSLContext context, boolean verifyHost) {
            this.factory = context.getSocketFactory();
            this.verifyHost = verifyHost;
        }

        @Override
        public Socket createSocket(HttpParams params) throws IOException {
            return factory.createSocket();
        }

        @Override
        public Socket connectSocket(Socket socket, InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                                    HttpParams params) throws IOException {
            Socket sock = socket != null ? socket : factory.createSocket();
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            sock.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
            SSLSocket sslSocket = (SSLSocket) sock;
            sslSocket.startHandshake();
            verify(sslSocket, remoteAddress.getHostString());
            return sslSocket;
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
            SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, target, port, true);
            sslSocket.startHandshake();
            verify(sslSocket, target);
            return sslSocket;
        }

        @Override
        public boolean isSecure(Socket sock) {
            return true;
        }

        private void verify(SSLSocket socket, String host) throws IOException {
            if (verifyHost && !HttpsURLConnection.getDefaultHostnameVerifier().verify(host, socket.getSession())) {
                socket.close();
                throw new SSLPeerUnverifiedException("Server certificate does not match host " + host);
            }
        }
    }

    private static final class AcceptAllTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
