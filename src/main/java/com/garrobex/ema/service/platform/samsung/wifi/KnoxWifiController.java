/*
 * Installs and removes Wi-Fi networks through a Knox Wi-Fi policy adapter, and passes status
 * queries and radio control on to a plain WifiController. installProfile picks a keystore-specific
 * profile object, wraps the SSID and checks the input. It then fills the shared adminProfile in a
 * fixed order: security, static DNS, then proxy, before handing it to setWifiProfile. Along the
 * way it turns on automatic connection if that is off. Input that fails the checks, and a rejected
 * profile, both raise ProfileException.
 */
package com.garrobex.ema.service.platform.samsung.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;

import app.device2.Utils;
import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.WifiPolicyAdapter;
import wifi.BaseWifiManager;
import wifi.ProfileException;
import wifi.ProxyConfig;
import wifi.WifiController;
import wifi.WifiProfile;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;

import logging.ReportLogger;

import java.util.List;
import java.util.Locale;

/**
 * Builds a fresh Knox WifiAdminProfile on each installProfile call and installs it through the
 * enterprise Wi-Fi policy.
 */
public class KnoxWifiController extends BaseWifiManager {

    /**
     * Only when this is true and androidKeystoreOnly is false can installProfile choose the CCM
     * profile variant.
     */
    private final boolean ccmAllowed;
    /**
     * Null until installProfile runs. The apply* helpers write into this field, so they must
     * only be called after it has been created there.
     */
    WifiAdminProfile adminProfile = null;
    WifiController wifiManager;
    protected boolean androidKeystoreOnly;
    protected WifiPolicyAdapter enterprisePolicy;

    public KnoxWifiController(Context context, boolean ccmAllowed, boolean androidKeystoreOnly) {
        this.ccmAllowed = ccmAllowed;
        this.androidKeystoreOnly = androidKeystoreOnly;

        // The Knox session exists only long enough to obtain the Wi-Fi policy. Both collaborators
        // are fixed for the object's lifetime.
        DeviceManagerWrapper knoxSession = new DeviceManagerWrapper(context);
        enterprisePolicy = new WifiPolicyAdapter(knoxSession.getWifiPolicy());
        wifiManager = new WifiController(context);

    }

    @Override
    public boolean deleteNetwork(String ssid) {
        // Removal is keyed by the SSID as given. The result is logged at DEBUG on success or ERROR
        // on failure, then returned.
        boolean result = enterprisePolicy.removeNetworkConfiguration(ssid);
        logger.log(result ? ReportLogger.DEBUG : ReportLogger.ERROR, KnoxWifiController.class
                , result ? "Successfully removed the wifi configuration, " + ssid : "Failed to remove the wifi configuration, " + ssid);
        return result;
    }

    protected void applyEnterpriseSettings(WifiProfile wifiSettings) {
        String wifiEapType = wifiSettings.getEapMethod();
        // With no EAP method nothing is written, so security keeps the profile's default.
        if (!TextUtils.isEmpty(wifiEapType)) {
            // For example, an EAP method of "peap" becomes "EAP-PEAP".
            String security = new StringBuilder("eap-").append(wifiEapType).toString().toUpperCase(Locale.ENGLISH);
            String username = wifiSettings.getIdentity();
            String password = wifiSettings.getEapPassword();

            adminProfile.security = security;
            if (!TextUtils.isEmpty(username)) {
                adminProfile.userIdentity = username;
            }

            if (!TextUtils.isEmpty(password)) {
                adminProfile.password = password;
            }

            // When reached from installProfile, TTLS with a null phase2 has already been rejected,
            // so the upper-casing does not see null.
            if ("ttls".equalsIgnoreCase(wifiEapType)) {
                String phase2 = wifiSettings.getPhase2Auth();
                adminProfile.phase2 = phase2.toUpperCase(Locale.ENGLISH);
            }

            String wifiServerCertificates = wifiSettings.getRealm();
            String wifiUserCertificate = wifiSettings.getClientCertificateAlias();
            // Empty values leave the profile fields untouched rather than clearing them.
            if (!TextUtils.isEmpty(wifiUserCertificate)) {
                adminProfile.clientCertification = wifiUserCertificate;
            }

            if (!TextUtils.isEmpty(wifiServerCertificates)) {
                adminProfile.caCertificate = wifiServerCertificates;
            }
        }
    }

    @Override
    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    protected void applyStaticIpSettings(WifiProfile wifiSettings) {
        String primaryDns = wifiSettings.getAnonymousIdentity();
        String secondaryDns = wifiSettings.getFallbackWepKey();
        // staticIpEnabled is true when either value is non-empty. With primary "x" and secondary
        // empty, only the primary field is set and staticIpEnabled is true.
        boolean hasPrimaryDns = !TextUtils.isEmpty(primaryDns);
        boolean hasSecondaryDns = !TextUtils.isEmpty(secondaryDns);

        if (hasPrimaryDns) {
            adminProfile.staticPrimaryDns = primaryDns;
        }

        if (hasSecondaryDns) {
            adminProfile.staticSecondaryDns = secondaryDns;
        }

        if (!hasPrimaryDns && !hasSecondaryDns) {
            adminProfile.staticIpEnabled = false;
        } else {
            adminProfile.staticIpEnabled = true;
        }
    }

    @Override
    public void installProfile(String ssid, WifiProfile wifiSettings, ProxyConfig proxySettings) throws ProfileException {

        // The CCM constructor WifiAdminProfile(1) is used only when ccmAllowed is true,
        // keystore-only is false, and a realm or client certificate alias is non-empty. Every
        // other case uses the default profile.
        if (ccmAllowed && !androidKeystoreOnly) {
            String wifiServerCerts = wifiSettings.getRealm();
            String wifiUserCerts = wifiSettings.getClientCertificateAlias();
            if (!TextUtils.isEmpty(wifiServerCerts) || !TextUtils.isEmpty(wifiUserCerts)) {
                adminProfile = new WifiAdminProfile(1);
                logger.log(ReportLogger.DEBUG, KnoxWifiController.class, "Use CCM keystore");
            } else {
                adminProfile = new WifiAdminProfile();
                logger.log(ReportLogger.DEBUG, KnoxWifiController.class, "Use android keystore");
            }
        } else {
            adminProfile = new WifiAdminProfile();
            logger.log(ReportLogger.DEBUG, KnoxWifiController.class, "Use android keystore");
        }

        adminProfile.ssid = Utils.wrap(ssid);

        String wifiSecurity = wifiSettings.getSecurityMode();
        // This check runs after the profile is created, but nothing is installed before it, so an
        // empty value only replaces adminProfile.
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(wifiSecurity)) {
            throw new ProfileException("Empty ssid or security type");
        }

        //Set security settings (personal/enterprise)
        if ("NONE".equalsIgnoreCase(wifiSecurity)) {
            applyOpenSecurity();
        } else if ("personal".equalsIgnoreCase(wifiSecurity)) {
            applyPersonalSettings(wifiSettings);
        } else if ("enterprise".equalsIgnoreCase(wifiSecurity)) {
            // TTLS needs a phase2 value because applyEnterpriseSettings upper-cases it.
            if ("ttls".equalsIgnoreCase(wifiSettings.getEapMethod()) && wifiSettings.getPhase2Auth() == null) {
                throw new ProfileException("Missing phase2 authentication for TTLS. " + ssid);
            }
            applyEnterpriseSettings(wifiSettings);
        }

        // This is a policy-wide setting that stays changed even if setWifiProfile fails later.
        if (!enterprisePolicy.getAutomaticConnectionToWifi()) {
            enterprisePolicy.setAutomaticConnectionToWifi(true);
            logger.log(ReportLogger.DEBUG, KnoxWifiController.class, "Enabled the settings to allow user to connect " +
                    "automatically to a known wifi network");
        }
        // These run after the security step and write separate fields, so their order among
        // themselves does not matter.
        applyStaticIpSettings(wifiSettings);
        applyProxySettings(proxySettings);
        // A false return from the policy is turned into a ProfileException naming the SSID.
        if (!enterprisePolicy.setWifiProfile(adminProfile)) {
            throw new ProfileException("Failed to set the wifi profile. " + ssid);
        }
        logger.log(ReportLogger.INFO, KnoxWifiController.class, "Successfully set the wifi profile. " + ssid);

    }

    @Override
    public List<WifiConfiguration> getConfiguredNetworks() {
        return wifiManager.getConfiguredNetworks();
    }

    public void enableWifi() {
        wifiManager.enableWifi();
    }

    public void disableWifi() {
        wifiManager.disableWifi();
    }

    protected void applyProxySettings(ProxyConfig proxySettings) {
        // A null proxySettings is treated like an empty mode.
        String wifiProxyType = proxySettings != null ? proxySettings.getMode() : null;
        // Resetting to 0 first means an unknown mode, or a mode missing its host or URL, leaves
        // the proxy off. The code uses 1 for manual and 2 for automatic.
        adminProfile.proxyState = 0;
        if (TextUtils.isEmpty(wifiProxyType)) {
            logger.log(ReportLogger.DEBUG, KnoxWifiController.class, "Set proxy state to none  as no proxy configurations were provided.");
        } else if (wifiProxyType.equalsIgnoreCase("Manual")) {
            if (!TextUtils.isEmpty(proxySettings.getHost())) {
                adminProfile.proxyState = 1;
                adminProfile.proxyHostname = proxySettings.getHost();
                // parseInt throws NumberFormatException on a null or non-numeric port, and that
                // unchecked exception propagates out of installProfile.
                adminProfile.proxyPort = Integer.parseInt(proxySettings.getPort());
            }
        } else if (wifiProxyType.equalsIgnoreCase("Automatic")) {
            if (!TextUtils.isEmpty(proxySettings.getUrl())) {
                adminProfile.proxyState = 2;
                adminProfile.proxyPacUrl = proxySettings.getUrl();
            }
        }
    }

    @Override
    public void reconnect() {
        wifiManager.reconnect();
    }

    @Override
    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    public boolean isWifiConnected() {
        return wifiManager.isWifiConnected();
    }

    @Override
    public void releaseLock() {
        wifiManager.releaseWifiLock();
    }

    protected void applyPersonalSettings(WifiProfile wifiSettings) {
        // WEP puts the key in slot 1 and selects that slot, WPA maps to "PSK", and any other or
        // empty auth type leaves security unchanged.
        String securityType = wifiSettings.getAuthType();

        if (!TextUtils.isEmpty(securityType)) {
            if ("WEP".equalsIgnoreCase(securityType)) {
                String key = wifiSettings.getWepKey();

                adminProfile.security = "WEP";
                adminProfile.wepKeyId = 1;
                adminProfile.wepKey1 = key;
            } else if ("WPA".equalsIgnoreCase(securityType)) {
                String psk = wifiSettings.getPsk();

                adminProfile.security = "PSK";
                adminProfile.psk = psk;
            } else if ("NONE".equalsIgnoreCase(securityType)) {
                adminProfile.security = "NONE";
            }
        }
    }

    protected void applyOpenSecurity() {
        // Open network: only the security field is set, and no key fields are written.
        adminProfile.security = "NONE";
    }
}
