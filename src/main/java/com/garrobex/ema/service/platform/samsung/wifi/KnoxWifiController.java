package com.garrobex.ema.service.platform.samsung.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;

import com.garrobex.ema.service.platform.Hodooor.l1.EnterpriseWifiPolicy;
import com.garrobex.ema.service.platform.Hodooor.l1.KnoxSession;
import com.garrobex.ema.service.platform.common.wifi.WifiController;
import com.garrobex.ema.service.platform.common.wifi.WifiException;
import com.garrobex.ema.service.platform.common.wifi.WifiControllerBase;
import com.garrobex.ema.service.platform.common.wifi.WifiManagerWrapper;
import com.garrobex.ema.service.platform.common.wifi.ProxySettings;
import com.garrobex.ema.service.platform.common.wifi.WifiSettings;
import com.garrobex.emalib.util.WifiUtils;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;

import z1.ReportLogger;

import java.util.List;
import java.util.Locale;

/**
 * Builds a fresh Knox WifiAdminProfile on each applyConfiguration call and installs it through the
 * enterprise Wi-Fi policy.
 */
public class KnoxWifiController extends WifiControllerBase implements WifiController {

    private final boolean ccmAllowed;
    /**
     * Null until applyConfiguration runs. The apply* helpers write into this field, so they must
     * only be called after it has been created there.
     */
    WifiAdminProfile adminProfile = null;
    WifiManagerWrapper wifiManager;
    protected boolean androidKeystoreOnly;
    protected EnterpriseWifiPolicy enterprisePolicy;

    public KnoxWifiController(Context context, boolean ccmAllowed, boolean androidKeystoreOnly) {
        this.ccmAllowed = ccmAllowed;
        this.androidKeystoreOnly = androidKeystoreOnly;

        KnoxSession knoxSession = new KnoxSession(context);
        enterprisePolicy = new EnterpriseWifiPolicy(knoxSession.getWifiPolicy());
        wifiManager = new WifiManagerWrapper(context);

    }

    @Override
    public boolean removeNetwork(String ssid) {
        // A failed removal is logged at error level and reported through the return value, not an
        // exception.
        boolean result = enterprisePolicy.removeNetworkConfiguration(ssid);
        logger.log(result ? ReportLogger.DEBUG : ReportLogger.ERROR, KnoxWifiController.class
                , result ? "Successfully removed the wifi configuration, " + ssid : "Failed to remove the wifi configuration, " + ssid);
        return result;
    }

    protected void applyEnterpriseSettings(WifiSettings wifiSettings) {
        String wifiEapType = wifiSettings.getEapType();
        if (!TextUtils.isEmpty(wifiEapType)) {
            // Example: "peap" becomes "EAP-PEAP". Locale.ENGLISH keeps upper-casing independent of
            // the device locale.
            String security = new StringBuilder("eap-").append(wifiEapType).toString().toUpperCase(Locale.ENGLISH);
            String username = wifiSettings.getUsername();
            String password = wifiSettings.getPassword();

            adminProfile.security = security;
            if (!TextUtils.isEmpty(username)) {
                adminProfile.userIdentity = username;
            }

            if (!TextUtils.isEmpty(password)) {
                adminProfile.password = password;
            }

            // For TTLS, phase2 must be supplied, because it is upper-cased without a null check.
            if ("ttls".equalsIgnoreCase(wifiEapType)) {
                String phase2 = wifiSettings.getPhase2();
                adminProfile.phase2 = phase2.toUpperCase(Locale.ENGLISH);
            }

            String wifiServerCertificates = wifiSettings.getServerCertificates();
            String wifiUserCertificate = wifiSettings.getUserCertificate();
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

    protected void applyStaticIpSettings(WifiSettings wifiSettings) {
        String primaryDns = wifiSettings.getPrimaryDns();
        String secondaryDns = wifiSettings.getSecondaryDns();
        boolean hasPrimaryDns = !TextUtils.isEmpty(primaryDns);
        boolean hasSecondaryDns = !TextUtils.isEmpty(secondaryDns);

        if (hasPrimaryDns) {
            adminProfile.staticPrimaryDns = primaryDns;
        }

        if (hasSecondaryDns) {
            adminProfile.staticSecondaryDns = secondaryDns;
        }

        // staticIpEnabled is true exactly when at least one DNS server was given. Only the DNS
        // fields are set here.
        if (!hasPrimaryDns && !hasSecondaryDns) {
            adminProfile.staticIpEnabled = false;
        } else {
            adminProfile.staticIpEnabled = true;
        }
    }

    @Override
    public void applyConfiguration(String ssid, WifiSettings wifiSettings, ProxySettings proxySettings) throws WifiException {

        // The branch logged as the CCM keystore is used only when CCM is allowed, the Android
        // keystore is not enforced, and at least one certificate is present.
        if (ccmAllowed && !androidKeystoreOnly) {
            String wifiServerCerts = wifiSettings.getServerCertificates();
            String wifiUserCerts = wifiSettings.getUserCertificate();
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

        adminProfile.ssid = WifiUtils.formatSsid(ssid);

        String wifiSecurity = wifiSettings.getSecurity();
        // The check uses the raw ssid, not the formatted one. A security value other than NONE,
        // personal or enterprise leaves the profile's security unset.
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(wifiSecurity)) {
            throw new WifiException("Empty ssid or security type");
        }

        //Set security settings (personal/enterprise)
        if ("NONE".equalsIgnoreCase(wifiSecurity)) {
            applyOpenSecurity();
        } else if ("personal".equalsIgnoreCase(wifiSecurity)) {
            applyPersonalSettings(wifiSettings);
        } else if ("enterprise".equalsIgnoreCase(wifiSecurity)) {
            applyEnterpriseSettings(wifiSettings);
        }

        // This turns on auto-connect device-wide, and the change stays even if setWifiProfile
        // fails below.
        if (!enterprisePolicy.isAutomaticConnectionToWifiEnabled()) {
            enterprisePolicy.setAutomaticConnectionToWifi(true);
            logger.log(ReportLogger.DEBUG, KnoxWifiController.class, "Enabled the settings to allow user to connect " +
                    "automatically to a known wifi network");
        }
        applyStaticIpSettings(wifiSettings);
        applyProxySettings(proxySettings);
        if (!enterprisePolicy.setWifiProfile(adminProfile)) {
            throw new WifiException("Failed to set the wifi profile. " + ssid);
        }
        logger.log(ReportLogger.INFO, KnoxWifiController.class, "Successfully set the wifi profile. " + ssid);

    }

    @Override
    public List<WifiConfiguration> getConfiguredNetworks() {
        return wifiManager.getConfiguredNetworks();
    }

    @Override
    public void enableWifi() {
        wifiManager.enableWifi();
    }

    @Override
    public void disableWifi() {
        wifiManager.disableWifi();
    }

    protected void applyProxySettings(ProxySettings proxySettings) {
        String wifiProxyType = proxySettings != null ? proxySettings.getProxyType() : null;
        // proxyState is reset on every call. The values are 0 for none, 1 for manual host/port,
        // and 2 for automatic PAC. A manual setting with an empty host, or an automatic one with
        // an empty PAC URL, keeps 0.
        adminProfile.proxyState = 0;
        if (TextUtils.isEmpty(wifiProxyType)) {
            logger.log(ReportLogger.DEBUG, KnoxWifiController.class, "Set proxy state to none  as no proxy configurations were provided.");
        } else if (wifiProxyType.equalsIgnoreCase("Manual")) {
            if (!TextUtils.isEmpty(proxySettings.getHost())) {
                adminProfile.proxyState = 1;
                adminProfile.proxyHostname = proxySettings.getHost();
                // The port must be a numeric string, or parseInt throws NumberFormatException.
                adminProfile.proxyPort = Integer.parseInt(proxySettings.getPort());
            }
        } else if (wifiProxyType.equalsIgnoreCase("Automatic")) {
            if (!TextUtils.isEmpty(proxySettings.getPacUrl())) {
                adminProfile.proxyState = 2;
                adminProfile.proxyPacUrl = proxySettings.getPacUrl();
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

    @Override
    public boolean isWifiConnected() {
        return wifiManager.isWifiConnected();
    }

    protected void applyPersonalSettings(WifiSettings wifiSettings) {
        String securityType = wifiSettings.getPersonalSecurityType();

        if (!TextUtils.isEmpty(securityType)) {
            if ("WEP".equalsIgnoreCase(securityType)) {
                String key = wifiSettings.getWepKey();

                adminProfile.security = "WEP";
                // The key is stored in slot 1, and that slot is marked as the active key.
                adminProfile.wepKeyId = 1;
                adminProfile.wepKey1 = key;
            } else if ("WPA".equalsIgnoreCase(securityType)) {
                String psk = wifiSettings.getPsk();

                // A "WPA" personal type maps to the Knox "PSK" security value.
                adminProfile.security = "PSK";
                adminProfile.psk = psk;
            } else if ("NONE".equalsIgnoreCase(securityType)) {
                adminProfile.security = "NONE";
            }
        }
    }

    protected void applyOpenSecurity() {
        adminProfile.security = "NONE";
    }
}
