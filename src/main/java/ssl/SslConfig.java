package ssl;

import app.proxy.ServerConfig;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * The TLS set-up for one connection to the audit-logging server: the token (also the client key
 * alias), the server configuration and the trust and key managers built for them.
 */
public class SslConfig {
    public final String token;
    public final ServerConfig serverConfig;
    public final TrustManager[] trustManagers;
    public final KeyManager[] keyManagers;

    public SslConfig(String token, ServerConfig serverConfig, TrustManager[] trustManagers, KeyManager[] keyManagers) {
        this.token = token;
        this.serverConfig = serverConfig;
        this.trustManagers = trustManagers;
        this.keyManagers = keyManagers;
    }
}
