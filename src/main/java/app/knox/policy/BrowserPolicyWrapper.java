/*
 * Logs and forwards browser settings to a BrowserPolicy: four getter and setter pairs for popups,
 * JavaScript, cookies and autofill, plus setting and clearing an HTTP proxy. Each method logs the
 * call name, and for setters the argument, before delegating. Results come back unchanged and
 * nothing is cached, so every getter asks the delegate afresh.
 */
package app.knox.policy;

import com.samsung.android.knox.browser.BrowserPolicy;

public class BrowserPolicyWrapper extends BaseWrapper {

    private final BrowserPolicy delegate;

    public BrowserPolicyWrapper(BrowserPolicy delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_BrowserPolicy.";
    }

    public boolean getPopupsSetting() {
        log("getPopupsSetting()");
        return delegate.getPopupsSetting();
    }

    public boolean getJavaScriptSetting2() {
        log("getJavaScriptSetting()");
        return delegate.getJavaScriptSetting();
    }

    public boolean setPopupsSetting(boolean allow) {
        log("setPopupsSetting. " + allow);
        return delegate.setPopupsSetting(allow);
    }

    public boolean getCookiesSetting() {
        log("getCookiesSetting()");
        return delegate.getCookiesSetting();
    }

    public boolean getAutoFillSetting() {
        log("getAutoFillSetting()");
        return delegate.getAutoFillSetting();
    }

    public boolean setJavaScriptSetting(boolean allow) {
        log("setJavaScriptSetting. " + allow);
        return delegate.setJavaScriptSetting(allow);
    }

    public boolean setHttpProxy(String httpProxy) {
        // The proxy string is logged verbatim; a null prints as "null".
        log("setHttpProxy. " + httpProxy);
        return delegate.setHttpProxy(httpProxy);
    }

    public boolean clearHttpProxy2() {
        log("clearHttpProxy()");
        return delegate.clearHttpProxy();
    }

    public boolean setCookiesSetting(boolean allow) {
        log("setCookiesSetting. " + allow);
        return delegate.setCookiesSetting(allow);
    }

    public boolean setAutoFillSetting(boolean allow) {
        log("setAutoFillSetting. " + allow);
        return delegate.setAutoFillSetting(allow);
    }
}
