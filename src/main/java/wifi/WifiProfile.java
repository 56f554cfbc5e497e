/*
 * Holds one wifi profile's settings, filled through setters and read by WifiProfileInstaller when
 * it builds a platform configuration. No setter checks or converts its value, so matching on mode
 * names, method names and flags happens in the installer. Most fields are strings, with the
 * certificates and the client key pair held as java.security objects.
 */
package wifi;

import android.util.Pair;

import java.security.Key;
import java.security.cert.Certificate;

public class WifiProfile {

    /**
     * Compared, ignoring case, against "personal", "enterprise" and "NONE" by buildConfiguration;
     * any other value, null included, makes installation fail.
     */
    private String securityMode;
    /**
     * Read only in personal mode, where "WEP" or "WPA" in any case is required.
     */
    private String authType;
    /**
     * WPA passphrase or key; it is also used as the WEP key when wepKey is empty.
     */
    private String psk;
    private String eapPassword;
    /**
     * Goes into WEP key slot 0, passed through Utils.wrap unless ConfigUtils accepts it as hex of
     * a valid length.
     */
    private String wepKey;
    private String fallbackWepKey;
    private String identity;
    private String anonymousIdentity;
    /**
     * Parsed with EapMethod.fromString; when that yields null, the four flag fields decide
     * instead.
     */
    private String eapMethod;
    /**
     * Used only for TTLS, matched ignoring case against GTC, MSCHAP, MSCHAPV2 and PAP.
     */
    private String phase2Auth;
    /**
     * First must be a PrivateKey and second an X509Certificate, or installation throws; null
     * clears the client key entry.
     */
    private Pair<Key, Certificate> clientKeyPair;
    /**
     * Must be an X509Certificate or null, or installation throws.
     */
    private Certificate caCertificate;
    private String clientCertificateAlias;
    /**
     * Text of a JSON array, joined with semicolons by ConfigUtils before it reaches the enterprise
     * config.
     */
    private String domainSuffix;
    private String realm;
    /**
     * Each of the four flag fields counts as set only when Boolean.parseBoolean reads it as true,
     * and they are checked in the order PEAP, TLS, LEAP, TTLS.
     */
    private String peapFlag;
    private String leapFlag;
    private String tlsFlag;
    private String ttlsFlag;
    private String bssid;
    /**
     * Any non-empty value turns on proxy handling; the value's content is not otherwise read.
     */
    private String proxyType;
    private boolean hidden;
    /**
     * Gates eapPassword: when false, the password is not passed on, even if one is set.
     */
    private boolean hasEapPassword;

    public WifiProfile() {
    }

    public void ignoreValue(final String value) {}

    public String getAuthType() {
        return authType;
    }

    public String getLeapFlag() {
        return leapFlag;
    }

    public String getClientCertificateAlias() {
        return clientCertificateAlias;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getSecurityMode() {
        return securityMode;
    }

    public String getDomainSuffix() {
        return domainSuffix;
    }

    public String getIdentity() {
        return identity;
    }

    public String getPsk() {
        return psk;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public Pair<Key, Certificate> getClientKeyPair() {
        return clientKeyPair;
    }

    public String getPhase2Auth() {
        return phase2Auth;
    }

    public void setAnonymousIdentity(String anonymousIdentity) {
        this.anonymousIdentity = anonymousIdentity;
    }

    public String getBssid() {
        return bssid;
    }

    public void setHasEapPassword(boolean hasEapPassword) {
        this.hasEapPassword = hasEapPassword;
    }

    public void setFallbackWepKey(String fallbackWepKey) {
        this.fallbackWepKey = fallbackWepKey;
    }

    public void setWepKey(String wepKey) {
        this.wepKey = wepKey;
    }

    public void setTlsFlag(String tlsFlag) {
        this.tlsFlag = tlsFlag;
    }

    public void setEapMethod(String eapMethod) {
        this.eapMethod = eapMethod;
    }

    public void setPeapFlag(String peapFlag) {
        this.peapFlag = peapFlag;
    }

    public void setClientCertificateAlias(String clientCertificateAlias) {
        this.clientCertificateAlias = clientCertificateAlias;
    }

    public void setClientKeyPair(Pair<Key, Certificate> clientKeyPair) {
        this.clientKeyPair = clientKeyPair;
    }

    public void setPhase2Auth(String phase2Auth) {
        this.phase2Auth = phase2Auth;
    }

    public void setTtlsFlag(String ttlsFlag) {
        this.ttlsFlag = ttlsFlag;
    }

    public String getEapPassword() {
        return eapPassword;
    }

    public boolean hasEapPassword() {
        return hasEapPassword;
    }

    public String getAnonymousIdentity() {
        return anonymousIdentity;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getTtlsFlag() {
        return ttlsFlag;
    }

    public String getTlsFlag() {
        return tlsFlag;
    }

    public void setCaCertificate(Certificate caCertificate) {
        this.caCertificate = caCertificate;
    }

    public String getRealm() {
        return realm;
    }

    public String getFallbackWepKey() {
        return fallbackWepKey;
    }

    public String getWepKey() {
        return wepKey;
    }

    public Certificate getCaCertificate() {
        return caCertificate;
    }

    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }

    public String getEapMethod() {
        return eapMethod;
    }

    public String getPeapFlag() {
        return peapFlag;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getProxyType() {
        return proxyType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void setSecurityMode(String securityMode) {
        this.securityMode = securityMode;
    }

    public void setPsk(String psk) {
        this.psk = psk;
    }

    public void setLeapFlag(String leapFlag) {
        this.leapFlag = leapFlag;
    }

    public void setDomainSuffix(String domainSuffix) {
        this.domainSuffix = domainSuffix;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public void setEapPassword(String password) {
        this.eapPassword = password;
    }
}
