/*
 * Logs and forwards the reboot-banner switch to a BootBanner, the object that
 * DeviceManagerWrapper.getBootBanner2 returns, and returns the delegate's boolean.
 */
package app.knox.policy;

import com.samsung.android.knox.lockscreen.BootBanner;

public class BootBannerWrapper extends BaseWrapper {

    private final BootBanner delegate;

    public BootBannerWrapper(BootBanner delegate) {
        super();
        this.delegate = delegate;
    }

    @Override
    protected String getLogPrefix() {
        return "calling OneSDK_BootBanner.";
    }

    public boolean enableRebootBanner(boolean enabled, String bannerText) {
        // The banner text is logged as given; a null prints as "null" through string
        // concatenation.
        log("enableRebootBanner. " + enabled + ", " + bannerText);
        return delegate.enableRebootBanner(enabled, bannerText);
    }
}
