package policy;

import android.content.Context;

import app.config.ConfigException;
import app.config.ProxySettings;

import logging.ReportLogger;

/**
 * Base of the policies that set or clear an HTTP proxy; both operations signal failure through
 * PolicyException.
 */
public abstract class ProxySettingsBase {

    protected final Context context;
    protected final ReportLogger reportLogger = ReportLogger.getInstance();

    public ProxySettingsBase(Context context) {
        this.context = context;
    }

    public abstract void setHttpProxy(String httpProxy) throws PolicyException;

    public abstract void reset() throws PolicyException;

    /**
     * These settings as the platform's ProxySettings: a refused proxy reaches the caller as
     * ConfigException. ProxySettings.reset signals no failure, so a refused reset ends here.
     */
    public ProxySettings asProxySettings() {
        return new ProxySettings() {
            @Override
            public void setHttpProxy(String host) throws ConfigException {
                try {
                    ProxySettingsBase.this.setHttpProxy(host);
                } catch (PolicyException e) {
                    throw new ConfigException(e.getMessage(), e);
                }
            }

            @Override
            public void reset() {
                try {
                    ProxySettingsBase.this.reset();
                } catch (PolicyException ignored) {
                }
            }
        };
    }
}
