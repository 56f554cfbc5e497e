/*
 * Default behaviour for WifiManagerApi implementations: no device id, every proxy configuration
 * accepted, enterprise unsupported, and one logger shared by all subclasses through a static
 * field.
 */
package wifi;

import android.annotation.SuppressLint;

import logging.ReportLogger;

public abstract class BaseWifiManager implements WifiManagerApi {

    protected static ReportLogger logger = ReportLogger.getInstance();

    protected BaseWifiManager() {
    }

    @Override
    @SuppressLint("HardwareIds")
    public String getDeviceId() {
        return null;
    }

    @Override
    public boolean isProxySupported(ProxyConfig proxyConfig) {
        return true;
    }

    @Override
    public boolean isEnterpriseSupported() {
        return false;
    }
}
