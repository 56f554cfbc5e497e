package l;

import android.content.Context;

import i0.ProxySettings;
import i0.WifiException;
import i0.WifiManagerBase;
import i0.WifiProfile;

/**
 * Accepts every proxy setting and connects by saving the built configuration.
 */
public abstract class MacProviderBase extends WifiManagerBase {
    public MacProviderBase(Context context) {
        super(context);
    }

    @Override // i0.WifiManagerBase
    public boolean isProxySupported(ProxySettings proxySettings) {
        return true;
    }

    @Override // i0.WifiManagerBase
    public void connect(String str, WifiProfile wifiProfile, ProxySettings proxySettings) throws WifiException {
        // Any WifiException from building or saving the configuration propagates to the caller.
        saveNetwork(buildConfiguration(str, wifiProfile, proxySettings));
    }
}
