package notice;

import android.content.Context;
import android.text.TextUtils;

import app.knox.policy.DeviceManagerWrapper;
import policy.RebootBanner;

import config.ConfigHandler;
import config.UnknownErrorException;

public class OrganizationNoticeHandler implements ConfigHandler {
    private final Context mContext;

    public OrganizationNoticeHandler(Context context) {
        mContext = context;
    }

    @Override
    public void setOrganizationNotice(String message) throws UnknownErrorException {
        DeviceManagerWrapper deviceManagerWrapper = new DeviceManagerWrapper(mContext);
        RebootBanner rebootBanner = new RebootBanner(deviceManagerWrapper.getBootBanner2());
        // TextUtils.isEmpty is true for null or zero length, so such a message disables the banner
        // and any other text enables it with that text.
        if (!rebootBanner.enableRebootBanner(!TextUtils.isEmpty(message), message)) {
            // A failed enable and a failed disable both raise the same exception.
            throw new UnknownErrorException("Failed to enable/disable the organization notice after device reboot");
        }
    }
}
