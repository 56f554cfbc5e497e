/*
 * Builds and caches the TLS settings for the device audit logging connection. getConfig asks
 * hasChanged, which reads the token from the direct boot profile and the URL from the config
 * profile. It rebuilds only when one of them differs or no config exists yet. buildConfig then
 * reads the values that hasChanged just captured, so it must run after it.
 */
package tls;

import activation.CloudConnectorTrust;

import app.proxy.ServerConfig;

import ssl.SslConfig;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MaConfigDataProfile;

import notifications.NotificationHelper;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import java.util.Objects;

public class SslClientFactory {
    private final Db db;
    private final NotificationHelper enrollmentHandler;
    private final CloudConnectorTrust cloudConnector;
    /**
     * Snapshot of the last URL and token used to build config; buildConfig also reads them as its
     * inputs.
     */
    private String previousZedUrl;
    private String previousToken;
    private SslConfig config;


    public SslClientFactory(CloudConnectorTrust cloudConnector, NotificationHelper enrollmentHandler, Db db) {
        this.db = db;
        this.enrollmentHandler = enrollmentHandler;
        this.cloudConnector = cloudConnector;
    }

    /**
     * True when no config exists yet or the token or URL differs from the value captured at the
     * last rebuild. New values are captured only on a change, because buildConfig reads them. A
     * null value is compared like any other value.
     */
    private boolean hasChanged() {
        boolean hasChanged = false;

        String newToken = ((DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA)).getToken();
        String newZedUrl = ((MaConfigDataProfile) db.getProfile(DbEnum.MACONFIG_DATA)).getDeviceAuditLoggingZedUrl();

        hasChanged |= config == null;
        hasChanged |= !Objects.equals(previousToken, newToken);
        hasChanged |= !Objects.equals(previousZedUrl, newZedUrl);

        if (hasChanged) {
            previousToken = newToken;
            previousZedUrl = newZedUrl;
        }

        return hasChanged;
    }

    private SslConfig buildConfig() {
        // The trust manager pins the server leaf with the CA flag required and with root
        // enforcement and fallback off; the token also serves as the client key alias.
        final TrustManager[] trustManagers = new TrustManager[]{
                new BdmiTrustManager(db, enrollmentHandler, false, true, false)};
        final KeyManager[] keyManagers = new KeyManager[]{new ClientKeyManager(previousToken)};
        // The URL is resolved into server details only on a rebuild, so if resolution changes
        // while the URL stays the same, the old config is kept.
        final ServerConfig serverConfig = cloudConnector.resolveConnection(previousZedUrl);

        return new SslConfig(previousToken, serverConfig, trustManagers, keyManagers);
    }

    public SslConfig getConfig() {
        if (hasChanged()) {
            config = buildConfig();
        }
        return config;
    }
}
