package macaddress;

import android.content.Context;

import wifi.ProfileException;
import wifi.ProxyConfig;
import wifi.WifiProfile;
import wifi.WifiProfileInstaller;

/**
 * Accepts every proxy setting and connects by saving the built configuration.
 */
public abstract class MacProviderBase extends WifiProfileInstaller {
    public MacProviderBase(Context context) {
        super(context);
    }

    @Override // wifi.WifiProfileInstaller
    public boolean isProxySupported(ProxyConfig proxySettings) {
        return true;
    }

    @Override // wifi.WifiProfileInstaller
    public void installProfile(String str, WifiProfile wifiProfile, ProxyConfig proxySettings) throws ProfileException {
        // Any ProfileException from building or saving the configuration propagates to the caller.
        saveNetwork(buildConfiguration(str, wifiProfile, proxySettings));
    }

    /**
     * The Wi-Fi MAC address as this provider may read it, or null where it may not.
     */
    public abstract String getMacAddress();

    // WifiManagerApi's device id is this provider's Wi-Fi MAC address.
    @Override // wifi.BaseWifiManager
    public String getDeviceId() {
        return getMacAddress();
    }
}
