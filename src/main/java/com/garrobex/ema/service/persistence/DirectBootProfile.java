/*
 * Keeps device-enrollment and management state as text entries in the key/value parameters map
 * inherited from Profile, with typed getters and setters that turn each value into text and back.
 * When a key is absent, the getters return a fixed default such as 0, -1, NONE, NOT_ACTIVATED or a
 * poll-period constant, or a default the caller passes in. A stored string that fails numeric or
 * enum parsing throws instead. setBundle and getBundle copy a fixed subset of these values between
 * the map and an Android Bundle. Both go through the same accessors, so the same encoding and
 * default rules apply on either path.
 */
package com.garrobex.ema.service.persistence;

import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.emalib.util.KnoxLicenseKeyType;

import state.ActivationState;

import logging.ReportLogger;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DirectBootProfile extends Profile {
    private static final String SECURITY_TRUST_CLAIM_KEY = "security.trust.claim";
    // the encryption certificate file contents
    private static final String BDMI_DECRYPTION_CERT_KEY = "bdmi.encryption.certificate.key";
    private static final String IS_BDMI_SIGNING_ACTIVE_KEY = "bdmi.signing.active.key";
    private static final String ACTIVATION_STATUS_KEY = "ActivationStatus";

    private static final String FACTORY_RESET_PROTECTION_TYPE = "factoryResetProtectionType";
    private static final String DEVICEINFO_POLL_RATE = "DeviceInfoPollRate";
    private static final String LAST_NOTIFICATION_TIME = "LAST_NOTIFICATION_TIME";
    /**
     * Read and written by getRebootRequiredCount and setRebootRequiredCount.
     */
    public static final String REBOOT_REQUIRED_COUNT_KEY = "reboot_required_count_key";
    /**
     * A separate key from REBOOT_REQUIRED_COUNT_KEY: setRebootNotificationRequiredCount writes
     * here, so the two counts never overwrite each other.
     */
    private static final String REBOOT_REQUIRED_NOTIFICATION_COUNT_KEY =  "reboot_required_count";

    /**
     * In parameters the URLs are held as one '|'-joined string, but in bundles they travel as a
     * String array.
     */
    public static final String MANAGEMENT_URL_POOL_KEY = "ManagementURLPool";
    public static final String MANAGEMENT_TYPE_KEY = "management_type";
    /**
     * 15 * 60 = 900 seconds, returned by getCommandPollCyclePeriodSeconds when nothing is stored.
     */
    public static final int DEFAULT_COMMAND_POLL_CYCLE_PERIOD_SECONDS = 15 * 60;  //15 minutes
    /**
     * 8 * 60 * 60 = 28800 seconds, returned by getCommandPollIntervalSlowSeconds when nothing is
     * stored.
     */
    public static final int DEFAULT_COMMAND_POLL_INTERVAL_SLOW_SECONDS = 8 * 60 * 60;  //8 hours
    public static final String SECURITY_TRUST_CLAIM_PREFIX = "OU";
    public static final String SECURE_STORAGE_PROVIDER_NAME = "secure_storage_provider_name";
    public static final String AFW_DOMAIN_TYPE_KEY = "afwDomainType";
    private static final String KNOX_LICENSE_TYPE_KEY = "knox_license_type";
    private static final String ROOT_FINGERPRINT_KEY = "rootFingerprint";
    private static final String CERTIFICATE_FINGERPRINT_KEY = "certificateFingerprint";
    private static final String WIPE_EXTERNAL_STORAGE = "wipe.sdcard";
    private static final String TENANT_ID = "tenantId";
    private static final String DEVICE_SERIAL_NUMBER = "device.serial.number";
    private static final String LAST_CONTACT_TO_BES_TIME = "last_contact_to_bes_time";
    private static final String COMMAND_POLL_INTERVAL_FAST_SECONDS_KEY = "CommandPollIntervalFastSeconds";
    private static final String COMMAND_POLL_INTERVAL_SLOW_SECONDS_KEY = "CommandPollIntervalSlowSeconds";
    private static final String COMMAND_POLL_CYCLE_PERIOD_SECONDS_KEY = "CommandPollCyclePeriodSeconds";
    private static final String DEV_NOC_SERVER_URL = "devNocServerUrl";
    private static final String BDMI_DIRECT_ONLY = "bdmi.direct.only";
    private static final String ENROLLMENT_REFERENCE_IDENTIFIER = "enrollmentReferenceIdentifier";
    private static final String OBSOLETE_VERSION_UPGRADE_OCCURRED_KEY = "ObsoleteVersionUpgradeOccurred";
    private static final String PLATFORM_ACTIVATED = "platformActivated";
    private static final String USE_KNOX_VPN_APIS_FOR_AFW = "useKnoxVpnApis";
    private static final String LAST_GOOD_LOCATION_KEY = "last_good_location";
    private static final String KNOX_CONTAINER_ID = "knoxContainerId";
    private static final String TOKEN = "token";
    private static final String SECURE_SETTINGS_ANDROID_ID = "secureSettingsAndroidId";
    private static final String SAFETY_NET_ATTESTATION_TRIGGERED = "SafetyNetAttestationTriggered";

    /**
     * Values are stored with name() and read back with valueOf, so renaming a constant makes any
     * previously stored value throw IllegalArgumentException on read.
     */
    public enum ResetProtectionType {
        NONE,
        DISABLE,
        ENABLE_WITH_PREVIOUS,
        ENABLE_WITH_NEW
    }

    /**
     * Construct a DirectBootProfile object with the given name
     * @param name - The user friendly name of the profile
     */
    public DirectBootProfile(String name) {
        super(name, DbEnum.DIRECT_BOOT_DATA);
    }

    /**
     * @param id - the unique profile ID in the database table
     * @param name - The user friendly profile name
     * @param signature - the BES profile signature
     * @param parameters - a lookup table of key value pairs where all profile parameters are held
     */
    public DirectBootProfile(int id, String name, String signature, Map<String, String> parameters) {
        // The name constructor runs first and sets the DbEnum tag; then the base fields are
        // overwritten. The map is assigned by reference, so this profile reads and writes the
        // caller's own map.
        this(name);
        super.id = id;
        super.signature = signature;
        super.parameters = parameters;
    }

    /**
     * Get a list of all the management server URLs that are part of this profile.
     * @return the management server URLs, or null if none are stored
     */
    public List<String> getManagementServerUrls() {
        // Null, empty and whitespace-only values all mean no URLs, and give null rather than an
        // empty list.
        String urls = parameters.get(MANAGEMENT_URL_POOL_KEY);
        // The '|' is escaped because split takes a regex, where a bare '|' means alternation.
        // "a|b" gives [a, b]. The list from Arrays.asList has a fixed size, so add or remove on it
        // throws UnsupportedOperationException.
        if (urls != null && urls.trim().length() > 0)
            return Arrays.asList(urls.split("\\|")); // Separate each management URL into a list
        // Callers must handle null here; getBundle turns it into a null array.
        return null;
    }

    /**
     * Store the management server URLs as a single '|' separated value.
     * An empty or null list leaves the stored value unchanged.
     * @param urls the management server URLs
     */
    public void setManagementServerUrls(List<String> urls) {
        // A null or empty list is ignored rather than clearing the key, so existing URLs stay in
        // place. A URL that itself contains '|' would come back split into pieces when read.
        if (urls != null && urls.size() > 0) {
            String urlPool = TextUtils.join("|", urls);
            // The whole joined pool is logged at info level before it is stored.
            ReportLogger.getInstance().log(ReportLogger.infoLevel, getClass(), "put ManagementURLPool = " + urlPool);
            parameters.put(MANAGEMENT_URL_POOL_KEY, urlPool);
        }
    }

    /**
     * Get the type of management server that provided the profile.
     * @return  the management type as a simple string
     */
    public String getManagementType() {
        return parameters.get(MANAGEMENT_TYPE_KEY);
    }

    public void setManagementType(String managementType) {
        parameters.put(MANAGEMENT_TYPE_KEY, managementType);
    }

    public void setPolicyVersion(int policyVersion) {
        // The key is a literal rather than a class constant, so any other reader must spell
        // "policy_version" exactly the same way.
        parameters.put("policy_version", String.valueOf(policyVersion));
    }

    /**
     * get the name of the secure storage provider that will encrypt the activation params
     * @return String representing the fully qualified name of the provider
     */
    public String getSecureStorageProviderName() {
        return parameters.get(SECURE_STORAGE_PROVIDER_NAME);
    }

    /**
     * set the name of the secure storage provider that will encrypt the activation params
     * @param secureStorageProviderName A string representing the fully qualified name of the desired storage provider
     */
    public void setSecureStorageProviderName(String secureStorageProviderName) {
        parameters.put(SECURE_STORAGE_PROVIDER_NAME, secureStorageProviderName);
    }

    /* get the type of the KPE license
     * @return    KPE type
     */
    public KnoxLicenseKeyType getKnoxLicenseType() {
        // Hands the raw stored string to KnoxLicenseKeyType.licenseValueOf; that string is null
        // when the key is unset.
        return KnoxLicenseKeyType.licenseValueOf(parameters.get(KNOX_LICENSE_TYPE_KEY));
    }

    /**
     * Set the KPE type for this license
     */
    public void setKnoxLicenseType(KnoxLicenseKeyType type) {
        // type must not be null, since getStringValue is called on it.
        parameters.put(KNOX_LICENSE_TYPE_KEY, type.getStringValue());
    }

    /**
     * get the Knox domain type
     */
    public String getAfwDomainType() {
        return parameters.get(AFW_DOMAIN_TYPE_KEY);
    }
    /**
     * Set the Knox domain type
     */
    public void setAfwDomainType(String afwDomainType) {
        parameters.put(AFW_DOMAIN_TYPE_KEY, afwDomainType);
    }

    /**
     * clears the SecurityTrustClaim from this profile instance
     */
    public void removeSecurityTrustClaim() {
        parameters.remove(SECURITY_TRUST_CLAIM_KEY);
    }
    /**
     * Get the security.trust.claim if present on Bes Profile
     */
    public String getSecurityTrustClaim() {
        return parameters.get(SECURITY_TRUST_CLAIM_KEY);
    }

    /** Set the security.trust.claim value if present on Bes Profile */
    public void setSecurityTrustClaim(String content) {
        // setBundle passes straight through whatever the bundle holds here, including null for an
        // absent key.
        parameters.put(SECURITY_TRUST_CLAIM_KEY, content);
    }

    public String getRootFingerprint() {
        return parameters.get(ROOT_FINGERPRINT_KEY);
    }

    public void removeRootFingerprint()
    {
        parameters.remove(ROOT_FINGERPRINT_KEY);
    }

    /** Set the root fingerprint value */
    public void setRootFingerprint(String content) {
        parameters.put(ROOT_FINGERPRINT_KEY, content);
    }

    /** Get the Android certificate default admin fingerprint value */
    public String getCertificateFingerprint() {
        return parameters.get(CERTIFICATE_FINGERPRINT_KEY);
    }

    /* Remove the certificate default admin fingerprint */
    public void removeCertificateFingerprint()
    {
        parameters.remove(CERTIFICATE_FINGERPRINT_KEY);
    }

    /** Set the Android certificate default admin fingerprint value */
    public void setCertificateFingerprint(String content) {
        parameters.put(CERTIFICATE_FINGERPRINT_KEY, content);
    }

    public boolean getWipeExternalStorage(){
        String getResult = parameters.get(WIPE_EXTERNAL_STORAGE);
        // An absent key reads as false. Boolean.parseBoolean accepts "true" in any letter case and
        // treats every other text as false.
        return getResult != null && Boolean.parseBoolean(getResult);
    }

    public void setWipeExternalStorage(boolean wipeExternalStorage) {
        parameters.put(WIPE_EXTERNAL_STORAGE, Boolean.toString(wipeExternalStorage));
    }

    public void setDeviceInfoPollRate(int deviceInfoPollRate) {
        parameters.put(DEVICEINFO_POLL_RATE, Integer.toString(deviceInfoPollRate));
    }

    /**
     * Only null falls back to defaultRate. An empty or non-numeric string throws
     * NumberFormatException, so "" fails where a missing key returns defaultRate.
     */
    public int getDeviceInfoPollRate(int defaultRate) {
        String pollString = parameters.get(DEVICEINFO_POLL_RATE);
        if (pollString != null) {
            return Integer.parseInt(pollString);
        }
        return defaultRate;
    }

    public long getLastNotificationTime() {
        String lastNotificationString = parameters.get(LAST_NOTIFICATION_TIME);
        if (lastNotificationString != null) {
            return Long.parseLong(lastNotificationString);
        }
        // -1 means no time is stored; removeLastNotificationTime puts the getter back in this
        // state.
        return -1;
    }

    public int getRebootRequiredCount() {
        String rebootRequiredCnt = parameters.get(REBOOT_REQUIRED_COUNT_KEY);
        if (rebootRequiredCnt != null) {
            return Integer.parseInt(rebootRequiredCnt);
        }
        // 0 when the count has never been set.
        return 0;
    }

    public void setRebootRequiredCount(int count) {
       // Written as decimal text, which getRebootRequiredCount parses with Integer.parseInt.
       parameters.put(REBOOT_REQUIRED_COUNT_KEY, Integer.toString(count));
    }

    public void setLastNotificationTime(long lastNotificationTime) {
        parameters.put(LAST_NOTIFICATION_TIME, Long.toString(lastNotificationTime));
    }

    public void removeLastNotificationTime() {
        parameters.remove(LAST_NOTIFICATION_TIME);
    }

    public void setRebootNotificationRequiredCount(int count) {
        parameters.put(REBOOT_REQUIRED_NOTIFICATION_COUNT_KEY, Integer.toString(count));
    }

    public void setTenantId(String tenantId) {
        parameters.put(TENANT_ID, tenantId);
    }

    public String getTenantId() {
        return parameters.get(TENANT_ID);
    }

    public void setDeviceSerialNumber(String serialNumber)
    {
        parameters.put(DEVICE_SERIAL_NUMBER, serialNumber);
    }

    public String getDeviceSerialNumber()
    {
        return parameters.get(DEVICE_SERIAL_NUMBER);
    }

    public ActivationState getActivationStatus(){
        String activationStatus = parameters.get(ACTIVATION_STATUS_KEY);
        // Null or empty gives NOT_ACTIVATED. Any other text must match an ActivationState constant
        // name exactly, as setActivationStatus writes it, or valueOf throws
        // IllegalArgumentException.
        return TextUtils.isEmpty(activationStatus) ? ActivationState.NOT_ACTIVATED : ActivationState.valueOf(activationStatus);
    }

    public void setActivationStatus(ActivationState activationState){
        // Stores the constant name, which is the exact form getActivationStatus expects.
        parameters.put(ACTIVATION_STATUS_KEY, activationState.name());
    }

    /**
     * Set the time last contact was made to BES.
     * @param lastContactToBesTime last time contact was made to BES.
     */
    public void setLastContactToBesTime(long lastContactToBesTime) {
        // The value is boxed only to call toString; the text matches Long.toString of the same
        // number.
        parameters.put(LAST_CONTACT_TO_BES_TIME, ((Long)lastContactToBesTime).toString());
    }

    /**
     * Get the time last contact was made to BES.
     * @return time last contact was made to BES, or null if not stored.
     */
    public Long getLastContactToBesTime(){
        String lastContactToBesTime = parameters.get(LAST_CONTACT_TO_BES_TIME);
        // Unlike the int getters, an empty string counts as missing here. The boxed Long return
        // lets null stand for nothing stored.
        if (TextUtils.isEmpty(lastContactToBesTime)){
            return null;
        }
        return Long.valueOf(lastContactToBesTime);
    }

    public DirectBootProfile.ResetProtectionType getFactoryResetProtectionType(){
        String frp = parameters.get(FACTORY_RESET_PROTECTION_TYPE);
        // Same null-or-empty rule as getActivationStatus, with NONE as the fallback; unknown text
        // makes valueOf throw.
        return TextUtils.isEmpty(frp) ? DirectBootProfile.ResetProtectionType.NONE : DirectBootProfile.ResetProtectionType.valueOf(frp);
    }

    public void setFactoryResetProtectionType(DirectBootProfile.ResetProtectionType availability){
        parameters.put(FACTORY_RESET_PROTECTION_TYPE, availability.name());
    }

    /**
     * The caller supplies the fallback here, whereas the slow-interval and cycle-period getters
     * fall back to class constants.
     */
    public int getCommandPollIntervalFastSeconds(int defaultInterval){
        String storedValue =  parameters.get(COMMAND_POLL_INTERVAL_FAST_SECONDS_KEY);
        if (storedValue != null){
            return Integer.parseInt(storedValue);
        }
        return defaultInterval;
    }

    public void setCommandPollIntervalFastSeconds(long commandPollIntervalFastSeconds){
        // The setter accepts a long, but the getter parses with Integer.parseInt. A stored value
        // above 2147483647 therefore makes getCommandPollIntervalFastSeconds throw
        // NumberFormatException.
        parameters.put(COMMAND_POLL_INTERVAL_FAST_SECONDS_KEY, Long.toString(commandPollIntervalFastSeconds));
    }

    public int getCommandPollIntervalSlowSeconds(){
        String storedValue =  parameters.get(COMMAND_POLL_INTERVAL_SLOW_SECONDS_KEY);
        if (storedValue != null){
            return Integer.parseInt(storedValue);
        }
        // Gives 28800 when unset; stored text must parse as an int.
        return DEFAULT_COMMAND_POLL_INTERVAL_SLOW_SECONDS;
    }

    public void setCommandPollIntervalSlowSeconds(Long commandPollIntervalSlowSeconds){
        // Long.toString unboxes the parameter, so passing null throws NullPointerException.
        parameters.put(COMMAND_POLL_INTERVAL_SLOW_SECONDS_KEY, Long.toString(commandPollIntervalSlowSeconds));
    }

    public int getCommandPollCyclePeriodSeconds(){
        String storedValue =  parameters.get(COMMAND_POLL_CYCLE_PERIOD_SECONDS_KEY);
        if (storedValue != null){
            return Integer.parseInt(storedValue);
        }
        // Gives 900 when unset; as with the other poll getters, an empty string throws rather than
        // falling back.
        return DEFAULT_COMMAND_POLL_CYCLE_PERIOD_SECONDS;
    }

    public void setCommandPollCyclePeriodSeconds(int commandPollCyclePeriodSeconds){
        parameters.put(COMMAND_POLL_CYCLE_PERIOD_SECONDS_KEY, Integer.toString(commandPollCyclePeriodSeconds));
    }

    public String getDevNocServerUrl(){
        return parameters.get(DEV_NOC_SERVER_URL);
    }

    public void setDevNocServerUrl(String value){
        parameters.put(DEV_NOC_SERVER_URL, value);
    }

    public void setIsBDMISigningActive(boolean value){
        parameters.put(IS_BDMI_SIGNING_ACTIVE_KEY, Boolean.toString(value));
    }

    public boolean isBDMISigningActive(){
        String encStatus = parameters.get(IS_BDMI_SIGNING_ACTIVE_KEY);
        return encStatus != null && Boolean.parseBoolean(encStatus);
    }

    public String getDecryptionCertificateData(){
        return parameters.get(BDMI_DECRYPTION_CERT_KEY);
    }

    public void setDecryptionCertificateData(String encData){
        parameters.put(BDMI_DECRYPTION_CERT_KEY, encData);
    }

    public void setBdmiDirectOnly(String bdmiDirectOnly) {
        parameters.put(BDMI_DIRECT_ONLY, bdmiDirectOnly);
    }

    public boolean isBdmiDirectOnly() {
        String bdmiDirectOnly = parameters.get(BDMI_DIRECT_ONLY);
        // The text comes from setBdmiDirectOnly exactly as the caller gave it; only "true", in any
        // letter case, reads as true.
        return bdmiDirectOnly != null && Boolean.parseBoolean(bdmiDirectOnly);
    }

    public void setEnrollmentReferenceIdentifier(String enrollmentReferenceIdentifier) {
        parameters.put(ENROLLMENT_REFERENCE_IDENTIFIER, enrollmentReferenceIdentifier);
    }

    public String getEnrollmentReferenceIdentifier() {
        return parameters.get(ENROLLMENT_REFERENCE_IDENTIFIER);
    }

    public void setObsoleteVersionUpgradeOccurred(boolean occurred) {
        parameters.put(OBSOLETE_VERSION_UPGRADE_OCCURRED_KEY, Boolean.toString(occurred));
    }

    public boolean getObsoleteVersionUpgradeOccurred() {
        String boolString = parameters.get(OBSOLETE_VERSION_UPGRADE_OCCURRED_KEY);
        return boolString != null && Boolean.parseBoolean(boolString);
    }

    public void setPlatformActivated(boolean platformActivated) {
        parameters.put(PLATFORM_ACTIVATED, Boolean.toString(platformActivated));
    }

    public boolean isPlatformActivated() {
        String boolString = parameters.get(PLATFORM_ACTIVATED);
        return boolString != null && Boolean.parseBoolean(boolString);
    }

    public void setUseKnoxApisForAfwVPN(boolean value) {
        parameters.put(USE_KNOX_VPN_APIS_FOR_AFW, Boolean.toString(value));
    }

    public boolean getUseKnoxApisForAfwVpn() {
        String boolString = parameters.get(USE_KNOX_VPN_APIS_FOR_AFW);
        return boolString != null && Boolean.parseBoolean(boolString);
    }

    public void deleteKnoxContainerId() {
        parameters.remove(KNOX_CONTAINER_ID);
    }

    public void setKnoxContainerId(int value) {
        parameters.put(KNOX_CONTAINER_ID, String.valueOf(value));
    }
    public int getKnoxContainerId() {
        String intString = parameters.get(KNOX_CONTAINER_ID);
        // -1 means no container id is stored; deleteKnoxContainerId puts the getter back in that
        // state.
        return (intString != null) ? Integer.parseInt(intString) : -1 ;
    }

    public void setToken(String token)
    {
        parameters.put(TOKEN, token);
    }

    public String getToken()
    {
        return parameters.get(TOKEN);
    }

    public String getSecureSettingsAndroidId()
    {
        return parameters.get(SECURE_SETTINGS_ANDROID_ID);
    }

    public void setSecureSettingsAndroidId(String secureSettingsAndroidId)
    {
        parameters.put(SECURE_SETTINGS_ANDROID_ID, secureSettingsAndroidId);
    }

    public boolean getSafetyNetAttestationTriggered()
    {
        String attest = parameters.get(SAFETY_NET_ATTESTATION_TRIGGERED);
        // Defaults the other way from the other boolean getters: a missing key reads as true. Any
        // stored text other than "true" in any case gives false.
        if(attest == null || Boolean.parseBoolean(attest))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public void setSafetyNetAttestationTriggered(boolean triggered)
    {
        parameters.put(SAFETY_NET_ATTESTATION_TRIGGERED, Boolean.toString(triggered));
    }

    public String getLastGoodLocation() {
        return parameters.get(LAST_GOOD_LOCATION_KEY);
    }

    public void setLastGoodLocation(String lastGoodLocation) {
        parameters.put(LAST_GOOD_LOCATION_KEY, lastGoodLocation);
    }

    /**
     * Set the profile properties from a bundle
     * @param properties The bundle of property/value pairs
     */
    public void setBundle(Bundle properties) {
        // Bundle.getString returns null for an absent key, so each missing string reaches its
        // setter as null instead of being skipped. The URL pool is the exception:
        // setManagementServerUrls ignores null.
        setManagementType(properties.getString(MANAGEMENT_TYPE_KEY));
        // The bundle's license string goes through licenseValueOf and then back to text in
        // setKnoxLicenseType. The stored form is therefore whatever getStringValue yields for the
        // matched type.
        setKnoxLicenseType(KnoxLicenseKeyType.licenseValueOf(properties.getString(KNOX_LICENSE_TYPE_KEY)));
        setSecurityTrustClaim(properties.getString(SECURITY_TRUST_CLAIM_KEY));
        setSecureStorageProviderName(properties.getString(SECURE_STORAGE_PROVIDER_NAME));
        String[] urlPool = properties.getStringArray(MANAGEMENT_URL_POOL_KEY);
        // Converts the array to a list; a missing array becomes null, which leaves the stored pool
        // unchanged.
        setManagementServerUrls(urlPool != null ? Arrays.asList(urlPool) : null);
        setCertificateFingerprint(properties.getString(CERTIFICATE_FINGERPRINT_KEY));
        setRootFingerprint(properties.getString(ROOT_FINGERPRINT_KEY));
        setToken(properties.getString(TOKEN));
        setDevNocServerUrl(properties.getString(DEV_NOC_SERVER_URL));
        setEnrollmentReferenceIdentifier(properties.getString(ENROLLMENT_REFERENCE_IDENTIFIER));
        setSecureSettingsAndroidId(properties.getString(SECURE_SETTINGS_ANDROID_ID));
        setTenantId(properties.getString(TENANT_ID));
        setAfwDomainType(properties.getString(AFW_DOMAIN_TYPE_KEY));
        setDeviceSerialNumber(properties.getString(DEVICE_SERIAL_NUMBER));
        // Bundle.getBoolean gives false for an absent key, so a bundle without this entry stores
        // false, even though the getter reads a missing key as true.
        setSafetyNetAttestationTriggered(properties.getBoolean(SAFETY_NET_ATTESTATION_TRIGGERED));
    }

    /**
     * Get a bundle of the profile properties
     * @return The bundle of property/value pairs
     */
    public Bundle getBundle() {
        // Writes the same set of keys that setBundle reads, so a bundle from here can be passed
        // back to setBundle.
        Bundle bundle = new Bundle();
        bundle.putString(MANAGEMENT_TYPE_KEY, getManagementType());
        // getKnoxLicenseType's result is dereferenced, so getBundle depends on it being non-null.
        bundle.putString(KNOX_LICENSE_TYPE_KEY, getKnoxLicenseType().getStringValue());
        bundle.putString(SECURITY_TRUST_CLAIM_KEY, getSecurityTrustClaim());
        bundle.putString(SECURE_STORAGE_PROVIDER_NAME, getSecureStorageProviderName());
        List<String> urls = getManagementServerUrls();
        // The '|'-joined pool is split back into an array; with no stored URLs the array entry is
        // null.
        bundle.putStringArray(MANAGEMENT_URL_POOL_KEY, urls != null ? urls.toArray(new String[0]) : null);
        bundle.putString(CERTIFICATE_FINGERPRINT_KEY, getCertificateFingerprint());
        bundle.putString(ROOT_FINGERPRINT_KEY, getRootFingerprint());
        bundle.putString(TOKEN, getToken());
        bundle.putString(DEV_NOC_SERVER_URL, getDevNocServerUrl());
        bundle.putString(ENROLLMENT_REFERENCE_IDENTIFIER, getEnrollmentReferenceIdentifier());
        bundle.putString(SECURE_SETTINGS_ANDROID_ID, getSecureSettingsAndroidId());
        bundle.putString(TENANT_ID, getTenantId());
        bundle.putString(AFW_DOMAIN_TYPE_KEY, getAfwDomainType());
        bundle.putString(DEVICE_SERIAL_NUMBER, getDeviceSerialNumber());
        // Puts the getter's value, so an absent key shows up as true in the bundle.
        bundle.putBoolean(SAFETY_NET_ATTESTATION_TRIGGERED, getSafetyNetAttestationTriggered());
        return bundle;
    }
}
