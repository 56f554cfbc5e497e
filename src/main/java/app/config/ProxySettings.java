/*
 * Contract for setting an HTTP proxy host and clearing it again.
 */
package app.config;

public interface ProxySettings {

    void setHttpProxy(String host) throws ConfigException;

    void reset();

}
