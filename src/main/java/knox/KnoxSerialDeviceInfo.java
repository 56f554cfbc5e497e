/*
 * Supplies device details: it reads the serial number and sales code through a device security
 * policy wrapper, and falls back to the platform DeviceInfo values when the policy serial is
 * missing.
 */
package knox;

import android.content.Context;

import deviceinfo.DeviceInfoImpl;
import app.device2.DeviceInfo;
import com.garrobex.emalib.util.StringUtil;

import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.DeviceSecurityPolicyWrapper;

import app.config.PermissionRequester;

import logging.ReportLogger;

public class KnoxSerialDeviceInfo extends DeviceInfoImpl {

    private final ReportLogger logger = ReportLogger.getInstance();
    private final DeviceSecurityPolicyWrapper policy;

    public KnoxSerialDeviceInfo(Context context, PermissionRequester requester, boolean useKnoxApi) {
        super(context);
        DeviceManagerWrapper deviceManagerWrapper = new DeviceManagerWrapper(context);
        policy = new DeviceSecurityPolicyWrapper( deviceManagerWrapper.getDeviceSecurityPolicy() );
    }

    /**
     * A SecurityException from the policy is logged and becomes null, so getSerialNumber moves to
     * its fallback.
     */
    private String readKnoxSerial() {
        String serialNumber;
        try {
            serialNumber = policy.readSerialNumber();
        } catch ( SecurityException e ) {
            logger.log( ReportLogger.warningLevel, getClass(), "Can't get Knox serial number." );
            serialNumber = null;
        }
        return serialNumber;
    }

    @Override
    public String getSalesCode() {
        // Unlike the serial, no exception is caught here, so a policy failure reaches the caller.
        return policy.getSalesCode2();
    }

    @Override
    public String getSerialNumber() {
        // Both sources are read on every call, the first one with text wins, and "unknown" is
        // returned when neither has any.
        String knoxSerial = readKnoxSerial();
        String defaultSerial = DeviceInfo.getSerialNumber();
        if (StringUtil.hasText(knoxSerial)) {
            return knoxSerial;
        } else if (StringUtil.hasText(defaultSerial)) {
            return defaultSerial;
        } else {
            return "unknown";
        }
    }

    @Override
    public String getDeviceModel() {
        return DeviceInfo.getModel();
    }
}
