/*
 * Turns a WifiProfile and an optional ProxyConfig into a platform WifiConfiguration, saves it
 * through a WifiController, and removes saved networks by SSID. installProfile checks proxy
 * support, then buildConfiguration picks WEP, WPA-PSK, enterprise or open settings and applies the
 * proxy. After that, saveNetwork adds or updates the network by matching SSID. saveNetwork and
 * deleteNetwork both call wasWifiEnabled first and afterwards put wifi back to the recorded state.
 */
package wifi;

import android.content.Context;
import android.net.ProxyInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Pair;

import app.device2.ConfigUtils;
import app.device2.Utils;

import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import logging.ReportLogger;

/**
 * Default implementation of {@link WifiManagerApi}
 */
public class WifiProfileInstaller extends BaseWifiManager {

    /**
     * Every query, add, update, remove and wifi enable or disable in this class goes through this
     * controller.
     */
    private final WifiController wifiStore;
    protected Context context;

    public WifiProfileInstaller(Context context) {
        this.context = context;
        wifiStore = new WifiController(context);
    }

    /**
     * Returns true only when a client certificate was present and has been cleared, which tells
     * clearEnterpriseCertificates that a save is needed.
     */
    private boolean clearClientCertificate(WifiEnterpriseConfig config) {
        if (config.getClientCertificate() != null) {
            config.setClientKeyEntry(null, null);
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless the profile's proxy type is non-empty and the mode is "Manual" or
     * "Automatic", ignoring case. Manual builds a direct proxy; a null host becomes localhost, and
     * a port that is not an integer, such as "80a", leaves the port at -1. Automatic builds a PAC
     * proxy from the URL. An IllegalArgumentException from either builder is rethrown as
     * ProfileException.
     */
    private void setProxySettings(WifiConfiguration config, WifiProfile profile, ProxyConfig proxyConfig) throws ProfileException {
        try {
            if (!TextUtils.isEmpty(profile.getProxyType())) {
                String mode = proxyConfig != null ? proxyConfig.getMode() : null;
                if (!TextUtils.isEmpty(mode) && "Manual".equalsIgnoreCase(mode)) {
                    String host = proxyConfig.getHost();
                    String portString = proxyConfig.getPort();
                    int port = -1;
                    try {
                        port = Integer.parseInt(portString);
                    } catch (NumberFormatException e) {
                        logger.log(ReportLogger.warningLevel, getClass(), "Proxy port isn't a valid integer");
                    }
                    logger.log(ReportLogger.infoLevel, getClass(), "Manual proxy - host: " + host + " port: " + port);
                    config.setHttpProxy(ProxyInfo.buildDirectProxy(host == null ? "localhost" : host, port));
                } else if (!TextUtils.isEmpty(mode) && "Automatic".equalsIgnoreCase(mode)) {
                    String url = proxyConfig.getUrl();
                    logger.log(ReportLogger.infoLevel, getClass(), "PAC proxy - url: " + url);
                    config.setHttpProxy(ProxyInfo.buildPacProxy(Uri.parse(url)));
                } else {
                    return;
                }
            }
        } catch (IllegalArgumentException e) {
            throw new ProfileException("Unable to set proxy settings for wifi profile", e);
        }
    }

    /**
     * Returns true only when a CA certificate was present and has been cleared.
     */
    private boolean clearCaCertificate(WifiEnterpriseConfig config) {
        if (config.getCaCertificate() != null) {
            config.setCaCertificate(null);
            return true;
        }
        return false;
    }

    /**
     * Sets key management for the resolved method and returns phase-2 flags. TLS and LEAP give
     * null and PEAP gives "auth=MSCHAPV2". TTLS gives "auth=" plus the profile's phase-2 name in
     * upper case, so "pap" gives "auth=PAP", or null when the name is empty. NONE throws, so an
     * enterprise profile with no resolvable method fails before any enterprise config is built.
     */
    private String buildPhase2Auth(WifiConfiguration config, WifiProfile profile, EapMethod eapMethod) throws ProfileException {
        String phase2Flags = null;

        switch (eapMethod) {
            case TLS:
                config.allowedKeyManagement.clear();
                config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
                config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
                break;

            case PEAP:
                config.allowedKeyManagement.clear();
                config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
                config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
                phase2Flags = "auth=MSCHAPV2";
                break;

            case TTLS:
                String phase2Auth = profile.getPhase2Auth();
                if (!TextUtils.isEmpty(phase2Auth)) {
                    // Locale.ENGLISH keeps the upper-casing independent of the device's locale.
                    phase2Flags = "auth=" + phase2Auth.toUpperCase(Locale.ENGLISH);
                }
                config.allowedKeyManagement.clear();
                config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);
                config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
                break;

            case LEAP:
                configureLeap(config);
                break;

            case NONE:
            default:
                logger.log(ReportLogger.warningLevel, getClass(), "Unknown enterprise protocol");
                throw new ProfileException("Unknown enterprise protocol");
        }

        return phase2Flags;
    }

    private void applyProxy(WifiConfiguration config, WifiProfile profile, ProxyConfig proxyConfig) throws ProfileException {
        setProxySettings(config, profile, proxyConfig);
    }

    /**
     * Clears every pairwise cipher, key management, group cipher, auth algorithm and protocol bit
     * before setting the LEAP values, so no earlier bits survive; pairwise ciphers are left empty.
     */
    private void configureLeap(WifiConfiguration config) {
        config.allowedPairwiseCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
        config.allowedGroupCiphers.clear();
        config.allowedGroupCiphers.set(GroupCipher.WEP40);
        config.allowedGroupCiphers.set(GroupCipher.WEP104);
        config.allowedAuthAlgorithms.clear();
        config.allowedAuthAlgorithms.set(AuthAlgorithm.LEAP);
        config.allowedProtocols.clear();
        config.allowedProtocols.set(Protocol.RSN);
    }

    /**
     * A recognised method name wins, including "none", which yields NONE without looking at the
     * flags. Otherwise the first true flag is used; for example, name "foo" with tlsFlag "TRUE"
     * and ttlsFlag "true" gives TLS.
     */
    private EapMethod resolveEapMethod(WifiProfile profile) {
        EapMethod eapMethod = EapMethod.fromString(profile.getEapMethod());

        // Fall back to the per-method flags when no method name is given.
        if (eapMethod == null) {
            if (Boolean.parseBoolean(profile.getPeapFlag())) {
                eapMethod = EapMethod.PEAP;
            } else if (Boolean.parseBoolean(profile.getTlsFlag())) {
                eapMethod = EapMethod.TLS;
            } else if (Boolean.parseBoolean(profile.getLeapFlag())) {
                eapMethod = EapMethod.LEAP;
            } else if (Boolean.parseBoolean(profile.getTtlsFlag())) {
                eapMethod = EapMethod.TTLS;
            } else {
                eapMethod = EapMethod.NONE;
            }
        }

        return eapMethod;
    }

    /**
     * Acts only on configurations with an enterprise config whose identity is non-null, and saves
     * only if a certificate was actually cleared. Any exception, including a ProfileException from
     * saveNetwork, is logged and swallowed, so removeConfiguration still goes on to remove the
     * network.
     */
    private void clearEnterpriseCertificates(WifiConfiguration config) {
        WifiEnterpriseConfig enterpriseConfig = config.enterpriseConfig;
        if (enterpriseConfig == null || enterpriseConfig.getIdentity() == null) {
            return;
        }

        try {
            boolean requiresUpdate = clearCaCertificate(enterpriseConfig);
            // Uses |= rather than || so the client certificate is still cleared when the CA
            // certificate already was.
            requiresUpdate |= clearClientCertificate(enterpriseConfig);

            if (requiresUpdate) {
                saveNetwork(config);
            }
        } catch (Exception e) {
            logger.log(ReportLogger.warningLevel, getClass(), "Unable to disconnect certificates for enterprise wifi profile " + config.SSID + ": " + e.getMessage());
        }
    }

    /**
     * A key of exactly 64 characters, the length of a raw hex PSK, is stored as given. Any other
     * non-empty key, such as an 8-character passphrase, goes through Utils.wrap, and null or empty
     * is stored unchanged.
     */
    private void configureWpaPsk(WifiConfiguration config, WifiProfile profile) {
        config.allowedAuthAlgorithms.clear();
        config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
        config.allowedKeyManagement.clear();
        config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
        String psk = profile.getPsk();
        if (!TextUtils.isEmpty(psk) && psk.length() != 64) {
            psk = Utils.wrap(psk);
        }
        config.preSharedKey = psk;
    }

    /**
     * A ClassCastException from a pair of the wrong types, or a rejection by the platform, is
     * logged and rethrown as ProfileException.
     */
    private void setClientCertificate(WifiProfile profile, WifiEnterpriseConfig enterpriseConfig) throws ProfileException {
        try {
            Pair<Key, Certificate> clientKeyPair = profile.getClientKeyPair();
            if (clientKeyPair != null) {
                enterpriseConfig.setClientKeyEntry((PrivateKey) clientKeyPair.first, (X509Certificate) clientKeyPair.second);
            } else {
                enterpriseConfig.setClientKeyEntry(null, null);
            }

        } catch (Exception e) {
            logger.log(ReportLogger.warningLevel, getClass(), "Unable to set client certificate for enterprise wifi profile");
            throw new ProfileException("Unable to set client certificate for enterprise wifi profile", e);
        }
    }

    private void setCaCertificate(WifiProfile profile, WifiEnterpriseConfig enterpriseConfig) throws ProfileException {
        try {
            enterpriseConfig.setCaCertificate((X509Certificate) profile.getCaCertificate());
        } catch (Exception e) {
            logger.log(ReportLogger.warningLevel, getClass(), "Unable to set ca certificate for enterprise wifi profile");
            throw new ProfileException("Unable to set ca certificate for enterprise wifi profile", e);
        }
    }

    /**
     * Allows open and shared auth with no key management. An empty WEP key falls back to the PSK,
     * and a key that ConfigUtils rejects as valid-length hex goes through Utils.wrap.
     */
    private void configureWep(WifiConfiguration config, WifiProfile profile) {
        config.allowedAuthAlgorithms.clear();
        config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
        config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
        config.allowedKeyManagement.clear();
        config.allowedKeyManagement.set(KeyMgmt.NONE);

        String key = profile.getWepKey();
        if (TextUtils.isEmpty(key)) {
            key = profile.getPsk();
        }
        if (!TextUtils.isEmpty(key) && !ConfigUtils.isHexStringOfValidLength(key)) {
            key = Utils.wrap(key);
        }
        config.wepKeys[0] = key;
    }

    private void configureOpen(WifiConfiguration config) {
        config.allowedAuthAlgorithms.clear();
        config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
        config.allowedKeyManagement.clear();
        config.allowedKeyManagement.set(KeyMgmt.NONE);
    }

    /**
     * Builds a new WifiEnterpriseConfig on each call. A null identity, password or domain suffix
     * leaves that field untouched, while an empty identity or password is set as null. The config
     * is attached only after both certificates are set, so a certificate failure leaves
     * wifiConfiguration without it.
     */
    private void configureEnterprise(WifiConfiguration wifiConfiguration,
                                     WifiProfile profile,
                                     String phase2Flags,
                                     String identity,
                                     String eapPassword,
                                     String domainSuffix,
                                     EapMethod eapMethod) throws ProfileException {

        WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();

        if (identity != null) {
            enterpriseConfig.setIdentity(TextUtils.isEmpty(identity) ? null : identity);
        }
        if (eapPassword != null) {
            enterpriseConfig.setPassword(TextUtils.isEmpty(eapPassword) ? null : eapPassword);
        }
        if (domainSuffix != null) {
            // For example, ["a.com","b.com"] is passed as "a.com;b.com".
            enterpriseConfig.setDomainSuffixMatch(ConfigUtils.joinJsonArray(domainSuffix, ";"));
        }

        switch (eapMethod) {
            case PEAP:
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
                enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
                break;

            case TTLS:
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
                String phase2Auth = profile.getPhase2Auth();
                // An empty phase-2 name leaves the phase-2 method unset; an unrecognised non-empty
                // one, such as "CHAP", maps to Phase2.NONE.
                if (!TextUtils.isEmpty(phase2Auth)) {
                    if ("GTC".equalsIgnoreCase(phase2Auth)) {
                        enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.GTC);
                    } else if ("MSCHAP".equalsIgnoreCase(phase2Auth)) {
                        enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAP);
                    } else if ("MSCHAPV2".equalsIgnoreCase(phase2Auth)) {
                        enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
                    } else if ("PAP".equalsIgnoreCase(phase2Auth)) {
                        enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP);
                    } else {
                        enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
                    }
                }
                break;
            case TLS:
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
                break;
            case LEAP:
                // LEAP has no platform EAP method, so the method stays unset.
                break;
            default:
                enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.NONE);
        }

        setCaCertificate(profile, enterpriseConfig);
        setClientCertificate(profile, enterpriseConfig);
        wifiConfiguration.enterpriseConfig = enterpriseConfig;
    }


    @Override
    public WifiInfo getConnectionInfo() {
        return wifiStore.getConnectionInfo();
    }

    @Override
    public boolean isWifiEnabled() {
        return wifiStore.isWifiEnabled();
    }

    /**
     * Removes every configured network whose SSID equals the wrapped ssid. The result is true when
     * nothing matches and otherwise is the result of the last matching removal. Wifi is then set
     * back to the state recorded by wasWifiEnabled, through the system WifiManager rather than the
     * controller.
     */
    @Override
    public boolean deleteNetwork(String ssid) {
        boolean wasEnabled = wasWifiEnabled();
        List<WifiConfiguration> configs = getConfiguredNetworks();
        String ssidToBeRemoved = Utils.wrap(ssid);
        boolean retVal = true;
        for (WifiConfiguration existingConfig : configs) {
            if (existingConfig.SSID.equals(ssidToBeRemoved)) {
                retVal = removeConfiguration(existingConfig);
                if (retVal) {
                    logger.log(ReportLogger.infoLevel, getClass(), "Wifi network with ssid " + ssid + " and id " + existingConfig.networkId + " was deleted");
                } else {
                    logger.log(ReportLogger.infoLevel, getClass(), "Failed to delete wifi network with ssid " + ssid + " and id " + existingConfig.networkId);
                }
            }
        }
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(wasEnabled);

        return retVal;
    }

    /**
     * Turns wifi off through the controller; saveNetwork calls it only when wifi was recorded as
     * off beforehand.
     */
    public void restoreWifiState() {
        wifiStore.disableWifi();
    }

    /**
     * The SSID is passed through Utils.wrap so it compares equal to stored SSIDs in saveNetwork.
     * An unknown security mode or personal auth type throws ProfileException before the proxy is
     * applied.
     */
    protected WifiConfiguration buildConfiguration(String ssid, WifiProfile profile, ProxyConfig proxyConfig) throws ProfileException {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = Utils.wrap(ssid);
        config.BSSID = profile.getBssid();
        config.hiddenSSID = profile.isHidden();
        final String securityMode = profile.getSecurityMode();
        if ("personal".equalsIgnoreCase(securityMode)) {
            final String authType = profile.getAuthType();
            if ("WEP".equalsIgnoreCase(authType)) {
                configureWep(config, profile);
            } else if ("WPA".equalsIgnoreCase(authType)) {
                configureWpaPsk(config, profile);
            } else {
                logger.log(ReportLogger.warningLevel, getClass(), "unknown personal security type");
                throw new ProfileException("Unknown personal security type");
            }
        } else if ("enterprise".equalsIgnoreCase(securityMode)) {
            configureEnterpriseProfile(config, profile);
        } else if ("NONE".equalsIgnoreCase(securityMode)) {
            configureOpen(config);
        } else {
            logger.log(ReportLogger.warningLevel, getClass(), "unknown security type");
            throw new ProfileException("Unknown security type");
        }
        applyProxy(config, profile, proxyConfig);
        //if we're installing a profile for the wifi we're connected with then try to disconnect
        if (wifiStore.getConnectionInfo().getSSID().equals(config.SSID)) {
            wifiStore.disconnect();
        }
        return config;
    }

    /**
     * isProxySupported here is true only for a null proxy, so any non-null ProxyConfig is logged
     * and skipped without an exception, and nothing is saved.
     */
    @Override
    public void installProfile(String ssid, WifiProfile profile, ProxyConfig proxyConfig) throws ProfileException {
        if (!isProxySupported(proxyConfig)) {
            logger.log(ReportLogger.warningLevel, getClass(), "Wifi profile with proxy setting [" + ssid + "] is not supported in MDM_CONTROLS and USER_PRIVACY activation type in android O");
            return;
        }
        saveNetwork(buildConfiguration(ssid, profile, proxyConfig));
    }

    @Override
    public List<WifiConfiguration> getConfiguredNetworks() {
        return wifiStore.getConfiguredNetworks();
    }

    @Override
    public void reconnect() {
        wifiStore.reconnect();
    }

    /**
     * On an SSID match, the new config takes the stored networkId and goes to updateNetwork;
     * otherwise it goes to addNetwork, and -1 from either means failure. The finally block turns
     * wifi back off if it was off before, even when an exception escapes; only after that is a -1
     * result turned into ProfileException.
     */
    protected void saveNetwork(WifiConfiguration config) throws ProfileException {
        boolean wasEnabled = wasWifiEnabled();
        int networkId = -1;
        try {
            List<WifiConfiguration> configs = wifiStore.getConfiguredNetworks();
            WifiConfiguration existingConfig = null;

            // A null list counts as no match, so the network is added.
            if (configs != null) {
                for (WifiConfiguration c : configs) {
                    if (c.SSID.equals(config.SSID)) {
                        // reuse the id of the already configured network so it gets updated
                        config.networkId = c.networkId;
                        existingConfig = config;
                        break;
                    }
                }
            }

            if (existingConfig != null) {
                networkId = wifiStore.updateNetwork(existingConfig);
                if (networkId != -1) {
                    logger.log(ReportLogger.infoLevel, getClass(), "wifi: " + existingConfig.SSID + " is updated");
                } else {
                    logger.log(ReportLogger.warningLevel, getClass(), "wifi: " + existingConfig.SSID + " is not updated");
                }
            } else {
                networkId = wifiStore.addNetwork(config);
                if (networkId != -1) {
                    logger.log(ReportLogger.infoLevel, getClass(), "wifi: " + config.SSID + " is added");
                } else {
                    logger.log(ReportLogger.warningLevel, getClass(), "wifi: " + config.SSID + " is not added");
                }
            }
        } finally {
            if (!wasEnabled) {
                restoreWifiState();
            }
        }
        if (networkId == -1) {
            throw new ProfileException("Failed to configure the access point for wifi profile");
        }
    }

    @Override
    public boolean isProxySupported(ProxyConfig proxyConfig) {
        return proxyConfig == null;
    }

    @Override
    public void releaseLock() {
        wifiStore.releaseWifiLock();
    }

    /**
     * Certificates are cleared and saved first, then the network is removed by its id.
     */
    public boolean removeConfiguration(WifiConfiguration config) {
        clearEnterpriseCertificates(config);
        return wifiStore.removeNetwork(config.networkId);
    }

    /**
     * The password is passed only when hasEapPassword is set; otherwise null leaves it untouched
     * in the enterprise config.
     */
    protected void configureEnterpriseProfile(WifiConfiguration config, WifiProfile profile) throws ProfileException {
        final EapMethod eapMethod = resolveEapMethod(profile);
        final String phase2Flags = buildPhase2Auth(config, profile, eapMethod);

        configureEnterprise(config,
                profile,
                phase2Flags,
                profile.getIdentity(),
                profile.hasEapPassword() ? profile.getEapPassword() : null,
                profile.getDomainSuffix(),
                eapMethod);
    }

    @Override
    public boolean isEnterpriseSupported() {
        return true;
    }

    /**
     * Returns whatever the controller's enableWifi returns, and saveNetwork and deleteNetwork use
     * that value as the wifi state to restore afterwards.
     */
    public boolean wasWifiEnabled() {
        return wifiStore.enableWifi();
    }
}
