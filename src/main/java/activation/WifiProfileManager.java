/*
 * Keeps the device's saved Wi-Fi networks in step with Wi-Fi communication configurations received
 * as Communication objects and stored in Db under DbEnum.WIFI. applyCommunications is the entry
 * point: an empty list deletes everything; otherwise it prunes stored profiles whose group is
 * gone, then, for each communication whose signature changed, loads its items into the stored
 * profile and installs it through the platform WifiManagerApi via applyWifiProfile.
 * checkChangedProfiles reinstalls stored profiles whose saved network is missing or differs, and
 * onCertificatesChanged reinstalls those that name updated certificate aliases. toWifiProfile maps
 * a stored profile to the installer's WifiProfile and attaches certificate material when
 * enterprise Wi-Fi is supported.
 */
package activation;

import app.command.CommandResult;

import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import app.device2.CertificateConfig;
import app.device2.Utils;
import app.device2.ConfigUtils;

import certificates.CertificateManagerException;
import credential.CredentialStoreException;

import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.core.config.ConfigSignatureType;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.Profile;
import com.garrobex.ema.service.persistence.ProxyProfile;
import com.garrobex.ema.service.persistence.WIFICommunication;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.BDMIUtils;
import com.brarovia.mdm.v1.dto.Communication;
import com.brarovia.mdm.v1.dto.ConfigItem;

import app.credentials.CertificateSetListener;

import wifi.WifiManagerApi;
import wifi.WifiProfile;
import wifi.ProxyConfig;
import wifi.ProfileException;
import wifi.WifiException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import logging.ReportLogger;
import logging.AuditLogger;

/**
 * Implements CertificateSetListener so that changes to certificate aliases lead to the affected
 * Wi-Fi profiles being installed again through onCertificatesChanged.
 */
public class WifiProfileManager  implements CertificateSetListener {

    private static final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Source of the stored WIFI and PROXY_PROFILE profiles and of the direct-boot management type;
     * profiles are read, created, saved and deleted through it.
     */
    private final Db db;

    /**
     *
     *
     * The constructor
     *
     * @param db  the database
     */
    public WifiProfileManager(Db db, PlatformManager platformManager, DeviceAdminServiceBinder remoteService) {
        this.db = db;
        this.platformManager = platformManager;
        this.remoteService = remoteService;
    }

    /**
     * Uses the profile's realm as the credential-store alias of the CA certificate (toWifiProfile
     * fills the realm from the CA certificate name) and sets the certificate it finds. An empty
     * realm leaves the profile untouched, and credential-store failures are rethrown as
     * WifiException, so toWifiProfile callers deal with a single exception type.
     */
    private void applyCaCertificate(WifiProfile existingProfile) throws WifiException {
        try {
            String realm = existingProfile.getRealm();
            if(!TextUtils.isEmpty(realm)) {
                existingProfile.setCaCertificate(platformManager.getCredentialStore().getCertificate(realm));
            }
        } catch (CredentialStoreException e) {
            throw new WifiException("Fails to get ca certificate", e);
        }
    }

    /**
     * Gives access to the Wi-Fi manager and the credential store; it is asked for the Wi-Fi
     * manager again on each call rather than keeping one.
     */
    private final PlatformManager platformManager;
    /**
     * Used only by getWifiMacAddress, to ask the personal space for its MAC address across the
     * service binder.
     */
    private final DeviceAdminServiceBinder remoteService;

    // true means stale WIFI profiles have been removed
    private boolean removeStaleProfiles(List<Communication> lstCommunications, String serviceGroupId) {
        // A stored profile is stale when its profile name is not among the group ids of the
        // incoming communications; for example, stored groups A and B with incoming communications
        // for A only removes B.
        boolean wasSomethingRemoved = false;

        //first collect the group ids
        List<String> allGroups = new ArrayList<>();
        for(Communication com : lstCommunications){
            String userGrp = com.getGroupId();
            allGroups.add(userGrp);
        }

        WifiManagerApi winMgr = platformManager.getWifiManager();

        List<Profile> listWIFIProfiles = db.getProfiles(DbEnum.WIFI);

        for (Profile profile : listWIFIProfiles) {
            WIFICommunication currentCommunication = (WIFICommunication) profile;
            String groupId = profile.getProfileName();
            String protocolSSID = currentCommunication.getProtocolSSID();
            if(!allGroups.contains(groupId)){//this means that it needs to be removed
                boolean removed = false;

                //first try removing network.
                removed = winMgr.deleteNetwork(protocolSSID);
                // A failed device deletion is only logged; the stored profile is still removed
                // from Db below, so it will not be retried on a later call.
                if (!removed) {
                    logger.log(ReportLogger.infoLevel, WifiProfileManager.class, "Error removing wifi profile ["+groupId+"]");
                }

                db.deleteProfile(profile);

                // The group's Wi-Fi signature entry is cleared only when a service group id is
                // supplied.
                if(!TextUtils.isEmpty(serviceGroupId)){
                    ConfigSignatureType.COMMUNICATION_WIFI.remove(groupId);
                }

                wasSomethingRemoved = true;
            }
        }
        return wasSomethingRemoved;
    }

    /**
     * Reads the named entry from the credential store, parses its encoded bytes as a PKCS12
     * keystore with the entry's password, and returns the key and certificate stored under that
     * same alias. It returns null when the entry is missing or has no bytes, when the key or the
     * certificate is absent, or when the credential store throws (logged as a warning). Keystore
     * parsing and key recovery failures are rethrown as CertificateManagerException.
     */
    private Pair<Key, Certificate> loadClientKeyPair(String userCertificateName) throws CertificateManagerException {
        CertificateConfig userCertificate = null;
        Key key = null;
        Certificate cert = null;
        try{
            userCertificate = platformManager.getCredentialStore().getEntry(userCertificateName);
            if (userCertificate != null && userCertificate.encoded != null) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(new ByteArrayInputStream(userCertificate.encoded), userCertificate.getPassword().getChars());
                key = keyStore.getKey(userCertificateName, userCertificate.getPassword().getChars());
                cert = keyStore.getCertificate(userCertificateName);
                if(key != null && cert != null) {
                    return new Pair<>(key, cert);
                }
            }
        } catch (CredentialStoreException e) {
            logger.log(ReportLogger.warningLevel, WifiProfileManager.class, "Certificate with alias " + userCertificateName + " is not found", e);
        } catch (IOException|CertificateException|NoSuchAlgorithmException|UnrecoverableKeyException|KeyStoreException e) {
            throw new CertificateManagerException("Failed to get key entry", e);
        } finally {
            // The finally block wipes the entry password on every path, including the early
            // return, after both getChars calls have used it.
            if(userCertificate!=null && userCertificate.getPassword()!=null) {
                userCertificate.getPassword().wipe();
            }
        }

        return null;
    }

    /**
     * Returns true only when a device-saved network has this SSID and no stored Db profile has it,
     * which means the network was created outside this manager. Device SSIDs are matched exactly
     * against the form produced by Utils.wrap, while Db SSIDs are matched case-insensitively
     * against the plain ssid.
     */
    private boolean isSsidAlreadyPresent(String ssid){
        boolean foundSSID = false;
        WifiManagerApi winMgr = platformManager.getWifiManager();
        List<WifiConfiguration> networkList = winMgr.getConfiguredNetworks();
        // A null list of configured networks is treated as no saved networks.
        if(networkList == null){
            return false;
        }
        for(WifiConfiguration config : networkList){
            String quoted = Utils.wrap(ssid);
            if(config.SSID.equals(quoted)){
                logger.log(ReportLogger.infoLevel, WifiProfileManager.class, "Detected ["+ssid+"] already exists in the saved networks");
                foundSSID = true;
                break;
            }
        }

        if(!foundSSID){
            logger.log(ReportLogger.debugLevel, WifiProfileManager.class, "["+ssid+"] doesn't exist in saved networks");
        }
        else {
            List<Profile> currentsWIFIProfiles = db.getProfiles(DbEnum.WIFI);
            for (Profile profile : currentsWIFIProfiles) {
                WIFICommunication currentCommunication = (WIFICommunication) profile;
                if(currentCommunication.getProtocolSSID().equalsIgnoreCase(ssid)){
                    logger.log(ReportLogger.infoLevel, WifiProfileManager.class, "Detected ["+ssid+"] exists in the database");
                    // A matching Db profile means this manager owns the network, so it is reported
                    // as not present and applyCommunications goes on to apply it.
                    return false;
                }
            }
        }

        return foundSSID;
    }

    /**
     * Decides whether a personal network's key must be pushed again, from whether the saved
     * configuration already holds a key. WEP uses the WEP key or falls back to the general
     * password, and WPA uses the password. It returns false whenever the saved key field is
     * non-empty, and true only when that field is empty and the stored password is not. Any other
     * personal type returns false.
     */
    private boolean passwordChanged(final WIFICommunication communication, final WifiConfiguration currentConfig) {

        String protocolSecurityTypePersonalCase = communication.getProtocolSecurityTypePersonal();

        if (protocolSecurityTypePersonalCase.equalsIgnoreCase("WEP")) {
            String password = communication.getProtocolWepKey();
            if (TextUtils.isEmpty(password)) {
                password = communication.getProtocolPassword();
            }
            if (!TextUtils.isEmpty(password) && !ConfigUtils.isHexStringOfValidLength(password)) {
                password = Utils.wrap(password);
            }
            if (!TextUtils.isEmpty(currentConfig.wepKeys[0])) {
                return false;
            }
            if (!TextUtils.isEmpty(password)) {
                return true;
            }
        } else if (protocolSecurityTypePersonalCase.equalsIgnoreCase("WPA")) {
            String password = communication.getProtocolPassword();
            // A 64-character WPA value is left unwrapped, as is a WEP value that ConfigUtils
            // accepts as a hex key of valid length; other non-empty passwords are wrapped.
            if (!TextUtils.isEmpty(password) && password.length() != 64) {
                password = Utils.wrap(password);
            }
            if (!TextUtils.isEmpty(currentConfig.preSharedKey)) {
                return false;
            }
            if (!TextUtils.isEmpty(password)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the stored proxy profile whose name matches the communication's associated proxy name,
     * ignoring case, and converts the first match through toProxyConfig. Returns null when no
     * proxy name is set or no stored proxy matches.
     */
    private ProxyConfig resolveProxy(final WIFICommunication communication) {
        final String proxyName = communication.getAssociatedProxyName();
        if(!TextUtils.isEmpty(proxyName)) {
            final List<ProxyProfile> proxies = db.getProfiles(DbEnum.PROXY_PROFILE);
            for(ProxyProfile proxy : proxies) {
                if(proxyName.equalsIgnoreCase(proxy.getProfileName())) {
                    return toProxyConfig(proxy);
                }
            }
        }
        return null;
    }

    /**
     * When the profile names a client certificate alias, loads its key pair and sets it on the
     * profile; a null result from loadClientKeyPair is set unchanged. Certificate manager failures
     * are rethrown as WifiException.
     */
    private void applyUserCertificate(WifiProfile existingProfile) throws WifiException {
        try {
            String userCertName = existingProfile.getClientCertificateAlias();
            if(!TextUtils.isEmpty(userCertName)) {
                Pair<Key, Certificate> clientKeyPair = loadClientKeyPair(userCertName);
                existingProfile.setClientKeyPair(clientKeyPair);
            }
        } catch (CertificateManagerException e) {
            throw new WifiException("Fails to get user certificate key and certificate", e);
        }
    }

    /**
     * Copies the stored communication's fields into a new WifiProfile one setter at a time; a null
     * communication gives null. The CA certificate name goes into the realm, which
     * applyCaCertificate then uses as the lookup alias.
     */
    public WifiProfile toWifiProfile(WIFICommunication communication) throws WifiException {
        if(communication == null) {
            return null;
        }
        WifiProfile wifiProfile = new WifiProfile();
        wifiProfile.setProxyType(communication.getAssociatedProxyName());
        wifiProfile.setRealm(communication.getCaCertificateName());
        wifiProfile.setAnonymousIdentity(communication.getPrimaryDNS());
        wifiProfile.setBssid(communication.getProtocolBSSID());
        wifiProfile.setHidden(communication.isProtocolHidden());
        wifiProfile.setPsk(communication.getProtocolPassword());
        wifiProfile.setSecurityMode(communication.getProtocolSecurityType());
        wifiProfile.setAuthType(communication.getProtocolSecurityTypePersonal());
        wifiProfile.ignoreValue(communication.getProtocolSSID());
        wifiProfile.setWepKey(communication.getProtocolWepKey());
        wifiProfile.setFallbackWepKey(communication.getSecondaryDNS());
        wifiProfile.setEapMethod(communication.getSecurityTypeEnterpriseProtocols());
        wifiProfile.setHasEapPassword(communication.getSecurityTypeEnterpriseAuthentication());
        wifiProfile.setIdentity(communication.getSecurityTypeEnterpriseAuthenticationUserName());
        wifiProfile.setEapPassword(communication.getSecurityTypeEnterpriseAuthenticationPassword());
        wifiProfile.setDomainSuffix(communication.getEnterpriseTrustedCommonName());
        wifiProfile.setPeapFlag(communication.getSecurityTypeEnterprisePEAP());
        wifiProfile.setTlsFlag(communication.getSecurityTypeEnterpriseTLS());
        wifiProfile.setLeapFlag(communication.getSecurityTypeEnterpriseLEAP());
        wifiProfile.setTtlsFlag(communication.getSecurityTypeEnterpriseTTLS());
        wifiProfile.setPhase2Auth(communication.getTTLSAuthentication());

        // The client alias must be set before applyUserCertificate, which reads it back from the
        // profile.
        wifiProfile.setClientCertificateAlias(communication.getUserCertificateName());
        // Certificate material is attached only when the Wi-Fi manager reports enterprise support;
        // otherwise the profile carries the names but no certificates or keys.
        if (platformManager.getWifiManager().isEnterpriseSupported()) {
            applyCaCertificate(wifiProfile);
            applyUserCertificate(wifiProfile);
        }
        return wifiProfile;
    }

    /**
     * Under AFW_FULL_CONTROL management with multiple profiles on releases before Android R, asks
     * the remote service for the personal-space MAC address and reads WifiMacAddress when
     * PersonalResultCode is 0. In every other case it takes the Wi-Fi manager's device id. The
     * result is null when the remote call fails or reports a non-zero code.
     */
    public String getWifiMacAddress() {
        String macAddress = null;
        if("AFW_FULL_CONTROL".equals(db.getDirectBootManagementType()) && platformManager.hasMultipleProfiles()
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            try {
                Bundle result = remoteService.getService().getWifiMacAddress();
                if(result.getInt("PersonalResultCode") != 0) {
                    logger.log(ReportLogger.errorLevel, WifiProfileManager.class, "Failed to get wifi mac address on personal space");
                } else {
                    macAddress = result.getString("WifiMacAddress");
                }
            } catch (RemoteException e) {
                logger.log(ReportLogger.errorLevel, WifiProfileManager.class, "Service interface fails to bind");
            }
        } else {
            macAddress = platformManager.getWifiManager().getDeviceId();
        }
        return macAddress;
    }

    /**
     * Returns null when nothing was removed and no signature changed, so callers must handle a
     * null result. The result is created with code 0 on the first removal or signature change and
     * set to code 1 when a profile fails to apply; later successes do not reset it, but each later
     * failure overwrites the message. For example, if groups A and B both changed and A fails
     * while B succeeds, the result is code 1 with a message naming A.
     */
    public CommandResult applyCommunications(List<Communication> lstCommunications, String serviceGroupId) {

        CommandResult commandResult = null;

        // An empty list removes all WIFI profiles, and a result is produced only if stored
        // profiles existed; the message depends on whether a service group id was given.
        if(lstCommunications.isEmpty()) {
            if(deleteAllWifiProfiles()) {
                commandResult = new CommandResult();
                commandResult.setResultCode(0);
                commandResult.setMessage(TextUtils.isEmpty(serviceGroupId) ? "All profiles are deleted" : "All WIFI profiles are deleted");
            }
            return commandResult;
        }
        if(removeStaleProfiles(lstCommunications, serviceGroupId)){
            commandResult = new CommandResult();
            commandResult.setResultCode(0);
            commandResult.setMessage("success");
        }

        final DbEnum dbEnumType = DbEnum.WIFI;

        for (Communication com : lstCommunications) {
            String groupid = com.getGroupId();
            // Items with an empty id or value are left out of the map, which later feeds the SSID
            // lookup and valuesChanged in applyProfile.
            Map<String, String> values = new HashMap<>();//add the details to the map since we need it later
            for(ConfigItem configItem : com.getItems().getItem()){
                final String key = configItem.getItemId();
                final String value = BDMIUtils.getItemValueString(configItem);
                if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    values.put(key, value);
                }
            }
            final Profile profile = db.getOrCreateProfile(groupid, dbEnumType);
            String signature = com.getSignature();
            // With neither a service group id nor a signature, a fresh random UUID is used as the
            // signature, so each call presents a new value to signatureChanged.
            if(TextUtils.isEmpty(serviceGroupId) && TextUtils.isEmpty(signature)) {
                signature = UUID.randomUUID().toString();
            }
            if(profile.signatureChanged(signature)) {
                if(commandResult==null) {
                    commandResult = new CommandResult();
                    commandResult.setResultCode(0);
                    commandResult.setMessage("success");
                }
                // The signature is set before the SSID check, so a network skipped as user-created
                // still gets the new signature on its profile object.
                profile.setSignature(signature);
                final String ssid = values.get("generic.ssid");
                // A network created outside this manager is left alone and does not count as a
                // failure.
                if(isSsidAlreadyPresent(ssid)) {
                    logger.log(ReportLogger.infoLevel, WifiProfileManager.class, "wifi profile ["+groupid+"] has not been applied due to it is already created by user");
                } else {
                    // The cast relies on WIFI profiles being WIFICommunication instances, as the
                    // rest of this class assumes.
                    final boolean isSuccess = applyProfile((WIFICommunication)profile, values, com);
                    if(!isSuccess) {
                        commandResult.setResultCode(1);
                        commandResult.setMessage("Failed to apply wifi profile " + groupid);
                    }
                }
            }
        }

        return commandResult;
    }

    /**
     * For personal security, returns the personal subtype with WPA mapped to "WPA/WPA2"; for
     * example, "Personal" with "wpa" gives "WPA/WPA2", while "WEP" is returned as stored.
     * Enterprise becomes "enterprise" and NONE becomes "none", whatever their case. Any other
     * value, including null, is returned unchanged.
     */
    public String mapSecurityType(final WIFICommunication communication) {
        String securityType = communication.getProtocolSecurityType();
        if ("personal".equalsIgnoreCase(securityType)) {
            securityType = communication.getProtocolSecurityTypePersonal();
            if (securityType.equalsIgnoreCase("WPA")) {
                securityType = "WPA/WPA2";
            }

        }
        else if ("enterprise".equalsIgnoreCase(securityType)) {
            securityType = "enterprise";
        }
        else if ("NONE".equalsIgnoreCase(securityType)) {
            securityType = "NONE".toLowerCase(Locale.ENGLISH);
        }
        return securityType;
    }

    /**
     * Loads the communication's items into the stored profile and installs it, returning whether
     * installation succeeded. The profile is saved to Db only when installation succeeds and the
     * Wi-Fi manager supports its resolved proxy; the return value is true after a successful
     * installation even when the profile is not saved.
     */
    public boolean applyProfile(WIFICommunication communication, Map<String, String> values, Communication com) {
        String password = null;
        String userName = null;
        WifiManagerApi winMgr = platformManager.getWifiManager();

        if(communication.hasParams() && (!TextUtils.isEmpty(communication.getProtocolSSID())) && communication.valuesChanged(values)){
            // The old network is deleted before loadConfigItems, while getProtocolSSID still
            // returns the previous SSID; after loading it would return the new one.
            winMgr.deleteNetwork(communication.getProtocolSSID());
        } else {
            if(communication.hasParams() && (!TextUtils.isEmpty(communication.getProtocolSSID()))){
                // The previous enterprise credentials are kept only when the profile already had
                // parameters and an SSID and its values did not change.
                userName = communication.getSecurityTypeEnterpriseAuthenticationUserName();
                password = communication.getSecurityTypeEnterpriseAuthenticationPassword();
            }
        }

        //load communication
        communication.loadConfigItems(com.getItems().getItem());

        //restore empty values if they were set before but are now unspecified
        if((userName != null) && (communication.getSecurityTypeEnterpriseAuthenticationUserName() == null)) {
            communication.setSecurityTypeEnterpriseAuthenticationUserName("");
        }
        if((password != null) && (communication.getSecurityTypeEnterpriseAuthenticationPassword() == null)) {
            communication.setSecurityTypeEnterpriseAuthenticationPassword("");
        }

        //apply profile
        boolean result = false;
        if(applyWifiProfile(communication)) {
            // The proxy passed in may be null when none is configured or none matches.
            if(winMgr.isProxySupported(resolveProxy(communication))) {
                db.saveProfile(communication);
            }
            result = true;
        }
        return result;
    }

    /**
     * Delete all existing WIFI profiles
     *
     * @return {@code true} if there were existing WIFI profiles else {@code false}
     */
    public boolean deleteAllWifiProfiles(){
        // For each stored profile, deletes every saved device network whose SSID equals the
        // wrapped stored SSID; each success is logged and audited, and each failure is only
        // logged. Db profiles are cleared whatever the device deletions returned.
        List<Profile> profiles = db.getProfiles(DbEnum.WIFI);
        if(!profiles.isEmpty()) {
            WifiManagerApi winMgr = platformManager.getWifiManager();
            List<WifiConfiguration> networkList = winMgr.getConfiguredNetworks();

            // With a null network list, no device networks are deleted, but the stored profiles
            // are still cleared.
            if (networkList != null) {
                for (Profile profile : profiles) {
                    WIFICommunication currentCommunication = (WIFICommunication) profile;
                    //check if there is a currently existing network with same ssid
                    String protocolSSID = currentCommunication.getProtocolSSID();
                    for (WifiConfiguration config : networkList) {
                        if (config.SSID.equals(Utils.wrap(protocolSSID))) {
                            boolean removed;
                            removed = winMgr.deleteNetwork(protocolSSID);
                            if (removed) {
                                logger.log(ReportLogger.infoLevel, WifiProfileManager.class, protocolSSID+" was deleted");
                                String description = "Wifi profile " + currentCommunication.getProfileId() + " is removed";
                                AuditLogger.getInstance().onFlagCleared(5, true, description);
                            } else {
                                logger.log(ReportLogger.warningLevel, WifiProfileManager.class, "Unable to delete " + protocolSSID);
                            }
                        }
                    }
                }
            }
            db.clearProfiles(DbEnum.WIFI);
        }
        // The Wi-Fi signature entries are cleared even when no stored profiles existed.
        ConfigSignatureType.COMMUNICATION_WIFI.removeAll();

        return !profiles.isEmpty();
    }

    /**
     * A null profile gives null; otherwise the host, port, type and PAC URL are copied into a new
     * ProxyConfig.
     */
    public ProxyConfig toProxyConfig(ProxyProfile profile) {
        if(profile == null) {
            return null;
        }
        return new ProxyConfig(profile.getProxyHost(), profile.getProxyPort(), profile.getProxyType(), profile.getProxyPacUrl());
    }

    /**
     * applyWifiProfile
     *
     * @param communication the communication profile
     */
    public boolean applyWifiProfile(WIFICommunication communication) {
        // Installs the network under the stored SSID with the built WifiProfile and resolved
        // proxy, and audits the outcome. WifiException from toWifiProfile or the installer and
        // ProfileException are caught, logged at debug level, audited as a failure and reported as
        // false; other runtime exceptions propagate to the caller.
        boolean appliedSuccessfully = true;
        try {
            platformManager.getWifiManager().installProfile(communication.getProtocolSSID(), toWifiProfile(communication), resolveProxy(communication));
            String description = "Wifi profile " + communication.getProfileId() + " is applied";
            AuditLogger.getInstance().onFlagCleared(5, true, description);
        } catch (WifiException | ProfileException e) {
            logger.log(ReportLogger.debugLevel,WifiProfileManager.class, "failed to apply wifi profile", e);
            String description = "Applying wifi profile " + communication.getProfileId() + " fails";
            AuditLogger.getInstance().onFlagCleared(5, false, description);
            appliedSuccessfully = false;
        }
        return appliedSuccessfully;
    }

    /**
     * For each stored WIFICommunication, finds the saved network whose unquoted SSID equals the
     * profile SSID. It installs the profile again when compare reports a difference or, for
     * personal security, when passwordChanged does, and it also installs it when no saved network
     * matches. Nothing is checked while Wi-Fi is disabled.
     */
    public void checkChangedProfiles(){

        WifiManagerApi winMgr = platformManager.getWifiManager();
        List<WifiConfiguration> networkList = winMgr.getConfiguredNetworks();

        if(!winMgr.isWifiEnabled()) {
            logger.log(ReportLogger.infoLevel, WifiProfileManager.class, "WIFI is disabled, so not checking if profiles have changed");
            return;
        }

        List<Profile> currentsWIFIProfiles = db.getProfiles(DbEnum.WIFI);

        for (Profile profile : currentsWIFIProfiles) {
            if(profile instanceof WIFICommunication) {

                WIFICommunication currentCommunication = (WIFICommunication) profile;
                String profileSSID = currentCommunication.getProfileSSID();
                //check if there is a currently existing network with same ssid
                int index = -1;
                // With a null network list or a null profile SSID, the index stays -1, so that
                // profile is installed again.
                if (networkList != null && profileSSID != null) {
                    for (WifiConfiguration configuredNetwork : networkList) {
                        // WifiConfiguration.SSID holds the name in double quotes, so they are
                        // stripped before comparing with the unquoted profile SSID.
                        if( configuredNetwork.SSID != null && ConfigUtils.stripQuotes( configuredNetwork.SSID ).equals( profileSSID ) ) {
                            index = networkList.indexOf( configuredNetwork );
                            break;
                        }
                    }
                }
                if(index >= 0) {
                    WifiConfiguration currentConfig = networkList.get(index);
                    boolean changed = currentCommunication.compare(currentConfig);
                    // The key check runs only when compare found no difference and the security
                    // type is personal.
                    if (!changed && "personal".equalsIgnoreCase(currentCommunication.getProtocolSecurityType())){
                        changed = passwordChanged( currentCommunication, currentConfig );
                    }
                    if (changed) {
                        applyWifiProfile(currentCommunication);
                    }
                }
                else{
                    logger.log(ReportLogger.infoLevel, WifiProfileManager.class, "WIFI profile not found for profile " + profile.getProfileName());
                    // The result is ignored here; applyWifiProfile logs and audits a failure
                    // itself.
                    applyWifiProfile((WIFICommunication)profile);
                }

            }
        }
    }

    @Override
    public void onCertificatesChanged(final Set<String> aliases) {
        logger.log(ReportLogger.infoLevel, WifiProfileManager.class, "Handling updated certificates for wifi profiles");
        try {
            List<Profile> profiles = db.getProfiles(DbEnum.WIFI);
            for(Profile profile : profiles) {
                WIFICommunication communication = (WIFICommunication)profile;
                if (aliases.contains(communication.getCaCertificateName())
                        || aliases.contains(communication.getUserCertificateName())) {
                    applyWifiProfile(communication);
                }
            }
        } catch (Exception e) {
            logger.log(ReportLogger.warningLevel, WifiProfileManager.class, "Failed to update wifi profilse with certificates", e);
        }
    }

}
