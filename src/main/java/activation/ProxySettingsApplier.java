/*
 * Reads each stored proxy profile and passes those marked for the browser to the platform proxy
 * settings as a host:port string.
 */
package activation;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.Profile;
import com.garrobex.ema.service.persistence.ProxyProfile;
import com.garrobex.ema.service.platform.PlatformManager;

import java.util.List;

import policy.PolicyException;

import logging.ReportLogger;

/**
 * Applies the proxy settings stored in the database.
 */
public class ProxySettingsApplier {
    private final ReportLogger logger = ReportLogger.getInstance();
    private final Db db;
    private final PlatformManager platformManager;

    public ProxySettingsApplier(Db db, PlatformManager platformManager) {
        this.db = db;
        this.platformManager = platformManager;
    }

    /**
     * Apply the proxy server settings
     *
     * @throws policy.PolicyException unable to apply the specified settings
     */
    public void applyProxySettings() throws PolicyException, app.config.ConfigException {
        logger.log(ReportLogger.infoLevel, ProxySettingsApplier.class, "Starting to check the proxy settings");

        List<Profile> proxyProfiles = db.getProfiles(DbEnum.PROXY_PROFILE);

        for (Profile proxyProfileEntity : proxyProfiles) {
            ProxyProfile proxyProfile = (ProxyProfile) proxyProfileEntity;
            // Profiles without the browser flag are skipped; with several flagged profiles
            // setHttpProxy is called once for each, in list order.
            if (proxyProfile.getProxyApplyToBrowser()) {
                String hostName = proxyProfile.getProxyHost();
                String port = proxyProfile.getProxyPort();
                // Host and port are joined with a colon, for example host gw and port 8080 give
                // gw:8080; an empty profile list sets nothing.
                platformManager.getProxySettings().setHttpProxy(hostName + ":" + port);
            }
        }
    }
}
