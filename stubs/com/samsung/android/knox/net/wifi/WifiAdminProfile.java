package com.samsung.android.knox.net.wifi;

// Stand-in for the Samsung Knox SDK's WifiAdminProfile on a device that has no Knox: a Wi-Fi network set by
// the admin.
public class WifiAdminProfile {
    public String ssid;
    public String security;
    public String psk;
    public String password;
    public String userIdentity;
    public String phase2;
    public String caCertificate;
    public String clientCertification;
    public String wepKey1;
    public int wepKeyId;
    public boolean staticIpEnabled;
    public String staticPrimaryDns;
    public String staticSecondaryDns;
    public int proxyState;
    public String proxyHostname;
    public int proxyPort;
    public String proxyPacUrl;

    public WifiAdminProfile() {
    }

    public WifiAdminProfile(int keystore) {
    }
}
