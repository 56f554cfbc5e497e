package afwproxy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ProxyInfo;

import app.config.ProxySettings;

import com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver;

import logging.ReportLogger;

/**
 * The HTTP proxy of an Android for Work device owner without a Knox licence: the device's recommended global proxy,
 * a direct proxy of the given "host:port", set through the admin component.
 */
public class AfwProxySettings implements ProxySettings {
    private final ReportLogger logger = ReportLogger.getInstance();
    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName admin;

    public AfwProxySettings(Context context) {
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(context, ClientDeviceAdminReceiver.class);
    }

    @Override
    public void setHttpProxy(String host) {
        int colon = host.lastIndexOf(':');
        devicePolicyManager.setRecommendedGlobalProxy(admin,
                ProxyInfo.buildDirectProxy(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1))));
        logger.log(ReportLogger.infoLevel, AfwProxySettings.class, "Set the recommended global proxy " + host);
    }

    @Override
    public void reset() {
        devicePolicyManager.setRecommendedGlobalProxy(admin, null);
        logger.log(ReportLogger.infoLevel, AfwProxySettings.class, "Cleared the recommended global proxy");
    }
}
