/*
 * Sets and clears the browser HTTP proxy through a browser policy. The policy is looked up on
 * every call, either from the container manager for the given profile or from the device manager.
 * Both operations throw PolicyException when the policy call returns false. Setting also rejects
 * an empty host before any policy is touched.
 */
package proxy;

import android.content.Context;
import android.text.TextUtils;

import com.samsung.android.knox.browser.BrowserPolicy;

import app.knox.policy.BrowserPolicyWrapper;
import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.KnoxManagerWrapper;

import policy.PolicyException;
import policy.ProxySettingsBase;

import logging.ReportLogger;

/**
 * Browser Proxy settings
 */

public class BrowserProxySettings extends ProxySettingsBase {

    /**
     * When true, the policy comes from the container identified by profileId; otherwise profileId
     * is not used.
     */
    protected final boolean useKnoxPolicy;
    protected final Integer profileId;

    public BrowserProxySettings(Context context, boolean useKnoxPolicy, int profileId) {
        super(context);
        this.useKnoxPolicy = useKnoxPolicy;
        this.profileId = profileId;
    }

    /**
     * Looked up again on every set or reset, with nothing cached between calls.
     */
    private BrowserPolicyWrapper resolvePolicy() {
        BrowserPolicy browserPolicy;
        if (useKnoxPolicy) {
            browserPolicy = KnoxManagerWrapper.wrapInstance(context).getKnoxContainerManager(profileId).getBrowserPolicy();
        }
        else {
            browserPolicy = new DeviceManagerWrapper(context).getBrowserPolicy2();
        }
        return new BrowserPolicyWrapper(browserPolicy);
    }

    @Override
    public void setHttpProxy(String httpProxy) throws PolicyException {
        // A null or empty host fails here before any policy lookup.
        if (TextUtils.isEmpty(httpProxy)) {
            throw new PolicyException("Failed to set HTTP Proxy. The specified host name is empty.");
        } else {
            reportLogger.log(ReportLogger.DEBUG, BrowserProxySettings.class, "Attempting to set HTTP Proxy. " + httpProxy);
            BrowserPolicyWrapper browserPolicyWrapper = resolvePolicy();
            boolean result = browserPolicyWrapper.setHttpProxy(httpProxy);
            reportLogger.log(ReportLogger.INFO, BrowserProxySettings.class, "Set HTTP Proxy complete. The result was: " + result);
            // A false result from the policy becomes a PolicyException, so callers see every
            // failure as an exception.
            if (!result) {
                throw new PolicyException("An exception occurred while trying to set HTTP Proxy.");
            }
        }
    }


    @Override
    public void reset() throws PolicyException {
        reportLogger.log(ReportLogger.INFO, BrowserProxySettings.class, "Attempting to reset HTTP Proxy.");
        BrowserPolicyWrapper browserPolicyWrapper = resolvePolicy();
        boolean result = browserPolicyWrapper.clearHttpProxy2();
        reportLogger.log(ReportLogger.INFO, BrowserProxySettings.class, "Reset HTTP Proxy complete. The result was: " + result);
        // As with setting, a false result from clearing is raised as PolicyException rather than
        // returned.
        if (!result) {
            throw new PolicyException("An exception occurred while trying to reset HTTP Proxy.");
        }
    }
}
