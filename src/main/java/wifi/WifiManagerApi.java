package wifi;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;

import java.util.List;

/**
 * WifiManagerApi defines the API for configuring 802.11 wifi profiles.
 */
public interface WifiManagerApi {

    /**
     * Retrieves the configuration for all preferred networks.
     *
     * @return the list of configured networks
     */
    List<WifiConfiguration> getConfiguredNetworks();

    /**
     * Returns device id.
     */
    String getDeviceId();

    /**
     * Releases the wifi lock.
     */
    void releaseLock();

    /**
     * Returns the WifiInfo associated with the active network.
     *
     * @return The active network or <code>null</code> if not associated with a network.
     */
    WifiInfo getConnectionInfo();

    /**
     * Indicates whether or not Wifi is enabled.
     *
     * @return <code>true</code> if Wifi is enabled; <code>false</code> otherwise.
     */
    boolean isWifiEnabled();

    /**
     * Indicates whether or not proxy configuration is supported.
     *
     * @param proxyConfig the proxy configuration
     * @return <code>true</code> if proxy configuration is supported;
     *         <code>false</code> otherwise.
     */
    boolean isProxySupported(ProxyConfig proxyConfig);

    /**
     * Removes a network with the given ssid in the list of configured networks.
     *
     * @param ssid the SSID to be removed
     * @return <code>true</code> if the operation succeeded
     */
    boolean deleteNetwork(String ssid);

    /**
     * Installs the given profile in the list of configured networks.
     *
     * @param ssid the ssid
     * @param profile the profile
     */
    void installProfile(String ssid, WifiProfile profile, ProxyConfig proxyConfig) throws ProfileException;

    /**
     * Attempt to connect to currently saved networks
     */
    void reconnect();

    /**
     * Indicate whether or not 802.1x enterprise is supported.
     *
     * @return <code>true</code> if enterprise is supported;
     *         <code>false</code> otherwise.
     */
    boolean isEnterpriseSupported();
}
