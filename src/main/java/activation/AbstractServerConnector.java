package activation;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import app.config.PermissionDeclinedException;
import app.device.DeviceInfo;
import app.device2.ConfigUtils;
import app.device2.InvalidUrlException;
import app.proxy.ClientIdentity;
import app.proxy.ServerConfig;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.platform.PlatformManager;

import notifications.NotificationHelper;

import permissions.PermissionRequester;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;

import logging.ReportLogger;

/**
 * Connects to the BES server
 */
public abstract class AbstractServerConnector {
    private final ReportLogger logger = ReportLogger.getInstance();
    private final PermissionRequester notifier;
    private final PlatformManager platformManager;
    protected final Db db;
    /**
     * Used as the origin server id for bcp urls that carry no osid parameter. resolveConnections
     * sets it to "bdmi-bc" and resolveConnection sets it to "mdm", always before createConnections
     * reads it.
     */
    private String originServerId = "bdmi-bc"; // default origin server id

    /**
     * Constructor
     *
     * @param db              privileged data access facility
     * @param notifier        notifies the user when there are missing permissions.
     */
    AbstractServerConnector(Db db, PermissionRequester notifier,
            PlatformManager platformManager, NotificationHelper notificationHelper) {
        this.db = db;
        this.notifier = notifier;
        this.platformManager = platformManager;
    }

    /**
     * Create the HostnameVerifier for the given profile.
     *
     * @param directBootProfile the profile owns the setting.
     * @return the HostnameVerifier
     */
    protected abstract HostnameVerifier createHostnameVerifier(DirectBootProfile directBootProfile);

    /**
     * Parse the proxy configurations provided by through the input url.
     *
     * @param original        the url to connect to the MDM server.
     * @param directBootProfile the data used by direct boot service.
     * @return a pair containing the URL to connect to and the proxy data.
     */
    private Pair<String, ClientIdentity> parseProxyServer(String original, DirectBootProfile directBootProfile) {
        Uri uri = Uri.parse(original);

        String url = original;
        String urlForConnection = url;

        String osid = uri.getQueryParameter("osid");
        if (!TextUtils.isEmpty(osid)) {
            String scheme;
            if (url.startsWith("bcp://")) {
                scheme = "https://";
            } else {
                scheme = uri.getScheme() + "://";
            }
            urlForConnection = uri.getPort() == -1
                    ? String.format("%s%s%s", scheme, uri.getHost(), uri.getPath())
                    : String.format("%s%s:%s%s", scheme, uri.getHost(), uri.getPort(), uri.getPath());
        } else {
            try {
                urlForConnection = ConfigUtils.normalizeUrl(url);
            } catch (MalformedURLException e) {
                logger.logThrowable(ReportLogger.errorLevel, getClass(), "Fails to process proxy server url ", e);
            }
        }

        String appVersion = ConfigUtils.normalizePath(uri.getPath());

        String originServerId;
        // An osid in the url overrides the instance default origin server id.
        if (TextUtils.isEmpty(osid)) {
            originServerId = this.originServerId;
        } else {
            originServerId = osid;
        }

        ClientIdentity clientIdentity = new ClientIdentity(uri.getHost(), Integer.toString(uri.getPort()),
                originServerId, null, appVersion);
        // Every bcp connection carries the MDM headers, including a fresh Correlation-Id per call.
        clientIdentity.getHeaders().putAll(buildHeaders(directBootProfile));

        String infoMessage = "The proxy data is host: " + clientIdentity.getHost() + " port: " + clientIdentity.getAppVersion();
        String debugMessage = infoMessage + " origin server id: " + clientIdentity.getPlatform();
        logger.log(ReportLogger.debugLevel, getClass(), "The proxy data is host: " + debugMessage);
        return new Pair<>(urlForConnection, clientIdentity);
    }

    /**
     * Normalize the server url to be used.
     *
     * @param original the url, it may not have policy segment.
     * @return the normalized url
     */
    private String normalizeServerUrl(String original) {
        Uri uri = Uri.parse(original);
        Pattern pattern = Pattern.compile("/([^/]+)/?.*");
        Matcher matcher = pattern.matcher(uri.getPath());
        final String DEFAULT_POLICY_NAME = "mdm";
        if (matcher.matches() && matcher.groupCount() > 0) {
            String policyName = matcher.group(1);
            int index = original.indexOf("/" + policyName, original.indexOf("://") + 3) + 1;
            String tail = original.substring(index + policyName.length() + (original.endsWith("/") ? 1 : 0));
            if (tail.isEmpty()) {
                original += (original.endsWith("/") ? "" : "/") + DEFAULT_POLICY_NAME;
            } else if (original.endsWith("/")) { // remove ending "/"
                original = original.substring(0, original.length() - 1);
            }
        } else {
            original += (original.endsWith("/") ? "" : "/") + DEFAULT_POLICY_NAME;
        }

        return original;
    }

    /**
     * Create default MDM headers for activation request.
     *
     * @param directboot the data used by direct boot service.
     * @return HTTP headers map.
     */
    private Map<String, String> buildHeaders(DirectBootProfile directboot) {
        // A declined phone permission does not abort the request. Sim-Mcc is sent empty and the
        // user is asked for the permission.
        DeviceInfo deviceInfo = platformManager.getDeviceInfo();
        Map<String, String> headers = new HashMap<>();
        try {
            headers.put("Sim-Mcc: ", deviceInfo.getSubscriptionInfo().mobileCountryCode);
        } catch (PermissionDeclinedException e) {
            headers.put("Sim-Mcc: ", "");
            notifier.requestPermission(e.getPermission(), e.isPermanentlyDenied());
            logger.log(ReportLogger.errorLevel, getClass(), "User did not grant permission to get phone info and cannot get mobile network country code");
            //Log that permission was not granted to getSubscriptionInfo, "Sim-Mcc" will be empty
        }

        // directboot is dereferenced here, so callers must pass a non-null profile.
        headers.put("Perimeter-Id: ", directboot.getToken());
        headers.put("Network-Type: ", deviceInfo.getNetworkType());
        headers.put("Ema-Version: ", deviceInfo.getAppInfo().versionName);
        headers.put("Correlation-Id: ", UUID.randomUUID().toString());
        return headers;
    }

    /**
     * Go through the provided urls, determine the connection type, and create the ServerConfig.
     *
     * @param urlsUnverified url list to be processed.
     * @return the ServerConfig array.
     */
    private ServerConfig[] createConnections(String[] urlsUnverified) {
        // One slot per input url. Slots for empty urls are skipped and stay null, so callers must
        // tolerate null elements.
        ServerConfig[] connections = new ServerConfig[urlsUnverified.length];
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);

        // activation set originServerId to MDM elsewhere it set to bdmi-bc

        for (int index = 0; index < urlsUnverified.length; index++) {
            String urlUnverified = urlsUnverified[index];
            if (TextUtils.isEmpty(urlUnverified)) {
                continue;
            }

            if (urlUnverified.startsWith("bcp://") || urlUnverified.startsWith("http://") ||
                    urlUnverified.startsWith("https://")) { // ok
            } else {
                urlUnverified = "bcp://" + urlUnverified;
            }

            // Only bcp urls get a client identity and headers. http and https urls are normalized
            // as given with no identity.
            if (urlUnverified.startsWith("bcp://")) { // bcp
                Pair<String, ClientIdentity> proxyUrlPair = parseProxyServer(urlUnverified, directBootProfile);
                String urlVerified = normalizeServerUrl(proxyUrlPair.first);
                HostnameVerifier hostnameVerifier = createHostnameVerifier(directBootProfile);
                connections[index] = new ServerConfig(urlVerified, proxyUrlPair.second, hostnameVerifier);
            } else {
                HostnameVerifier hostnameVerifier = createHostnameVerifier(directBootProfile);
                connections[index] = new ServerConfig(normalizeServerUrl(urlUnverified), null, hostnameVerifier);
            }
        }

        return connections;
    }

    /**
     * With no stored urls a single empty string is returned, so resolveConnections yields a
     * one-element array holding null rather than an empty array.
     */
    private String[] loadServerUrls() {
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        List<String> urlList = directBootProfile.getManagementServerUrls();
        if (urlList != null && urlList.size() > 0) {
            return urlList.toArray(new String[0]);
        } else {
            return new String[] { "" };
        }
    }

    /**
     * Resolve the server connection settings and create the ServerConfig.
     *
     * @return the ServerConfig array.
     */
    public ServerConfig[] resolveConnections() {
        // Must be reset here because resolveConnection leaves the default at "mdm".
        originServerId = "bdmi-bc";
        String[] urlsUnverified = loadServerUrls();
        return createConnections(urlsUnverified);
    }

    /**
     * Resolve the server connection settings and create the ServerConfig.
     *
     * @param urlUnverified the server url from user input.
     * @return the ServerConfig
     */
    public ServerConfig resolveConnection(String urlUnverified) {
        originServerId = "mdm";
        ServerConfig[] connections;
        try {
            connections = createConnections(new String[]{ urlUnverified });
        } catch (IllegalArgumentException e) {
            throw new InvalidUrlException(e.getMessage());
        }
        // An empty or null input url gives null, since its slot is left unset.
        return connections != null && connections.length > 0 ? connections[0] : null;
    }
}
