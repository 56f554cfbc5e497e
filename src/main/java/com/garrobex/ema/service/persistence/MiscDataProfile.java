/*
 * Keeps assorted device and client state as strings in the parameters map of a DbEnum.MISC_DATA
 * profile. Setters turn booleans, longs and enums into text with toString or name(), and the
 * matching getters parse that text back, giving false, null, zero or a default enum constant when
 * a key is absent. Besides the fixed keys, callers can store per-profile signatures under
 * arbitrary keys, which the signature methods read, write, remove or reset to "1" in bulk. Every
 * method works on the same map, so a value set here is seen by every later getter on this
 * instance.
 */
package com.garrobex.ema.service.persistence;

import android.text.TextUtils;

import java.util.List;
import java.util.Map;

public class MiscDataProfile extends Profile {

  /**
   * Keys into the parameters map; changing any of these strings means values already stored under
   * the old text can no longer be read.
   */
  private static final String ANDROID_PATCH_VERSION_KEY           = "android_patch_version";

  private static final String POLICY_VERSION_KEY                  = "policy_version";

  private static final String ANDROID_RELEASE_VERSION_KEY         = "android_release_version";

  private static final String ANDROID_SDK_VERSION_KEY             = "android_sdk_version";

  private static final String APPLY_ENTERPRISE_WALLPAPER          = "apply_enterprise_Wallpaper";

  private static final String BIS_USER_RE_AUTHENTICATION_REQUIRED = "bis_user_re_authentication_required";

  /**
   * This key contains a space instead of an underscore; lookups must use it exactly as written.
   */
  private static final String CERTIFICATE_DECLINED_KEY            = "certificate declined";

  private static final String CERT_CONFIG_PENDING_KEY             = "cert_config_pending";

  private static final String CERT_STORE_LOCKED_KEY               = "cert_store_locked";

  private static final String CLIENT_VERSION_KEY                  = "client_version";

  private static final String DEVICE_PASSWORD_TOKEN_STATE         = "device_password_token_state";

  private static final String ENABLE_VERBOSE_LOGGING_DURATION     = "enable_verbose_logging_duration";

  private static final String ENABLE_VERBOSE_LOGGING_RECEIVED_TIME= "enable_verbose_logging_received_time";

  private static final String EWIFI_UPGRADE_STATUS                = "ewifi_upgrade_status";

  private static final String FULL_ROOT_CHECK_REQUIRED_KEY        = "full_root_check_required";

  private static final String IGNORE_PACKAGE_ADDED_NOTIFICATION   = "ignore_package_added_notification";

  private static final String LAST_AUDIT_REPORT_LINE_NUMBER       = "last_audit_report_line";

  private static final String LAST_AUDIT_REPORT_LINE_NUMBER_PARENT= "last_audit_report_line_parent";

  private static final String LAST_AUDIT_RETRIEVE_TIME            = "last_audit_retrieve_time";

  private static final String LAST_AUDIT_RETRIEVE_TIME_PARENT     = "last_audit_retrieve_time_parent";

  private static final String LAST_AUDIT_TEMP_RETRIEVE_TIME       = "last_audit_temp_retrieve_time";

  private static final String LAST_AUDIT_TEMP_RETRIEVE_TIME_PARENT= "last_audit_temp_retrieve_time_parent";

  private static final String LAST_BATTERY_OPTIMIZATION_PROMPT_TIME = "last_battery_optimization_prompt_time";

  private static final String LEGACY_WORKSPACE_LOCK_STATUS        = "legacy_lock_workspace_status";

  private static final String ODE_TRUSTED_BOOT_STATE_KEY          = "ode_trusted_boot_state";

  private static final String PATH_TO_CHECK_KEY                   = "path_to_check";

  private static final String PLAY_INTEGRITY_ATTESTATION_STARTED  = "PlayIntegrityAttestationStarted";

  private static final String REENROL_RETRIEVE_CONFIG_KEY         = "reenrol_retrieve_config";

  private static final String RESTART_AFTER_DEACTIVATION_KEY      = "restart_after_deactivation";

  private static final String RESTRICTED_APP_LIST_KEY             = "restricted_app_list";

  private static final String SAFETY_NET_ATTESTATION_STARTED      = "SafetyNetAttestationStarted";

  private static final String UNTRUSTED_BY_ADMIN                  = "untrusted_by_command";

  private static final String WIFI_MAC_ADDRESS_KEY                = "wifi_mac_address";

  private static final String WORKSPACE_PASSWORD_TOKEN_STATE      = "workpace_password_token_state";

  /**
   * Chains to the name-only constructor so the base class gets the name and MISC_DATA type, then
   * sets the stored id, signature and map. The map is used directly, so the clear, set and remove
   * methods change the caller's map.
   */
  public MiscDataProfile(int id, String name, String signature, Map<String, String> parameters) {
    this(name);
    this.id    = id;
    this.signature = signature;
    this.parameters = parameters;
  }

  public MiscDataProfile(String name) {
    super(name, DbEnum.MISC_DATA);
  }

  /**
   * return true if the key contains Certificate information
   *
   * @param key
   * @return boolean
   */
  private boolean isCertificateSignatureKey(String key) {
    // Substring matches, so any key containing one of these markers counts; for example
    // "VPN_CA_PROFILE_SIGNATURE" matches through "CA_PROFILE_SIGNATURE".
    return key.contains("CERTIFICATE_SIGNATURE")
        || key.contains("CERTIFICATES_SIGNATURE")
        || key.contains("CA_PROFILE_SIGNATURE")
        || key.contains("CA_PROFILES_SIGNATURE")
        || key.contains("CREDENTIALCERT_PROFILE_SIGNATURE")
        || key.contains("CREDENTIALCERT_PROFILES_SIGNATURE")
        || key.contains("GLOBAL_SIGNATURE");
  }

  /**
   * Clears all profile signatures that contain certificate info by resetting them to "1".
   */
  public void clearAllCertificateSignatures() {
    // Only the values of existing keys are replaced, so the key set does not change while it is
    // being iterated. A matching key, for example one containing "GLOBAL_SIGNATURE", ends up with
    // the value "1"; other keys keep their values.
    for (String key : parameters.keySet()) {
      if (isCertificateSignatureKey(key)) {
        parameters.put(key, "1");
      }
    }
  }

  /**
   * Clears all profile signatures in the misc data profile
   */
  public void clearAllGlobalSignatures() {
    for (String key : parameters.keySet()) {
      // Broader than isCertificateSignatureKey: any key containing "_SIGNATURE" is reset. Every
      // marker that method checks also contains "_SIGNATURE", so all certificate keys are covered
      // here as well.
      if (key.contains("_SIGNATURE")) {
        parameters.put(key, "1");
      }
    }
  }

  public String getAndroidPatchVersion() {
    return parameters.get(ANDROID_PATCH_VERSION_KEY);
  }

  public String getAndroidReleaseVersion() {
    return parameters.get(ANDROID_RELEASE_VERSION_KEY);
  }

  public String getAndroidSdkVersion() {
    return parameters.get(ANDROID_SDK_VERSION_KEY);
  }

  public boolean getApplyEnterpriseWallpaper() {
    String value = parameters.get(APPLY_ENTERPRISE_WALLPAPER);
    // An absent key or any text other than "true" (case ignored) reads as false; the other boolean
    // getters below follow the same rule.
    return (value != null) && Boolean.parseBoolean(value);
  }

  public boolean getBisUserReAuthenticationRequired() {
    String value = parameters.get(BIS_USER_RE_AUTHENTICATION_REQUIRED);
    return (value != null) && Boolean.parseBoolean(value);
  }

  public boolean getCertConfigPending() {
    String value = parameters.get(CERT_CONFIG_PENDING_KEY);
    return (value != null) && Boolean.parseBoolean(value);
  }

  public boolean getCertStoreLocked() {
    String value = parameters.get(CERT_STORE_LOCKED_KEY);
    return (value != null) && Boolean.parseBoolean(value);
  }

  public boolean getCertificateDeclined() {
    String value = parameters.get(CERTIFICATE_DECLINED_KEY);
    return (value != null) && Boolean.parseBoolean(value);
  }

  public String getClientVersion() {
    return parameters.get(CLIENT_VERSION_KEY);
  }

  /** The version of the IT policy in force; 0 while none is stored. */
  public int getPolicyVersion() {
    String value = parameters.get(POLICY_VERSION_KEY);
    // Only a missing key gives 0. A stored value must be a decimal int, for example "7" gives 7;
    // anything else makes parseInt throw NumberFormatException.
    return (value == null) ? 0 : Integer.parseInt(value);
  }

  public PasswordTokenState getDevicePasswordTokenState() {
    String state = parameters.get(DEVICE_PASSWORD_TOKEN_STATE);
    // Null or empty text gives NONE. Any other text must exactly match a constant name, as written
    // by setDevicePasswordTokenState, or valueOf throws IllegalArgumentException.
    return TextUtils.isEmpty(state) ? PasswordTokenState.NONE : PasswordTokenState.valueOf(state);
  }

  public Long getEnableVerboseLoggingDuration() {
    String duration = parameters.get(ENABLE_VERBOSE_LOGGING_DURATION);
    // Null or empty text gives null rather than a number, so callers can tell an absent value from
    // zero. Otherwise Long.valueOf parses the text, for example "600000" gives 600000.
    return TextUtils.isEmpty(duration) ? null : Long.valueOf(duration);
  }

  public Long getEnableVerboseLoggingReceivedTime() {
    String receivedTime = parameters.get(ENABLE_VERBOSE_LOGGING_RECEIVED_TIME);
    return TextUtils.isEmpty(receivedTime) ? null : Long.valueOf(receivedTime);
  }

  /**
   * Returns one of two values depending on whether the full root check required flag is set.
   */
  public String getFullRootCheckRequired() {
    String value = parameters.get(FULL_ROOT_CHECK_REQUIRED_KEY);
    // Returns one of two fixed strings: the first when the flag reads true, the second when it is
    // absent or holds any other text.
    return ((value != null) && Boolean.parseBoolean(value)) ? "dJZ=\n=Q1H" : "dJZ=\n=Q0H";
  }

  /**
   * Checks whether the given package is the one to ignore during package added.
   *
   * @param packageName
   * @return true if the stored package name matches
   */
  public boolean getIgnorePackageAddedNotification(String packageName) {
    // Returns false whenever no package is stored, even if packageName is null. Otherwise
    // TextUtils.equals compares exactly, so a stored "com.example.app" matches only that same
    // string.
    return parameters.get(IGNORE_PACKAGE_ADDED_NOTIFICATION) != null && TextUtils.equals(parameters.get(IGNORE_PACKAGE_ADDED_NOTIFICATION), packageName);
  }

  public Long getLastAuditLogRetrieveTime() {
    String retrieveTime = parameters.get(LAST_AUDIT_RETRIEVE_TIME);
    // Every audit getter follows the same rule: null or empty text gives null, and anything else
    // is parsed as a long. The Parent keys hold a separate set of the same three values.
    return TextUtils.isEmpty(retrieveTime) ? null : Long.valueOf(retrieveTime);
  }

  public Long getLastAuditLogRetrieveTimeParent() {
    String retrieveTime = parameters.get(LAST_AUDIT_RETRIEVE_TIME_PARENT);
    return TextUtils.isEmpty(retrieveTime) ? null : Long.valueOf(retrieveTime);
  }

  public Long getLastAuditLogTempRetrieveTime() {
    String tempRetrieveTime = parameters.get(LAST_AUDIT_TEMP_RETRIEVE_TIME);
    return TextUtils.isEmpty(tempRetrieveTime) ? null : Long.valueOf(tempRetrieveTime);
  }

  public Long getLastAuditLogTempRetrieveTimeParent() {
    String tempRetrieveTime = parameters.get(LAST_AUDIT_TEMP_RETRIEVE_TIME_PARENT);
    return TextUtils.isEmpty(tempRetrieveTime) ? null : Long.valueOf(tempRetrieveTime);
  }

  public Long getLastAuditReportLineNumber() {
    String lineNumber = parameters.get(LAST_AUDIT_REPORT_LINE_NUMBER);
    return TextUtils.isEmpty(lineNumber) ? null : Long.valueOf(lineNumber);
  }

  public Long getLastAuditReportLineNumberParent() {
    String lineNumber = parameters.get(LAST_AUDIT_REPORT_LINE_NUMBER_PARENT);
    return TextUtils.isEmpty(lineNumber) ? null : Long.valueOf(lineNumber);
  }

  public long getLastBatteryOptimizationPromptTime() {
    String value = parameters.get(LAST_BATTERY_OPTIMIZATION_PROMPT_TIME);
    // Unlike the audit getters, this returns a primitive 0 rather than null when the value is
    // absent or empty.
    return TextUtils.isEmpty(value) ? 0 : Long.valueOf(value);
  }

  public WorkspaceLockState getLegacyWorkspaceLockStatus() {
    String lockStatus = parameters.get(LEGACY_WORKSPACE_LOCK_STATUS);
    // Absent or empty text defaults to UNLOCKED; any other text must be an exact constant name.
    return TextUtils.isEmpty(lockStatus) ? WorkspaceLockState.UNLOCKED : WorkspaceLockState.valueOf(lockStatus);
  }

  public boolean getOdeTrustedBootState() {
    String value = parameters.get(ODE_TRUSTED_BOOT_STATE_KEY);
    return (value != null) && Boolean.parseBoolean(value);
  }

  public String getPathToCheck() {
    return parameters.get(PATH_TO_CHECK_KEY);
  }

  public boolean getReenrolRetrieveConfig() {
    String value = parameters.get(REENROL_RETRIEVE_CONFIG_KEY);
    return (value != null) && Boolean.parseBoolean(value);
  }

  public boolean getRestartAfterDeactivation() {
    String value = parameters.get(RESTART_AFTER_DEACTIVATION_KEY);
    return (value != null) && Boolean.parseBoolean(value);
  }

  public String getRestrictedAppList() {
    return parameters.get(RESTRICTED_APP_LIST_KEY);
  }

  /**
   * Returns the signature value corresponding to the profile identified by the parameter key
   *
   * @param key
   * @return signature
   */
  public String getSignatureFromParameters(String key) {
    // Reads any key, not only signature keys, and returns null when the key is absent.
    return parameters.get(key);
  }

  public boolean getUntrustedByAdmin() {
    String value = parameters.get(UNTRUSTED_BY_ADMIN);
    return (value != null) && Boolean.parseBoolean(value);
  }

  public String getWifiMacAddress() {
    return parameters.get(WIFI_MAC_ADDRESS_KEY);
  }

  public PasswordTokenState getWorkspacePasswordTokenState() {
    String state = parameters.get(WORKSPACE_PASSWORD_TOKEN_STATE);
    return TextUtils.isEmpty(state) ? PasswordTokenState.NONE : PasswordTokenState.valueOf(state);
  }

  public boolean isPlayIntegrityAttestationStarted() {
    // A missing key reads as false through parseBoolean.
    return Boolean.parseBoolean(parameters.get(PLAY_INTEGRITY_ATTESTATION_STARTED));
  }

  public boolean isSafetyNetAttestationStarted() {
    return Boolean.parseBoolean(parameters.get(SAFETY_NET_ATTESTATION_STARTED));
  }

  public void removeApplyEnterpriseWallpaper() {
    // After removal, getApplyEnterpriseWallpaper reads false again, the same as if the value had
    // never been set.
    parameters.remove(APPLY_ENTERPRISE_WALLPAPER);
  }

  public void removeCertStoreLocked() {
    parameters.remove(CERT_STORE_LOCKED_KEY);
  }

  public void removeCertificateDeclined() {
    parameters.remove(CERTIFICATE_DECLINED_KEY);
  }

  public void removeEnableVerboseLoggingDuration() {
    // After removal, getEnableVerboseLoggingDuration returns null.
    parameters.remove(ENABLE_VERBOSE_LOGGING_DURATION);
  }

  public void removeEnableVerboseLoggingReceivedTime() {
    parameters.remove(ENABLE_VERBOSE_LOGGING_RECEIVED_TIME);
  }

  public void removeIgnorePackageAddedNotification() {
    // After removal, getIgnorePackageAddedNotification returns false for every package.
    parameters.remove(IGNORE_PACKAGE_ADDED_NOTIFICATION);
  }

  public void removeReenrolRetrieveConfig() {
    parameters.remove(REENROL_RETRIEVE_CONFIG_KEY);
  }

  public void removeRestartAfterDeactivation() {
    parameters.remove(RESTART_AFTER_DEACTIVATION_KEY);
  }

  public void removeRestrictedAppList() {
    parameters.remove(RESTRICTED_APP_LIST_KEY);
  }

  /**
   * Removes the signature paired with the parameter key from the signature table.
   *
   * @param key
   */
  public void removeSignatureInParameters(String key) {
    // Removes any key, including the fixed state keys, not only signatures; a missing key is
    // ignored.
    parameters.remove(key);
  }

  /**
   * Removes the signatures paired with each of the given parameter keys from the signature table.
   *
   * @param list
   */
  public void removeSignaturesInParameters(List<String> list) {
    // Removes each key in turn; an empty list changes nothing, and a null list throws
    // NullPointerException.
    for (String key : list) {
      removeSignatureInParameters(key);
    }
  }

  public void setAndroidPatchVersion(String versionValue) {
    parameters.put(ANDROID_PATCH_VERSION_KEY, versionValue);
  }

  public void setAndroidReleaseVersion(String versionValue) {
    parameters.put(ANDROID_RELEASE_VERSION_KEY, versionValue);
  }

  public void setAndroidSdkVersion(String versionValue) {
    parameters.put(ANDROID_SDK_VERSION_KEY, versionValue);
  }

  public void setApplyEnterpriseWallpaper(boolean applyEnterpriseWallpaper) {
    // Stores "true" or "false", which the matching getter reads back.
    parameters.put(APPLY_ENTERPRISE_WALLPAPER, Boolean.toString(applyEnterpriseWallpaper));
  }

  public void setBisUserReAuthenticationRequired(boolean value) {
    parameters.put(BIS_USER_RE_AUTHENTICATION_REQUIRED, Boolean.toString(value));
  }

  public void setCertConfigPending(boolean value) {
    parameters.put(CERT_CONFIG_PENDING_KEY, Boolean.toString(value));
  }

  public void setCertStoreLocked(boolean value) {
    parameters.put(CERT_STORE_LOCKED_KEY, Boolean.toString(value));
  }

  public void setCertificateDeclined(boolean value) {
    parameters.put(CERTIFICATE_DECLINED_KEY, Boolean.toString(value));
  }

  /**
   * Setter method for the client version
   *
   * @param clientVersion
   */
  public void setClientVersion(String clientVersion) {
    parameters.put(CLIENT_VERSION_KEY, clientVersion);
  }

  public void setDevicePasswordTokenState(PasswordTokenState passwordTokenState) {
    // Stores the constant name so getDevicePasswordTokenState can restore it with valueOf; a null
    // argument throws NullPointerException.
    parameters.put(DEVICE_PASSWORD_TOKEN_STATE, passwordTokenState.name());
  }

  public void setEWifiUpgradeStatus(boolean ewifiUpgradeStatus) {
    // String.valueOf gives the same "true" or "false" text that Boolean.toString gives in the
    // other setters.
    parameters.put(EWIFI_UPGRADE_STATUS, String.valueOf(ewifiUpgradeStatus));
  }

  public void setEnableVerboseLoggingDuration(long duration) {
    // Stored as decimal text; getEnableVerboseLoggingDuration parses it back into a Long.
    parameters.put(ENABLE_VERBOSE_LOGGING_DURATION, Long.toString(duration));
  }

  public void setEnableVerboseLoggingReceivedTime(long receivedTime) {
    parameters.put(ENABLE_VERBOSE_LOGGING_RECEIVED_TIME, Long.toString(receivedTime));
  }

  /**
   * Sets the full root check required field to the given value
   *
   * @param value
   */
  public void setFullRootCheckRequired(boolean value) {
    // getFullRootCheckRequired maps this flag to one of its two fixed return strings.
    parameters.put(FULL_ROOT_CHECK_REQUIRED_KEY, Boolean.toString(value));
  }

  /**
   * Set the package name of the APK to ignore during package added.
   *
   * @param packageName
   */
  public void setIgnorePackageAddedNotification(String packageName) {
    // Only one package is kept, so setting another one replaces the previous one.
    parameters.put(IGNORE_PACKAGE_ADDED_NOTIFICATION, packageName);
  }

  public void setLastAuditLogRetrievedTime(long lastUpdateTime) {
    // Long.valueOf(...).toString() produces plain decimal text, for example 1000 becomes "1000",
    // which the matching getter parses back.
    parameters.put(LAST_AUDIT_RETRIEVE_TIME, Long.valueOf(lastUpdateTime).toString());
  }

  public void setLastAuditLogRetrievedTimeParent(long lastUpdateTime) {
    parameters.put(LAST_AUDIT_RETRIEVE_TIME_PARENT, Long.valueOf(lastUpdateTime).toString());
  }

  public void setLastAuditLogTempRetrievedTime(long lastUpdateTime) {
    parameters.put(LAST_AUDIT_TEMP_RETRIEVE_TIME, Long.valueOf(lastUpdateTime).toString());
  }

  public void setLastAuditLogTempRetrievedTimeParent(long lastUpdateTime) {
    parameters.put(LAST_AUDIT_TEMP_RETRIEVE_TIME_PARENT, Long.valueOf(lastUpdateTime).toString());
  }

  public void setLastAuditReportLineNumber(long lineNumber) {
    parameters.put(LAST_AUDIT_REPORT_LINE_NUMBER, Long.valueOf(lineNumber).toString());
  }

  public void setLastAuditReportLineNumberParent(long lineNumber) {
    parameters.put(LAST_AUDIT_REPORT_LINE_NUMBER_PARENT, Long.valueOf(lineNumber).toString());
  }

  public void setLastBatteryOptimizationPromptTime(long value) {
    // Read back by getLastBatteryOptimizationPromptTime, which returns 0 if this was never set.
    parameters.put(LAST_BATTERY_OPTIMIZATION_PROMPT_TIME, Long.valueOf(value).toString());
  }

  public void setLegacyWorkspaceLockStatus(WorkspaceLockState lockStatus) {
    // Stored by name; getLegacyWorkspaceLockStatus restores it with valueOf.
    parameters.put(LEGACY_WORKSPACE_LOCK_STATUS, lockStatus.name());
  }

  public void setOdeTrustedBootState(boolean odeTrustedBootState) {
    parameters.put(ODE_TRUSTED_BOOT_STATE_KEY, Boolean.toString(odeTrustedBootState));
  }

  public void setPathToCheck(String path) {
    parameters.put(PATH_TO_CHECK_KEY, path);
  }

  public void setPlayIntegrityAttestationStarted(boolean value) {
    parameters.put(PLAY_INTEGRITY_ATTESTATION_STARTED, Boolean.toString(value));
  }

  public void setReenrolRetrieveConfig(boolean value) {
    parameters.put(REENROL_RETRIEVE_CONFIG_KEY, Boolean.toString(value));
  }

  public void setRestartAfterDeactivation(boolean value) {
    parameters.put(RESTART_AFTER_DEACTIVATION_KEY, Boolean.toString(value));
  }

  public void setSafetyNetAttestationStarted(boolean value) {
    parameters.put(SAFETY_NET_ATTESTATION_STARTED, Boolean.toString(value));
  }

  /**
   * Set the given signature paired with the given parameter key in the signature table.
   *
   * @param key
   * @param signature
   */
  public void setSignatureInParameters(String key, String signature) {
    // Writes under any key, so a key equal to one of the fixed constants would overwrite that
    // state value.
    parameters.put(key, signature);
  }

  public void setUntrustedByAdmin(boolean value) {
    parameters.put(UNTRUSTED_BY_ADMIN, Boolean.toString(value));
  }

  public void setWifiMacAddress(String macAddress) {
    parameters.put(WIFI_MAC_ADDRESS_KEY, macAddress);
  }

  public void setWorkspacePasswordTokenState(PasswordTokenState passwordTokenState) {
    parameters.put(WORKSPACE_PASSWORD_TOKEN_STATE, passwordTokenState.name());
  }

  /**
   * State of the password token
   */
  public enum PasswordTokenState {
    /**
     * Stored by name(), so renaming a constant makes values already stored under the old name fail
     * in valueOf; reordering the constants does no harm.
     */
    NONE, SET, PERSISTED_LOCALLY, PERSISTED_REMOTELY
  }

  /**
   * Possible lock state for the workspace
   */
  public enum WorkspaceLockState {
    /**
     * Also stored by name(); UNLOCKED is the default when nothing is stored.
     */
    LOCKED,
    UNLOCKED,
    UNLOCKED_NEW_CAP_SENT
  }
}
