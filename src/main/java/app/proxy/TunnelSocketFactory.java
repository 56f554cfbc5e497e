/*
 * Builds TLS sockets that may reach the server through an HTTP CONNECT proxy. The layered
 * createSocket does the work: when settings is present it opens TLS to the proxy over the given
 * socket with trustManagedSslContext, sends CONNECT through HttpConnectTunnel, then starts a
 * second TLS session over that tunnel with sslContext; without settings only the second layer is
 * made. The other createSocket overloads call sslContext's factory directly with no proxy.
 * protocolFilter and the optional cipherSuiteSelector are applied to each TLS layer.
 */
package app.proxy;

import logging.ReportLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * SSL socket factory with the additional functionality of tunneling the sockets through an HTTP CONNECT proxy.
 */
class TunnelSocketFactory extends SSLSocketFactory {

  protected SSLContext sslContext;
  protected ClientIdentity settings;
  protected CipherSuiteSelector cipherSuiteSelector;
  private final ProtocolFilter protocolFilter;
  protected SSLContext trustManagedSslContext;
  private final ReportLogger logger = ReportLogger.getInstance();

  protected TunnelSocketFactory(ClientIdentity settings, CipherSuiteSelector cipherSuiteSelector, ProtocolFilter protocolFilter) throws NoSuchAlgorithmException {
    // This constructor does not init either context, and SSLContext throws IllegalStateException
    // from getSocketFactory until init is called.
    this.sslContext = SSLContext.getInstance("TLSv1.2");
    this.trustManagedSslContext = SSLContext.getInstance("TLSv1.2");
    this.settings = settings;
    this.cipherSuiteSelector = cipherSuiteSelector;
    this.protocolFilter = protocolFilter;
  }

  TunnelSocketFactory(ClientIdentity settings, TrustManager[] trustManagers, CipherSuiteSelector cipherSuiteSelector, ProtocolFilter protocolFilter) throws KeyManagementException, NoSuchAlgorithmException {
    this.sslContext = SSLContext.getInstance("TLSv1.2");
    this.trustManagedSslContext = SSLContext.getInstance("TLSv1.2");
    this.settings = settings;
    this.cipherSuiteSelector = cipherSuiteSelector;
    // Both contexts get the same trust managers; null key managers and SecureRandom select the
    // provider defaults.
    this.sslContext.init(null, trustManagers, null);
    this.trustManagedSslContext.init(null, trustManagers, null);
    this.protocolFilter = protocolFilter;
  }

  @Override
  public Socket createSocket() throws IOException {
    return sslContext.getSocketFactory().createSocket();
  }

  @Override
  public Socket createSocket(String host, int port) throws IOException {
    return sslContext.getSocketFactory().createSocket(host, port);
  }

  @Override
  public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
    return sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
  }

  @Override
  public Socket createSocket(InetAddress host, int port) throws IOException {
    return sslContext.getSocketFactory().createSocket(host, port);
  }

  @Override
  public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
    return sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
  }

  @Override
  public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
    Socket tunneledSocket = socket;
    if (this.settings != null) {
      // Wraps the caller's socket in TLS for the proxy leg, so the CONNECT request travels inside
      // this encrypted link.
      SSLSocket tlsTunnelSocket = (SSLSocket)trustManagedSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
      tlsTunnelSocket.setEnabledProtocols(protocolFilter.filterProtocols(tlsTunnelSocket.getSupportedProtocols()));
      if (this.cipherSuiteSelector != null) {
        this.cipherSuiteSelector.applyCipherSuites(tlsTunnelSocket);
      }
      // Returns this same SSL socket when it reports connected, otherwise a new plain socket
      // opened by HttpConnectTunnel.
      tunneledSocket = createHttpConnectTunnel(tlsTunnelSocket);
    }
    // Wraps the tunnel in the end-to-end TLS session; with autoClose true, closing the returned
    // socket also closes the layer beneath it.
    SSLSocket tlsDmaTunneledSocket = (SSLSocket)sslContext.getSocketFactory().createSocket(tunneledSocket, host, port, autoClose);
    tlsDmaTunneledSocket.setEnabledProtocols(protocolFilter.filterProtocols(tlsDmaTunneledSocket.getSupportedProtocols()));
    if (this.cipherSuiteSelector != null) {
      this.cipherSuiteSelector.applyCipherSuites(tlsDmaTunneledSocket);
    }
    return tlsDmaTunneledSocket;
  }

  @Override
  public  String[] getDefaultCipherSuites() {
    // Taken from the JVM default factory, not from sslContext or the selector, so it can differ
    // from getSupportedCipherSuites().
    return ((SSLSocketFactory)SSLSocketFactory.getDefault()).getDefaultCipherSuites();
  }

  @Override
  public String[] getSupportedCipherSuites() {
    // When a selector is set, reports its suites, not the context defaults, so this matches what
    // applyCipherSuites enables.
    if (cipherSuiteSelector == null) {
      return sslContext.getSocketFactory().getSupportedCipherSuites();
    }
    return cipherSuiteSelector.getCipherSuites();
  }

  protected Socket createHttpConnectTunnel(Socket existingTunnel) throws IOException {
    HttpConnectTunnel tunnel = new HttpConnectTunnel(this.settings);
    // A null or unconnected socket is replaced by a new connection that createTunnelSocket opens
    // to the settings host; a connected one gets CONNECT sent over it as-is.
    if (existingTunnel == null || !existingTunnel.isConnected()) {
      this.logger.log(ReportLogger.infoLevel, getClass(), "createHttpConnectTunnel: HTTP CONNECT for new tunnel socket.");
      existingTunnel = tunnel.createTunnelSocket("https");
    } else {
      this.logger.log(ReportLogger.debugLevel, getClass(), "createHttpConnectTunnel: HTTP CONNECT for existing tunnel socket: " + existingTunnel.getLocalSocketAddress() + " => " + existingTunnel.getRemoteSocketAddress());
      tunnel.tunnelThrough(existingTunnel, "https");
    }
    return existingTunnel;
  }
}
