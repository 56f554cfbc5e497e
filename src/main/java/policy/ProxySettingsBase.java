package policy;

import android.content.Context;

import v.PolicyException;

import z1.ReportLogger;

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
}
