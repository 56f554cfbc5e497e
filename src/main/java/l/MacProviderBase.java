package l;

import android.content.Context;

import i0.ProfileException;
import i0.ProxyConfig;
import i0.WifiProfile;
import i0.WifiProfileInstaller;

/**
 * Accepts every proxy setting and connects by saving the built configuration.
 */
public abstract class MacProviderBase extends WifiProfileInstaller {
    public MacProviderBase(Context context) {
        super(context);
    }

    @Override // i0.WifiProfileInstaller
    public boolean isProxySupported(ProxyConfig proxySettings) {
        return true;
    }

    @Override // i0.WifiProfileInstaller
    public void installProfile(String str, WifiProfile wifiProfile, ProxyConfig proxySettings) throws ProfileException {
        // Any ProfileException from building or saving the configuration propagates to the caller.
        saveNetwork(buildConfiguration(str, wifiProfile, proxySettings));
    }

    /**
     * The Wi-Fi MAC address as this provider may read it, or null where it may not.
     */
    public abstract String getMacAddress();

    // WifiManagerApi's device id is this provider's Wi-Fi MAC address.
    @Override // i0.BaseWifiManager
    public String getDeviceId() {
        return getMacAddress();
    }
}
