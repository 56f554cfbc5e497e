/*
 * Sets or clears the device's boot-time organization notice through device-management wrappers,
 * and throws when the platform refuses.
 */
package notice;

import android.content.Context;
import android.text.TextUtils;

import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.BootBannerWrapper;

import app.config.RebootBanner;
import app.config.UnknownErrorException;

public class OrganizationNoticeHandler implements RebootBanner {
    private final Context mContext;

    public OrganizationNoticeHandler(Context context) {
        mContext = context;
    }

    @Override
    public void setRebootBanner(String message) throws UnknownErrorException {
        DeviceManagerWrapper deviceManagerWrapper = new DeviceManagerWrapper(mContext);
        BootBannerWrapper rebootBanner = new BootBannerWrapper(deviceManagerWrapper.getBootBanner2());
        // A null or empty message disables the banner; any other text enables it with that text. A
        // false result becomes UnknownErrorException.
        if (!rebootBanner.enableRebootBanner(!TextUtils.isEmpty(message), message)) {
            throw new UnknownErrorException("Failed to enable/disable the organization notice after device reboot");
        }
    }
}
