/*
 * Builds a Samsung Knox WifiAdminProfile from a WifiProfile and an optional ProxyConfig and saves
 * it through the Wi-Fi policy adapter, while read-only queries, reconnect and lock release go
 * straight to WifiController. installProfile creates a fresh adminProfile and picks its keystore.
 * It then fills in security through one of three helpers chosen by the security mode, adds static
 * DNS and proxy settings, and finally hands the profile to setWifiProfile. The helpers all write
 * into the shared adminProfile field, so they depend on installProfile having created it earlier
 * in the same call, and calls on one instance share that field.
 */
package knox;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;

import app.device2.Utils;

import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.WifiPolicyAdapter;

import com.samsung.android.knox.net.wifi.WifiAdminProfile;

import wifi.ProxyConfig;
import wifi.WifiController;
import wifi.ProfileException;
import wifi.BaseWifiManager;
import wifi.WifiProfile;

import java.util.List;
import java.util.Locale;

import logging.ReportLogger;

public class WifiManagerImpl extends BaseWifiManager {

    WifiController wifiManager;
    protected WifiPolicyAdapter wifiConfigStore;
    /**
     * When true, it overrides ccmEnabled, so every profile uses the default keystore whatever
     * realm or client certificate it carries.
     */
    protected boolean forceAndroidKeystore = false;

    /**
     * Rebuilt on every installProfile call; the helper methods below write into it, so they only
     * work after installProfile has created it.
     */
    WifiAdminProfile adminProfile = null;

    /**
     * Only permits the CCM keystore; a profile still needs a non-empty realm or client certificate
     * alias before CCM is chosen.
     */
    private final boolean ccmEnabled;

    /**
     * Both collaborators are built once here from the same context and kept for the object's
     * lifetime; the policy adapter wraps the device manager's Wi-Fi policy.
     */
    public WifiManagerImpl(Context context, boolean ccmEnabled, boolean forceAndroidKeystore) {
        this.ccmEnabled = ccmEnabled;
        this.forceAndroidKeystore = forceAndroidKeystore;
        DeviceManagerWrapper dm = new DeviceManagerWrapper(context);
        wifiConfigStore = new WifiPolicyAdapter ( dm.getWifiPolicy());
        wifiManager = new WifiController(context);
    }

    @Override
    public void installProfile(final String ssid, final WifiProfile profile, final ProxyConfig proxy) throws ProfileException {

        // Determine if the profile is using the CCM or AndroidKeystore
        boolean usingCcm = false;
        // Example: with ccmEnabled true, forceAndroidKeystore false, an empty realm and client
        // certificate alias "c1", usingCcm becomes true; if either flag blocks it, usingCcm stays
        // false without reading the profile.
        if (ccmEnabled && !forceAndroidKeystore) {
            final String realm = profile.getRealm();
            final String clientCertificate = profile.getClientCertificateAlias();
            usingCcm = !TextUtils.isEmpty(realm) || !TextUtils.isEmpty(clientCertificate);
        }

        if (usingCcm) {
            // The previous call's profile is discarded here, so no field from an earlier install
            // carries over.
            adminProfile = new WifiAdminProfile(1);
            logger.log(ReportLogger.debugLevel, WifiManagerImpl.class, "Use CCM keystore");
        } else {
            adminProfile = new WifiAdminProfile(); // Use AndroidKeystore
            logger.log(ReportLogger.debugLevel, WifiManagerImpl.class, "Use android keystore");
        }

        adminProfile.ssid = Utils.wrap(ssid);

        // Fetch security method
        String security = profile.getSecurityMode();

        // Abort if one of the details is incomplete
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(security)) {
            throw new ProfileException("Empty ssid or security type");
        }

        // Security modes are compared case-insensitively; any value other than NONE, personal or
        // enterprise leaves security unset, yet the profile is still saved below.
        if ("NONE".equalsIgnoreCase(security)) {
            setOpenSecurity();
        } else if ("personal".equalsIgnoreCase(security)) {
            applySecurity(profile);
        } else if ("enterprise".equalsIgnoreCase(security)) {
            // This check guarantees that setEapSecurity's TTLS branch on this path never calls
            // toUpperCase on a null phase2.
            if ("ttls".equalsIgnoreCase(profile.getEapMethod()) && profile.getPhase2Auth() == null) {
                throw new ProfileException("Missing phase2 authentication for TTLS. " + ssid);
            }
            setEapSecurity(profile);
        }

        // Enable the settings to allow user to connect automatically to a known wifi network
        if (!wifiConfigStore.getAutomaticConnectionToWifi()) {
            wifiConfigStore.setAutomaticConnectionToWifi(true);
            logger.log(ReportLogger.debugLevel, WifiManagerImpl.class, "Enabled the settings to allow user to connect automatically to a known wifi network");
        }

        // Runs after security so that both DNS and proxy settings are applied whichever security
        // branch was taken.
        applyStaticIp(profile);

        // Set the proxy
        applyProxy(proxy);

        // A false result from the policy becomes a ProfileException naming the ssid.
        if (!wifiConfigStore.setWifiProfile(adminProfile)) {
            throw new ProfileException("Failed to set the wifi profile. " + ssid);
        }

        logger.log(ReportLogger.infoLevel, WifiManagerImpl.class, "Successfully set the wifi profile. " + ssid);

    }

    /**
     * Maps the profile's auth type to Knox security: WEP puts the key into slot 1 and selects that
     * slot, WPA becomes "PSK" with the passphrase, NONE stays open, and an empty or unknown type
     * leaves security untouched.
     */
    protected void applySecurity(WifiProfile profile) {
        String authType = profile.getAuthType();

        if (!TextUtils.isEmpty(authType)) { // non-open network
            if ("WEP".equalsIgnoreCase(authType)) {
                String wepKey = profile.getWepKey();
                adminProfile.security = "WEP";
                adminProfile.wepKeyId = 1;
                adminProfile.wepKey1 = wepKey;
            } else if ("WPA".equalsIgnoreCase(authType)) {
                String passphrase = profile.getPsk();
                adminProfile.security = "PSK";
                adminProfile.psk = passphrase;
            } else if ("NONE".equalsIgnoreCase(authType)) {
                adminProfile.security = "NONE";
            }
        }
    }

    protected void setOpenSecurity() {
        adminProfile.security = "NONE";
    }

    /**
     * Does nothing when the EAP method is empty, leaving security unset; empty identity, password,
     * certificate alias or realm values are skipped rather than written as empty strings.
     */
    protected void setEapSecurity(WifiProfile profile) {
        String eapMethod = profile.getEapMethod();
        if (!TextUtils.isEmpty(eapMethod)) {
            // Example: method "peap" becomes "EAP-PEAP", and "ttls" becomes "EAP-TTLS"; the
            // English locale keeps the upper-casing independent of the device language.
            String security = ("eap-" + eapMethod).toUpperCase(Locale.ENGLISH);

            String identity = profile.getIdentity();
            String password = profile.getEapPassword();

            adminProfile.security = security;
            if(!TextUtils.isEmpty(identity)) {
                adminProfile.userIdentity = identity;
            }

            if(!TextUtils.isEmpty(password)) {
                adminProfile.password = password;
            }

            if("ttls".equalsIgnoreCase(eapMethod)) {
                String phase2 = profile.getPhase2Auth();
                // Throws NullPointerException if phase2 is null and this method is called without
                // installProfile's earlier TTLS check.
                adminProfile.phase2 = phase2.toUpperCase(Locale.ENGLISH);
            }

            String realm = profile.getRealm();
            String clientCertificate = profile.getClientCertificateAlias();

            if(!TextUtils.isEmpty(clientCertificate)) {
                adminProfile.clientCertification = clientCertificate;
            }
            if(!TextUtils.isEmpty(realm)) {
                adminProfile.caCertificate = realm;
            }
        }
    }

    /**
     * Each value is written only when non-empty, so an empty value leaves the matching DNS field
     * as the fresh profile left it.
     */
    protected void applyStaticIp(WifiProfile wifiProfile) {
        String primaryDns = wifiProfile.getAnonymousIdentity();
        String secondaryDns = wifiProfile.getFallbackWepKey();
        boolean isPrimaryDns = !TextUtils.isEmpty(primaryDns);
        boolean isSecondaryDns = !TextUtils.isEmpty(secondaryDns);
        if(isPrimaryDns) {
            adminProfile.staticPrimaryDns = primaryDns;
        }
        if(isSecondaryDns) {
            adminProfile.staticSecondaryDns = secondaryDns;
        }

        adminProfile.staticIpEnabled = isPrimaryDns || isSecondaryDns;

    }

    /**
     * Proxy state is 0 for none, 1 for a manual host and port, and 2 for a PAC URL; a null config,
     * an empty mode or an unknown mode all leave it at 0.
     */
    protected void applyProxy(final ProxyConfig proxyConfig) {
        String proxyMode = null;
        if (proxyConfig != null) {
            proxyMode = proxyConfig.getMode();
        }

        // Set before the early return so that a missing proxy config is stored explicitly as no
        // proxy.
        adminProfile.proxyState = 0;

        if (TextUtils.isEmpty(proxyMode)) {
            logger.log(ReportLogger.debugLevel, WifiManagerImpl.class, "Set proxy state to none  as no proxy configurations were provided.");
            return;
        }
        if (proxyMode.equalsIgnoreCase("Manual")) {
            // A manual mode with an empty host falls back to state 0 without reading the port.
            if (!TextUtils.isEmpty(proxyConfig.getHost())) {
                adminProfile.proxyState = 1;
                adminProfile.proxyHostname = proxyConfig.getHost();
                // A missing or non-numeric port throws NumberFormatException, which leaves
                // installProfile before the profile is saved.
                adminProfile.proxyPort = Integer.parseInt(proxyConfig.getPort());
            }
        } else if (proxyMode.equalsIgnoreCase("Automatic")) {
            if (!TextUtils.isEmpty(proxyConfig.getUrl())) {
                adminProfile.proxyState = 2;
                adminProfile.proxyPacUrl = proxyConfig.getUrl();
            }
        }

    }

    /**
     * Returns the policy adapter's removal result unchanged and only logs the outcome at debug or
     * error level.
     */
    @Override
    public boolean deleteNetwork(final String profileName) {

        final boolean status = wifiConfigStore.removeNetworkConfiguration(profileName);
        if (status) {
            logger.log(ReportLogger.debugLevel, WifiManagerImpl.class, "Successfully removed the wifi configuration, " + profileName);
        } else {
            logger.log(ReportLogger.errorLevel, WifiManagerImpl.class, "Failed to remove the wifi configuration, " + profileName);
        }
        return status;
    }

    /**
     * These remaining overrides delegate directly to WifiController without using adminProfile or
     * the policy adapter.
     */
    @Override
    public List<WifiConfiguration> getConfiguredNetworks() {
        return wifiManager.getConfiguredNetworks();
    }

    @Override
    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    @Override
    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    @Override
    public void reconnect() {
        wifiManager.reconnect();
    }

    @Override
    public void releaseLock() {
        wifiManager.releaseWifiLock();
    }

}
