/*
 * Exposes a Profile stored under DbEnum.ACTIVE_SYNC, whose settings live in a string-to-string
 * parameters map, as typed settings for an email account. These cover the server, credentials,
 * certificates, S/MIME flags and sync period. Getters read keys from parameters and setters write
 * back into the same map. The flag getters read a missing key as false, except
 * isUserAllowedToEditSettings, which reads it as true. Whether the account-id key is present marks
 * whether the account has been created.
 */
package com.garrobex.ema.service.persistence;

import java.util.Map;

public class ActiveSyncProfile extends Profile {

  private static final String ALLOW_USER_EDIT_SETTINGS = "allowEmailSettingsChange";
  public static final String ACCOUNT_TYPE_KEY = "accountType";
  private static final String ACCEPT_ALL_CERTS_KEY = "accept.all.certificates";
  private static final String CERT_KEY = "authentication.x.certificate.x.name";
  private static final String CERT_SMIME_ENCRYPTING_NAME_KEY = "smime.encryption.x.certificate.x.name";
  private static final String CERT_SMIME_SIGNING_NAME_KEY = "smime.signing.x.certificate.x.name";
  private static final String PASSWORD_KEY = "password";
  private static final String SSL_KEY = "ssl.enabled";
  private static final String HOST_KEY = "server";
  private static final String USERNAME_KEY = "username";
  private static final String DOMAIN_KEY = "domain";
  public static final String EMAIL_KEY = "email.address";
  private static final String ACCOUNT_ID_KEY = "_account.id";
  private static final String SYNC_PERIOD_KEY = "sync.period";
  private static final String PIM_SERVER_TYPE_EXCHANGE_VALUE = "0";
  private static final String ENABLE_SMIME_KEY = "SMIMEEnabled";
  private static final String SMIME_SIGNING_REQUIRED_KEY = "SMIMESigningRequired";
  private static final String SMIME_ENCRYPTING_REQUIRED_KEY = "SMIMEEncryptingRequired";
  private static final String APPLY_PROFILE_FORCIBLY = "apply_forcibly";

  /**
   * The name-only constructor sets the name and type first, then id, signature and parameters are
   * overwritten. profileParams is stored as the same reference, so later setters change the
   * caller's map.
   */
  public ActiveSyncProfile(int profileId, String profileName, String signature, Map<String, String> profileParams) {
    this(profileName);

    id = profileId;
    this.signature = signature;
    parameters = profileParams;
  }

  /**
   * Copy constructor
   */
  public ActiveSyncProfile(ActiveSyncProfile other) {
    // id, signature and parameters come from other's getters, after the name-only constructor has
    // fixed the type to ACTIVE_SYNC.
    this(other.getProfileName());
    id = other.getProfileId();
    signature = other.getSignature();
    parameters = other.getParameters();
  }

  /**
   * Leaves id, signature and parameters as Profile sets them; every accessor below dereferences
   * parameters, so the map must be non-null before they are called.
   */
  public ActiveSyncProfile(String profileName){
    super(profileName, DbEnum.ACTIVE_SYNC);
  }

  @Override
  public String getAccountType() {
    // A missing account type falls back to "0", the Exchange server-type value.
    String result = parameters.get(ACCOUNT_TYPE_KEY);
    if (result == null){
      result = PIM_SERVER_TYPE_EXCHANGE_VALUE;
    }
    return result;
  }

  public boolean getApplyProfileForcibly() {
    String applyFocefully = parameters.get(APPLY_PROFILE_FORCIBLY);
    // Only "true" in any letter case gives true; "1", "yes" or a missing key give false.
    return applyFocefully != null && Boolean.parseBoolean(applyFocefully);
  }

  public String getAcceptAllCerts() {
    return parameters.get(ACCEPT_ALL_CERTS_KEY);
  }

  public Long getAccountId() {
    // Returns null when the key is absent; a value that is present but non-numeric or null makes
    // Long.valueOf throw NumberFormatException.
    return parameters.containsKey(ACCOUNT_ID_KEY) ? Long.valueOf(parameters.get(ACCOUNT_ID_KEY)): null;
  }

  public String getCert() {
    return parameters.get(CERT_KEY);
  }

  public String getDomain() {
    return parameters.get(DOMAIN_KEY);
  }
  public String getEmailAddress() {
    return parameters.get(EMAIL_KEY);
  }

  public String getHost() {
    return parameters.get(HOST_KEY);
  }

  public String getPassword() {
    return parameters.get(PASSWORD_KEY);
  }

  public String getSSLEnabled() {
    return parameters.get(SSL_KEY);
  }

  public String getUsername() {
    return parameters.get(USERNAME_KEY);
  }

  public String getSyncPeriod() {
    return parameters.get(SYNC_PERIOD_KEY);
  }

  public boolean isProfileParamsEquals(Map<String, String> other) {
    // Two null maps count as equal and one null map as unequal; otherwise Map.equals compares
    // every entry, so {"a":"1"} matches {"a":"1"} whatever the order or map class.
    return (this.parameters == null || other == null) ? this.parameters == null && other == null : this.parameters.equals(other);
  }

  public void setApplyProfileForcibly(boolean applyForcibly) {
    // Stored as "true" or "false", which getApplyProfileForcibly parses back.
    parameters.put(APPLY_PROFILE_FORCIBLY, Boolean.toString(applyForcibly));
}

  public void setEmailAddress(String email) {
    parameters.put(EMAIL_KEY, email);
  }

  public void setAccountId(String accountId) {
    // Storing any id, even an empty string, makes isPIMAccountPending return false, because that
    // check looks only at whether the key is present.
    parameters.put(ACCOUNT_ID_KEY, accountId);
  }

  public void setPassword(String password) {
    parameters.put(PASSWORD_KEY, password);
  }

  public boolean getEnableSMIME() {
    String enable = parameters.get(ENABLE_SMIME_KEY);
    return enable != null && Boolean.parseBoolean(enable);
  }

  public boolean getSMIMESigningRequired() {
    String required = parameters.get(SMIME_SIGNING_REQUIRED_KEY);
    return required != null && Boolean.parseBoolean(required);
  }

  public boolean getSMIMEEncryptingRequired() {
    String required = parameters.get(SMIME_ENCRYPTING_REQUIRED_KEY);
    return required != null && Boolean.parseBoolean(required);
  }

  public boolean isPIMAccountPending(){
    return !parameters.containsKey(ACCOUNT_ID_KEY);
  }

  public String getCertSMIMEEncryptingName() {
    return parameters.get(CERT_SMIME_ENCRYPTING_NAME_KEY);
  }

  public String getCertSMIMESigningName() {
    return parameters.get(CERT_SMIME_SIGNING_NAME_KEY);
  }

  public boolean isUserAllowedToEditSettings() {
    String editSettings = parameters.get(ALLOW_USER_EDIT_SETTINGS);
    // Editing is allowed when the key is missing; only a stored value other than "true" (ignoring
    // case), such as "false" or "no", forbids it.
    return  editSettings ==null || Boolean.parseBoolean(editSettings);
  }
}
