/*
 * Holds a proxy's host, port, mode and PAC URL as text, fixed at construction; the installer reads
 * mode as "Manual" or "Automatic", ignoring case, and parses the port as an integer.
 */
package wifi;

public class ProxyConfig {

    private String host;
    private String port;
    private String mode;
    private String url;

    public ProxyConfig(String host,
                       String port,
                       String mode,
                       String url) {
        this.host = host;
        this.port = port;
        this.mode = mode;
        this.url = url;
    }

    public String getMode() {
        return mode;
    }

    public String getPort() {
        return port;
    }

    public String getUrl() {
        return url;
    }

    public String getHost() {
        return host;
    }
}
