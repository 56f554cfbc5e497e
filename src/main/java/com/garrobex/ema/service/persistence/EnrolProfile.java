/*
 * Holds enrollment state as string entries in the inherited parameters map, tagged with the
 * ENROL_DATA type. The state covers client keystore and truststore versions, activation time,
 * licence ids, push registration ids, user identity, cached device reports and a set of flags.
 * Each setter writes one string under a fixed key and each getter reads it back. Booleans are
 * stored as "true"/"false" and the boolean getters shown here return false when the entry is
 * missing, while numbers are parsed on every read. getBundle and setBundle copy a subset of these
 * entries to and from an Android Bundle.
 */
package com.garrobex.ema.service.persistence;

import android.os.Bundle;

import java.util.Map;

public class EnrolProfile extends Profile {
    /**
     * Public because it serves both as a key in the parameters map and as a key in the Bundle
     * built by getBundle.
     */
    public static final String ENROLLMENT_TOKEN_CONFIGURED = "enrollmentTokenConfigured";
    /**
     * Each of the six cache keys holds one opaque string, with a matching get, set and remove
     * method below.
     */
    private static final String CACHE_DEVICE_HARDWARE_INFO = "cache.device.hardware.info";
    private static final String CACHE_APPLICATION_INFO = "cache.application.info";
    private static final String CACHE_DEVICE_STATUS_INFO = "cache.device.status.info";
    private static final String CACHE_DEVICE_CAPABILITIES_INFO = "cache.device.capabilities.info";
    private static final String CACHE_DEVICE_SOFTWARE_INFO = "cache.device.software.info";
    private static final String CACHE_NOTIFICATION_REGISTRATION_INFO = "cache.notification.registration.info";
    /**
     * The activation time is kept as a decimal string and is parsed back to a long on every read.
     */
    private static final String ACTIVATION_TIME_KEY = "activation_time";
    /**
     * Values are found only by these exact key strings, so changing a string would hide entries
     * already stored under the old one.
     */
    private static final String FCM_REGISTRATION_ID_KEY = "gcm.registration.id";
    private static final String FCM_SENDER_ID_KEY = "gcm.sender.id";

    private static final String IS_NEW_ACTIVATION_FLOW_QR = "is_new_activation_flow_qr";
    public static final String DUAL_DAR_ENABLED = "dual.dar.enabled";
    public static final String DUAL_DAR_APK_PATH= "dual.dar.apk.location";
    public static final String DUAL_DAR_APPLICATION_SIGNATURE = "dual.dar.applicationSignature";
    public static final String DUAL_DAR_APPLICATION_ID = "dual.dar.applicationId";

    public static final String CLIENT_KEYSTORE_KEY = "client.keystore";
    public static final String CLIENT_TRUSTSTORE_KEY = "client.truststore";

    public static final String PERSONAL_GOOD_DEVICE_ID_KEY = "personal.good.device.id";
    public static final String USER_GOOGLE_ID_KEY = "user.google.id";
    public static final String USER_NAME_KEY = "userName";
    private static final String KNOX_LICENSE_KPE_BELVIVEX_ID_KEY = "knox_license_kpe_belvivex_id";
    /**
     * Only the key string matters for storage, so the constant name need not match it.
     */
    private static final String KNOX_LICENSE_KPE_STANDARD_ID_KEY = "knox_license_elm_id";
    private static final String KNOX_LICENSE_KPE_PREMIUM_ID_KEY = "knox_license_klm_id";
    private static final String KNOX_LICENSE_USING_KPE_KEYS_KEY = "knox_license_using_kpe_keys";

    /**
     * The remaining keys below back boolean flags or plain strings, each written with
     * Boolean.toString or stored as given.
     */
    private static final String SERVER_ENROLLMENT_SESSION_ID_REQUIRED_KEY = "enrollment.sessionId.required";
    private static final String IS_CSR_FOR_PO_GENERATED_KEY = "is_csr_for_PO_generated";
    private static final String IS_PERSONAL_DPC_KEY = "is_personal_dpc";
    private static final String IS_DARKSITE_SERVER = "is_darksite_server";
    private static final String KNOX_GSF_ID_KEY = "knox_gsf_id_key";
    private static final String IS_FIRST_AFW_BOOTUP_KEY ="isFirstAfwBootUp";

    public enum EnrolType {
        GOOGLEAPPS, MANAGED, AFWACCOUNTS
    }


    /**
     * Delegates to the version constructor to set the ENROL_DATA type, then assigns id, signature
     * and the given map directly, so later setters write into the caller's map.
     */
    public EnrolProfile(int id, String profileVersion, String description, Map<String, String> params) {
        this(profileVersion);
        this.id = id;
        this.signature = description;
        this.parameters = params;
    }

    /**
     * Each profile subclass passes its own DbEnum tag to the superclass; this one uses ENROL_DATA.
     */
    public EnrolProfile(String profileVersion) {
        super(profileVersion, DbEnum.ENROL_DATA);
    }

    public void setClientKeystore(String keystoreVersion){
        parameters.put(CLIENT_KEYSTORE_KEY, keystoreVersion);
    }

    public String getClientKeystore(){
        return parameters.get(CLIENT_KEYSTORE_KEY);
    }

    public void setClientTruststore(String truststoreVersion){
        parameters.put(CLIENT_TRUSTSTORE_KEY, truststoreVersion);
    }

    public String getClientTrustStore(){
        return parameters.get(CLIENT_TRUSTSTORE_KEY);
    }

    /**
     * The argument is unboxed by Long.toString(long), so passing null throws NullPointerException.
     */
    public void setActivationTime(Long newActivationTime) {
        parameters.put(ACTIVATION_TIME_KEY, Long.toString(newActivationTime));
    }

    /**
     * Returns 0 when no time was stored; a stored "12345" yields 12345, and a value that is not a
     * decimal long throws NumberFormatException.
     */
    public long getActivationTime() {
        long time = 0;
        String sTime = parameters.get(ACTIVATION_TIME_KEY);
        if (sTime != null) {
            time = Long.parseLong(sTime);
        }

        return time;
    }

    public void setKnoxLicenseKpeBelviVexId(String kpeBelviVexLicense) {
        parameters.put(KNOX_LICENSE_KPE_BELVIVEX_ID_KEY, kpeBelviVexLicense);
    }

    /**
     * Reads the value written by setKnoxLicenseKpeBelviVexId.
     */
    public String getKnoxLicenseKpeId() {
        return parameters.get(KNOX_LICENSE_KPE_BELVIVEX_ID_KEY);
    }

    public void setKnoxLicenseKpeStandardId(String kpeStandardLicense) {
        parameters.put(KNOX_LICENSE_KPE_STANDARD_ID_KEY, kpeStandardLicense);
    }

    public String getKnoxLicenseKpeStandardId() {
        return parameters.get(KNOX_LICENSE_KPE_STANDARD_ID_KEY);
    }

    public void setKnoxLicenseKpePremiumId(String kpePremiumLicense) {
        parameters.put(KNOX_LICENSE_KPE_PREMIUM_ID_KEY, kpePremiumLicense);
    }

    public String getKnoxLicenseKpePremiumId() {
        return parameters.get(KNOX_LICENSE_KPE_PREMIUM_ID_KEY);
    }

    /**
     * The flag is stored as "true" or "false" so that it fits the string-to-string parameters map.
     */
    public void setKnoxLicenseUsingKpeKeys(final boolean knoxLicenseUsingKpeKeys) {
        parameters.put(KNOX_LICENSE_USING_KPE_KEYS_KEY, Boolean.toString(knoxLicenseUsingKpeKeys));
    }

    public boolean isKnoxLicenseUsingKpeKeys() {
        String knoxLicenseUsingKpeKeys = parameters.get(KNOX_LICENSE_USING_KPE_KEYS_KEY);
        // Boolean.parseBoolean ignores case, so "TRUE" reads as true, and any other text or a
        // missing entry reads as false.
        return  (null != knoxLicenseUsingKpeKeys) && Boolean.parseBoolean(knoxLicenseUsingKpeKeys);
    }

    public void setFCMRegistrationId(String FCMRegistrationId) {
        parameters.put(FCM_REGISTRATION_ID_KEY, FCMRegistrationId);
    }

    public String getFCMRegistrationId() {
        return parameters.get(FCM_REGISTRATION_ID_KEY);
    }

    public void setFCMSenderId(String FCMSenderId) {
        parameters.put(FCM_SENDER_ID_KEY, FCMSenderId);
    }

    public String getFCMSenderId() {
        return parameters.get(FCM_SENDER_ID_KEY);
    }

    public String getUserGoogleId() {
        return parameters.get(USER_GOOGLE_ID_KEY);
    }

    public void setUserGoogleId(String userGoogleIdValue){
        parameters.put(USER_GOOGLE_ID_KEY, userGoogleIdValue);
    }

    public String getUserName() {
        return parameters.get(USER_NAME_KEY);
    }

    public void setUserName(final String userName) {
        parameters.put(USER_NAME_KEY, userName);
    }

    /**
     * Booleans go through the is* getters, so a missing flag is put into the bundle as false,
     * while missing strings are put as null.
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(USER_GOOGLE_ID_KEY, getUserGoogleId());
        bundle.putString(USER_NAME_KEY, getUserName());
        bundle.putBoolean(ENROLLMENT_TOKEN_CONFIGURED, isEnrollmentTokenConfigured());
        bundle.putBoolean(DUAL_DAR_ENABLED, isBelviVexEnabled());
        bundle.putString(DUAL_DAR_APPLICATION_SIGNATURE, getBelviVexApplicationSignature());
        bundle.putString(DUAL_DAR_APPLICATION_ID, getBelviVexApplicationId());
        bundle.putString(DUAL_DAR_APK_PATH, getBelviVexApkPath());
        return bundle;
    }

    /**
     * Bundle.getString returns null for an absent key and setters store that null, which
     * overwrites any existing value in the map.
     */
    public void setBundle(Bundle bundle) {
        setUserGoogleId(bundle.getString(USER_GOOGLE_ID_KEY));
        setUserName(bundle.getString(USER_NAME_KEY));
        // Bundle.getBoolean yields false for an absent key, so the map ends up holding "false"
        // rather than having no entry.
        setEnrollmentTokenConfigured(String.valueOf(bundle.getBoolean(ENROLLMENT_TOKEN_CONFIGURED)));
        setBelviVexEnabled(String.valueOf(bundle.getBoolean(DUAL_DAR_ENABLED)));
        setBelviVexApplicationId(bundle.getString((DUAL_DAR_APPLICATION_ID)));
        setBelviVexApplicationSignature(bundle.getString((DUAL_DAR_APPLICATION_SIGNATURE)));
        // The device id is read from the literal bundle key "personalGoodDeviceId" and stored
        // under PERSONAL_GOOD_DEVICE_ID_KEY.
        setPersonalGoodDeviceId(bundle.getString(("personalGoodDeviceId")));
    }

    public boolean isEnrollmentTokenConfigured() {
        String enrollmentTokenConfigured = parameters.get(ENROLLMENT_TOKEN_CONFIGURED);
        return null != enrollmentTokenConfigured && Boolean.parseBoolean(enrollmentTokenConfigured);
    }

    /**
     * Takes the raw string; anything other than a case-insensitive "true", such as "yes", later
     * reads as false.
     */
    public void setEnrollmentTokenConfigured(String enrollmentTokenConfigured) {
        parameters.put(ENROLLMENT_TOKEN_CONFIGURED, enrollmentTokenConfigured);
    }

    public boolean isBelviVexEnabled() {
        String belviVexEnabled = parameters.get(DUAL_DAR_ENABLED);
        return null != belviVexEnabled && Boolean.parseBoolean(belviVexEnabled);
    }

    public void setBelviVexEnabled(String belviVexEnabled) {
        parameters.put(DUAL_DAR_ENABLED, belviVexEnabled);
    }

    public String getBelviVexApkPath() {
        return parameters.get(DUAL_DAR_APK_PATH);
    }

    public void setBelviVexApkPath(String apkPath) {
        parameters.put(DUAL_DAR_APK_PATH, apkPath);
    }

    public String getBelviVexApplicationId() {
        return parameters.get(DUAL_DAR_APPLICATION_ID);
    }

    public void setBelviVexApplicationId(String appId) {
        parameters.put(DUAL_DAR_APPLICATION_ID, appId);
    }

    public String getBelviVexApplicationSignature() {
        return parameters.get(DUAL_DAR_APPLICATION_SIGNATURE);
    }

    public void setBelviVexApplicationSignature(String signature) {
        parameters.put(DUAL_DAR_APPLICATION_SIGNATURE, signature);
    }

    /**
     * Returns null when nothing has been cached under this key.
     */
    public String getHardwareInfoCacheValue() {
        String ver = null;
        ver = parameters.get(CACHE_DEVICE_HARDWARE_INFO);

        return ver;
    }

    public void setHardwareInfoCacheValue(String newValue) {
        parameters.put(CACHE_DEVICE_HARDWARE_INFO, newValue);
    }

    public String getApplicationInfoCacheValue() {
        return parameters.get(CACHE_APPLICATION_INFO);
    }

    public void setApplicationInfoCacheValue(String newValue) {
        parameters.put(CACHE_APPLICATION_INFO, newValue);
    }

    public String getDeviceStatusCacheValue() {
        return parameters.get(CACHE_DEVICE_STATUS_INFO);
    }

    public void setDeviceStatusCacheValue(String newValue) {
        parameters.put(CACHE_DEVICE_STATUS_INFO, newValue);
    }

    public String getDeviceCapabilitiesCacheValue() {
        return parameters.get(CACHE_DEVICE_CAPABILITIES_INFO);
    }

    public void setDeviceCapabilitiesCacheValue(String newValue) {
        parameters.put(CACHE_DEVICE_CAPABILITIES_INFO, newValue);
    }

    public String getSoftwareInfoCacheValue() {
        return parameters.get(CACHE_DEVICE_SOFTWARE_INFO);
    }

    public void setSoftwareInfoCacheValue(String newValue) {
        parameters.put(CACHE_DEVICE_SOFTWARE_INFO, newValue);
    }

    public String getNotificationRegistrationCacheValue() {
        return parameters.get(CACHE_NOTIFICATION_REGISTRATION_INFO);
    }

    public void setNotificationRegistrationCacheValue(String newValue) {
        parameters.put(CACHE_NOTIFICATION_REGISTRATION_INFO, newValue);
    }

    /**
     * Map.remove returns the previous value, so this is true only when a non-null value was
     * present, and false both for a missing key and for a key mapped to null.
     */
    public boolean removeHardwareInfoCacheValue() {
        return parameters.remove(CACHE_DEVICE_HARDWARE_INFO) != null;
    }

    public boolean removeApplicationInfoCacheValue() {
        return parameters.remove(CACHE_APPLICATION_INFO) != null;
    }

    public boolean removeDeviceStatusCacheValue() {
        return parameters.remove(CACHE_DEVICE_STATUS_INFO) != null;
    }

    public boolean removeDeviceCapabilitiesCacheValue() {
        return parameters.remove(CACHE_DEVICE_CAPABILITIES_INFO) != null;
    }

    public boolean removeSoftwareInfoCacheValue() {
        return parameters.remove(CACHE_DEVICE_SOFTWARE_INFO) != null;
    }

    public boolean removeNotificationRegistrationCacheValue() {
        return parameters.remove(CACHE_NOTIFICATION_REGISTRATION_INFO) != null;
    }

    public String getPersonalGoodDeviceId() {
        return parameters.get(PERSONAL_GOOD_DEVICE_ID_KEY);
    }

    public void setPersonalGoodDeviceId(String newValue) {
        parameters.put(PERSONAL_GOOD_DEVICE_ID_KEY, newValue);
    }

    public boolean isNewActivationFlowQr() {
        String value = parameters.get(IS_NEW_ACTIVATION_FLOW_QR);

        return null != value && Boolean.parseBoolean(value);
    }

    public void setNewActivationFlowQr(final boolean newActivationFlowQr) {
        parameters.put(IS_NEW_ACTIVATION_FLOW_QR, Boolean.toString(newActivationFlowQr));
    }

    public boolean getServerEnrollmentSessionIdRequired() {
        String value = parameters.get(SERVER_ENROLLMENT_SESSION_ID_REQUIRED_KEY);

        return null != value && Boolean.parseBoolean(value);
    }

    public void setServerEnrollmentSessionIdRequired(boolean sessionIdRequired) {
        parameters.put(SERVER_ENROLLMENT_SESSION_ID_REQUIRED_KEY, Boolean.toString(sessionIdRequired));
    }

    /**
     * No null check is needed because Boolean.parseBoolean(null) returns false.
     */
    public boolean isCsrForPOGenerated() {
        String value = parameters.get(IS_CSR_FOR_PO_GENERATED_KEY);
        return Boolean.parseBoolean(value);
    }

    public void setCsrForPOGenerated(boolean csrForPoGenerated) {
        parameters.put(IS_CSR_FOR_PO_GENERATED_KEY, Boolean.toString(csrForPoGenerated));
    }

    public boolean getIsPersonalDpc(){
        String value = parameters.get(IS_PERSONAL_DPC_KEY);
        return null != value && Boolean.parseBoolean(value);
    }

    public void setIsPersonalDpc(final boolean isPersonalDpc){
        parameters.put(IS_PERSONAL_DPC_KEY, Boolean.toString(isPersonalDpc));
    }

    /**
     * After removal the getter returns false, just as with a stored "false", but the key is no
     * longer in the map.
     */
    public void removeIsPersonalDpc(){
        parameters.remove(IS_PERSONAL_DPC_KEY);
    }

    public boolean isDarksiteServer() {
        String value = parameters.get(IS_DARKSITE_SERVER);
        return null != value && Boolean.parseBoolean(value);
    }

    public void setIsDarksiteServer(boolean darksiteServer) {
        parameters.put(IS_DARKSITE_SERVER, Boolean.toString(darksiteServer));
    }

    public String getKnoxGsfId() {
        return parameters.get(KNOX_GSF_ID_KEY);
    }

    /**
     * Returns the value previously stored under the key, or null if there was none, as Map.put
     * does.
     */
    public String setKnoxGsfId(final String knoxGsfId) {
        return parameters.put(KNOX_GSF_ID_KEY, knoxGsfId);
    }

    public boolean getIsFirstAfwBootup(){
        String value = parameters.get(IS_FIRST_AFW_BOOTUP_KEY);
        return null != value && Boolean.parseBoolean(value);
    }

    public void setIsFirstAfwBootup(final boolean isFirstAfwBootup){
        parameters.put(IS_FIRST_AFW_BOOTUP_KEY, Boolean.toString(isFirstAfwBootup));
    }

    /**
     * Like removeIsPersonalDpc, this drops the entry so that getIsFirstAfwBootup falls back to
     * false.
     */
    public void removeIsFirstAfwBootup() {
        parameters.remove(IS_FIRST_AFW_BOOTUP_KEY);
    }
}
