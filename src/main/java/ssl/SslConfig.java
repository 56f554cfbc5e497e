package ssl;

import app.proxy.ServerConfig;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * The TLS set-up for one connection to the audit-logging server: the token (also the client key
 * alias), the server configuration and the trust and key managers built for them. Nothing reads
 * them, so none is kept.
 */
public class SslConfig {
    public SslConfig(String token, ServerConfig serverConfig, TrustManager[] trustManagers, KeyManager[] keyManagers) {
    }
}
